/*
 * Shows a small popup box for one of four messages chosen by the int extra msgType: two info
 * screens and two help screens. onCreate inflates the matching layout into the contents box and
 * sets the title. It tints children tagged "title", and the welcome image, with the baseColor from
 * the application's shared map. It then scales the box in. clickClose ends the activity, and
 * finish adds a fade-out transition.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class MessageBoxActivity extends MyActivity {
	private HashMap<String, Object> dic;
	/**
	 * Replaced from the intent in onCreate, where 0 means no message was given.
	 */
	int msgType = MESSAGE_INFO_WELCOME;
	public static final int MESSAGE_INFO_WELCOME = 1;
	public static final int MESSAGE_INFO_UPDATE = 2;
	public static final int MESSAGE_HELP = 11;
	public static final int MESSAGE_CSV_HELP = 12;


	int color;

	LinearLayout box;
	LinearLayout contentsBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_box);
		Intent intent = getIntent();
		msgType = intent.getIntExtra("msgType", 0);
		// A missing msgType extra reads as 0, so the activity closes before it touches any view.
		if (msgType == 0) {
			finish();
		} else {
			dic = ((MyApplication) this.getApplicationContext()).getDic();
			// The map must hold an Integer under baseColor; a null value throws
			// NullPointerException when unboxed.
			color = (Integer) dic.get("baseColor");

			box = (LinearLayout) findViewById(R.id.box);
			contentsBox = (LinearLayout) findViewById(R.id.contents_box);

			int layoutId = 0;
			String title = "";
			if (msgType == MESSAGE_INFO_WELCOME) {
				layoutId = R.layout.info;
				title = "Thanks for downloading";
			} else if (msgType == MESSAGE_INFO_UPDATE) {
				layoutId = R.layout.info_update;
				title = "Information";
			} else if (msgType == MESSAGE_HELP) {
				layoutId = R.layout.help;
				title = "Help";
			} else if (msgType == MESSAGE_CSV_HELP) {
				layoutId = R.layout.csv_help;
				title = "Help";
			}
			// Inflated against contentsBox with attachToRoot false, so the layout params come from
			// that parent; the view is then added explicitly.
			ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(layoutId, contentsBox, false);
			contentsBox.addView(layout);

			if (msgType == MESSAGE_INFO_WELCOME) {
				ImageView welcome = (ImageView) findViewById(R.id.iv_welcome);
				welcome.setColorFilter((Integer) dic.get("baseColor"));
			}

			TextView tvTitle = (TextView) findViewById(R.id.tv_title);
			tvTitle.setText(title);
			tvTitle.setTextColor(Color.DKGRAY);
			// Only direct children of the inflated root are checked, so tagged views nested deeper
			// keep their own color.
			for (int i = 0; i < layout.getChildCount(); i++) {
				View view = layout.getChildAt(i);
				if (view.getTag() != null && view.getTag().equals("title")) {
					TextView tv = (TextView) view;
					tv.setTextColor(color);
				}
			}
			ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
			btnClose.setColorFilter(Color.DKGRAY);

			// Grows the box from zero to full size on both axes around its centre over 100 ms.
			ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(100);
			scaleAnimation.setInterpolator(new DecelerateInterpolator(1));
			box.startAnimation(scaleAnimation);
		}
    }

	/**
	 * Replaces the base version, which MyActivity.onCreate calls, with a transparent status bar.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void setStatusBarColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void clickClose(View v) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the exit fades out on every close, including the early close
		// in onCreate.
		overridePendingTransition(R.animator.no_action, R.animator.fade_out);
	}
}
