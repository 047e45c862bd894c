/*
 * A base activity whose onCreate, right after the platform call, colors the status bar on Lollipop
 * and later. The color comes from the app's shared map through Utility. Subclasses override
 * setStatusBarColor to change this.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class MyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarColor();
	}

	@SuppressLint("NewApi")
	protected void setStatusBarColor() {
		HashMap<String, Object> dic = ((MyApplication) this.getApplicationContext()).getDic();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int boxColor = Utility.getTopBoxColor(dic, true);
			int statusColor = Utility.getStatusBarColor(boxColor);
			try {
				Window window = getWindow();
				// The translucent flag is cleared and system bar drawing is enabled so that the
				// status bar color takes effect.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(statusColor);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
