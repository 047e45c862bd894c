/*
 * Shows a small title-less dialog whose title, message and button labels come from intent extras.
 * Pressing OK returns the "task" extra to the caller with RESULT_OK. Cancel finishes without
 * setting a result, and both paths close with a fade-out through the overridden finish.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MyDialogActivity extends MyActivity {

	/**
	 * Echoed back in clickOK so the caller can tell which request this dialog answered.
	 */
	String task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mydialog);

		Intent intent = getIntent();
		task = intent.getStringExtra("task");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String ok = intent.getStringExtra("ok");
		String cancel = intent.getStringExtra("cancel");

		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		TextView tvMessage = (TextView)findViewById(R.id.tv_message);
		Button okBtn = (Button)findViewById(R.id.btn_ok);
		Button cancelBtn = (Button)findViewById(R.id.btn_cancel);

		// A missing or empty title hides the title view instead of leaving blank space.
		if (title != null && !title.equals("")) {
			tvTitle.setText(title);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		tvMessage.setText(message);
		// The literal "gone" hides the OK button and the vertical divider, leaving only cancel;
		// any other non-empty value becomes the OK label.
		if ("gone".equals(ok)) {
			okBtn.setVisibility(View.GONE);
			findViewById(R.id.divider_v).setVisibility(View.GONE);
		} else if (ok != null && !ok.equals("")) {
			okBtn.setText(ok);
		}

		if (cancel != null && !cancel.equals("")) cancelBtn.setText(cancel);
	}

	/**
	 * Replaces the parent's status bar handling with a transparent bar on API 21 and later; older
	 * versions are left unchanged.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void setStatusBarColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window w = getWindow();
				w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				w.setStatusBarColor(Color.TRANSPARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void clickOK(View ciew) {
		Intent data = new Intent();
		if (task != null && !task.equals("")) {
			data.putExtra("task", task);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * No result is set here, so the caller receives the default canceled result.
	 */
	public void clickCancel(View ciew) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.no_action, R.animator.fade_out);
	}
}
