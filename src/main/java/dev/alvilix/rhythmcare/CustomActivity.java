/*
 * Runs a form for creating, editing or deleting one tracked item (ItemInfo). The form starts from
 * a default item or from the one passed in the Intent, and the user edits its name, unit, icon,
 * active days and data type. Each choice other than name and unit goes to a child activity started
 * for a result. onActivityResult writes the returned choice into the pending fields (icon,
 * activeDay, item) and refreshes the views, and specifyElements re-derives which controls are
 * shown or editable whenever the data type changes. clickDone validates the name, copies the
 * pending values into the item and returns it with a task code; deletion returns TASK_DELETE after
 * a slide-up confirmation panel.
 */
package dev.alvilix.rhythmcare;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomActivity extends MyActivity {

	/**
	 * Task codes travel in the "task" extra, both into this screen and back to the caller;
	 * clickDone swaps TASK_EDIT for TASK_CHANGE_DT when the data type needs converting.
	 */
	public static final int TASK_NEW = 1;
	public static final int TASK_EDIT = 2;
	public static final int TASK_DELETE = 3;
	public static final int TASK_CHANGE_DT = 4;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int ACT_DATATYPE = 1;
	public static final int ACT_ICONSELECTOR = 2;
	public static final int ACT_ACTIVEDAY = 3;
	public static final int ACT_MYDIALOG = 4;
	public static final String DIALOG_TASK_CONVERT = "convert";
	/**
	 * Sent as the "task" extra to MyDialogActivity and compared again when that dialog returns OK.
	 */
	public static final String DIALOG_TASK_CHANGE_DT = "changeDT";

	List<ImageView> dots = new ArrayList<ImageView>();
	Model model;
	int task;
	/**
	 * Data type the item had when the screen opened; it stays DT_INT_SINGLE for a new item and is
	 * compared with item.dataType to detect a conversion.
	 */
	int originalDataType = ItemInfo.DT_INT_SINGLE;

	/**
	 * Typed name and unit are saved here before leaving for DataTypeActivity, so specifyElements
	 * can put them back when a freshly built default item has a null name or unit.
	 */
	String name = "";
	String unit = "";
	/**
	 * Pending icon and active-day choices; null means nothing chosen yet, and they reach the item
	 * only in clickDone.
	 */
	String icon;
	String activeDay;

	ItemInfo item;
	private HashMap<String, Object> dic;

	RelativeLayout unitBox;
	EditText etName;
	EditText etUnit;
	ImageButton btnNameDel;
	ImageButton btnUnitDel;
	LinearLayout dataTypeBox;
	LinearLayout timeUnitBox;
	LinearLayout iconBox;
	LinearLayout activeDayBox;
	Button btnDone;

	LinearLayout alertLayout;
	TextView tvTypeName;
	TextView tvActiveday;
	TextView tvTitle;
	ImageView datatypeArrow;
	ImageView iconView;
	ImageView iconArrow;
	/**
	 * Highlight colour taken from the application dictionary's "baseColor", which must hold an
	 * Integer for the unboxing cast to succeed.
	 */
	int onColor;

	FrameLayout fLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		// A missing "task" extra is treated as creating a new item.
		task = intent.getIntExtra("task", TASK_NEW);
		dic = ((MyApplication) getApplicationContext()).getDic();
		model = new Model(getApplicationContext());
		onColor = (Integer) dic.get("baseColor");
		fLayout = (FrameLayout) findViewById(R.id.f_layout);
		dataTypeBox = (LinearLayout) findViewById(R.id.datatype_box);
		datatypeArrow = (ImageView) findViewById(R.id.datatype_arrow);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etName = (EditText) findViewById(R.id.et_name);
		etUnit = (EditText) findViewById(R.id.et_unit);
		unitBox = (RelativeLayout) findViewById(R.id.unitbox);
		iconBox = (LinearLayout) findViewById(R.id.iconbox);
		activeDayBox = (LinearLayout) findViewById(R.id.activeday_box);
		tvTypeName = (TextView) findViewById(R.id.tv_typename);
		tvTypeName.setTextColor(onColor);
		iconView = (ImageView) findViewById(R.id.icon);
		iconView.setColorFilter(onColor);
		tvActiveday = (TextView) findViewById(R.id.tv_activeday);
		tvActiveday.setTextColor(onColor);

		timeUnitBox = (LinearLayout) findViewById(R.id.time_unit_box);
		btnNameDel = (ImageButton) findViewById(R.id.btn_name_del);
		btnUnitDel = (ImageButton) findViewById(R.id.btn_unit_del);
		iconArrow = (ImageView) findViewById(R.id.icon_arrow);

		Resources res = getResources();
		// New items hide the delete button and start from the default single-integer item, so icon
		// and activeDay stay null.
		if (task == TASK_NEW) {
			findViewById(R.id.del_btn).setVisibility(View.GONE);
			tvTitle.setText(res.getString(R.string.new_data_box));
			tvTypeName.setText("");
			item = ItemInfo.getDefaultItem(ItemInfo.DT_INT_SINGLE);
		} else {
			tvTitle.setText(res.getString(R.string.edit_data_box));
			// Edit mode needs a serialized ItemInfo under "item"; its icon and active days are
			// copied into the pending fields and shown.
			item = (ItemInfo) intent.getSerializableExtra("item");
			originalDataType = item.dataType;
			icon = item.icon;
			setIconView();
			activeDay = item.activeDay;
			setActiveDayText();
			etName.setText(item.name);
		}
		// Runs for both branches, so the type name is always shown from the item's current data
		// type.
		tvTypeName.setText(ItemInfo.getDTInfo(getApplicationContext(), item.dataType).getString("name"));

		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
		cancelBtn.setTextColor(onColor);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnDone.setTextColor(onColor);

		// Needs item to be set, because every visibility and editability decision is read from it.
		specifyElements();
	}

	/**
	 * Resolves the drawable by resource name from the pending icon field, falling back to
	 * "icon_default" when icon is null or empty.
	 */
	public void setIconView() {
		int rID;
		if (icon == null || icon.equals("")) {
			rID = getResources().getIdentifier("icon_default", "drawable", getPackageName());
		} else {
			rID = getResources().getIdentifier(icon, "drawable", getPackageName());
		}
		iconView.setImageResource(rID);
		iconView.setColorFilter(onColor);
	}

	/**
	 * activeDay is a string of digits where digit i+1 selects dayNames[i], so "1" is Sunday; null,
	 * empty or any seven-character value shows "every day". Example: "246" matches i=1, 3 and 5,
	 * which gives the localized "Mon Wed Fri".
	 */
	public void setActiveDayText() {
		Resources res = getResources();
		if (activeDay == null || activeDay.equals("") || activeDay.length() == 7) {
			tvActiveday.setText(res.getString(R.string.everyday));
		} else {
			String dayText = "";
			String[] dayNames = { res.getString(R.string.sun), res.getString(R.string.mon),
					res.getString(R.string.tue), res.getString(R.string.wed),
					res.getString(R.string.thu), res.getString(R.string.fri),
					res.getString(R.string.sat), };
			for (int i = 0; i < 7; i++) {
				if (activeDay.contains("" + (i + 1))) {
					if (!dayText.equals(""))
						dayText += " ";
					dayText += dayNames[i];
				}
			}
			tvActiveday.setText(dayText);
		}
	}

	public void clickTimeUnit(View v) {
		// tag 1 marks the unit that is already selected
		if (Integer.parseInt(v.getTag().toString()) != 1) {
			// Tapping the unselected button flips to the paired time data type and resets the unit
			// to that type's fixed unit name.
			item.dataType = item.pairingDataType();
			item.unit = item.fixedUnitName(getApplicationContext());
			setHMSColor();
			Log.d("", "--->>> item.dataType:" + item.dataType + " unit:" + item.unit);
		}
	}

	/**
	 * Sets the tags that clickTimeUnit reads: the selected button gets tag 1, onColor and 15sp
	 * text, and the other gets tag 0, grey and 13.6sp. needsSec decides which of the two is the
	 * selected h:m:s button.
	 */
	private void setHMSColor() {
		Button hmBtn = (Button) findViewById(R.id.btn_hm);
		Button hmsBtn = (Button) findViewById(R.id.btn_hms);

		if (item.needsSec()) {
			hmBtn.setTag(0);
			hmsBtn.setTag(1);
			hmBtn.setTextColor(Color.parseColor("#aaaaaa"));
			hmBtn.setTextSize(13.6f);
			hmsBtn.setTextColor(onColor);
			hmsBtn.setTextSize(15.0f);
		} else {
			hmBtn.setTag(1);
			hmsBtn.setTag(0);
			hmBtn.setTextColor(onColor);
			hmBtn.setTextSize(15.0f);
			hmsBtn.setTextColor(Color.parseColor("#aaaaaa"));
			hmsBtn.setTextSize(13.6f);
		}
	}

	/**
	 * Re-derives the form from item. Unit has three cases: time types show the h:m/h:m:s buttons,
	 * types without a fixed unit show an editable unit field, and a fixed unit of "none" hides
	 * both. Any other fixed unit leaves the visibility as it was before the call.
	 */
	public void specifyElements() {
		String fixedUnit = item.fixedUnitName(getApplicationContext());
		if (item.isTime()) {// 時間の場合
			unitBox.setVisibility(View.GONE);
			timeUnitBox.setVisibility(View.VISIBLE);
			setHMSColor();
		} else if (fixedUnit == null) {
			unitBox.setVisibility(View.VISIBLE);
			timeUnitBox.setVisibility(View.GONE);
			etUnit.setFocusable(true);
			etUnit.setFocusableInTouchMode(true);
			etUnit.setEnabled(true);
			// A null item.unit, as on a freshly built default item, falls back to the text saved
			// in unit.
			if (item.unit == null) {
				etUnit.setText(unit);
			} else {
				etUnit.setText(item.unit);
			}
			btnUnitDel.setVisibility(View.VISIBLE);
		} else {// 単位がない場合
			if (fixedUnit.equals("none")) {
				unitBox.setVisibility(View.GONE);
				timeUnitBox.setVisibility(View.GONE);
			}
		}
		String fixedTitle = item.fixedTitle();
		if (fixedTitle == null) {
			if (item.name == null) {
				etName.setText(name);
			} else {
				etName.setText(item.name);
			}
			etName.setFocusable(true);
			etName.setFocusableInTouchMode(true);
			etName.setEnabled(true);
			btnNameDel.setVisibility(View.VISIBLE);
		} else {
			// A fixed title replaces whatever was typed and locks the field.
			etName.setText(fixedTitle);
			etName.setFocusable(false);
			btnNameDel.setVisibility(View.GONE);// タイトルが固定の場合は消す
		}
		if (item.iconIsFixed()) {// アイコンが固定の場合
			iconBox.setClickable(false);
			iconArrow.setVisibility(View.INVISIBLE);
			// A fixed icon overrides any pending choice.
			icon = item.fixedIconName(getApplicationContext());
			setIconView();
		} else {
			iconArrow.setVisibility(View.VISIBLE);
			// A pending graph-viewer icon is dropped, reverting to the default, once the data type
			// is no longer DT_GRAPH_VIEWER.
			if (icon != null && icon.equals("icon_graph_viewer")) {
				if (item.dataType != ItemInfo.DT_GRAPH_VIEWER) {
					icon = null;
					setIconView();
				}
			}
			iconBox.setClickable(true);
		}
		if (item.activeDayIsSelectable()) {
			activeDayBox.setVisibility(View.VISIBLE);
		} else {
			activeDayBox.setVisibility(View.GONE);
		}
		// Only in edit mode: the data-type row is locked when the item cannot change type, and
		// Done is hidden when the item is not changeable.
		if (task == TASK_EDIT) {
			if (!item.canChangeDataType()) {
				datatypeArrow.setVisibility(View.INVISIBLE);
				dataTypeBox.setClickable(false);
			}
		}
		if (task == TASK_EDIT) {
			if (!item.isChangable()) {
				btnDone.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void clickCancel(View v) {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Does nothing unless nameCheck passes. Unit is read from the field only while the unit box is
	 * visible; otherwise item.unit keeps what was set earlier, such as a fixed time unit.
	 */
	public void clickDone(View v) {
		if (nameCheck()) {
			item.name = etName.getText().toString();
			if (unitBox.getVisibility() == View.VISIBLE) {
				item.unit = etUnit.getText().toString();
			}
			if (icon == null || icon.equals(""))
				icon = "icon_default";
			item.icon = icon;
			if (item.activeDayIsSelectable()) {
				item.activeDay = activeDay;
			} else {
				// Items whose active day is not selectable are always saved with a null activeDay.
				item.activeDay = null;
			}
			// Edits that need conversion from the original type are reported as TASK_CHANGE_DT so
			// the caller can handle them separately.
			if (task == TASK_EDIT && ItemInfo.needsChangeDataType(originalDataType, item.dataType)) {
				task = TASK_CHANGE_DT;
			}
			Intent intent = new Intent();
			intent.putExtra("task", task);
			intent.putExtra("item", item);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void clickDataType(View v) {
		// When editing and the type has not yet changed in a way that needs conversion, a
		// confirmation dialog comes first and its OK continues in onActivityResult. Otherwise the
		// typed text is saved and the type picker opens directly.
		if (task == TASK_EDIT && !ItemInfo.needsChangeDataType(item.dataType, originalDataType)) { // 既存アイテムの変換の場合
			Intent i = new Intent(getApplicationContext(), MyDialogActivity.class);
			Resources res = getResources();
			i.putExtra("task", DIALOG_TASK_CHANGE_DT);
			i.putExtra("title", res.getString(R.string.change_dt_title));
			i.putExtra("message", res.getString(R.string.change_dt_msg));
			i.putExtra("ok", res.getString(R.string.change_dt_ok));
			startActivityForResult(i, ACT_MYDIALOG);
			overridePendingTransition(R.animator.fade_in, R.animator.no_action);
		} else {
			if (item.fixedUnitName(getApplicationContext()) == null) {
				unit = etUnit.getText().toString();
			}
			if (item.fixedTitle() == null) {
				name = etName.getText().toString();
			}
			Intent intent = new Intent(getApplicationContext(), DataTypeActivity.class);
			intent.putExtra("dataType", item.dataType);
			startActivityForResult(intent, ACT_DATATYPE);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
		}
	}

	/**
	 * The pending icon is preferred; the item's stored icon is offered only when nothing has been
	 * chosen yet.
	 */
	public void clickIconBox(View v) {
		Intent intent = new Intent(getApplicationContext(), IconSelectorActivity.class);
		if (icon != null) {
			intent.putExtra("icon", icon);
		} else {
			intent.putExtra("icon", item.icon);
		}
		startActivityForResult(intent, ACT_ICONSELECTOR);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	public void clickActiveDay(View v) {
		Intent intent = new Intent(getApplicationContext(), ActiveDayActivity.class);
		// May pass null, meaning every day.
		intent.putExtra("activeDay", activeDay);
		startActivityForResult(intent, ACT_ACTIVEDAY);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	/**
	 * Returns false after showing a toast for an empty name, for the reserved "Graph Viewer"
	 * title, or for a name already used. The last two checks run only when the item cannot share
	 * titles.
	 */
	private boolean nameCheck() {
		boolean valid = true;
		String name = etName.getText().toString();
		if (name == null || name.length() == 0) {
			valid = false;
			Resources res = getResources();
			Toast toast = Toast.makeText(getApplicationContext(),
					res.getString(R.string.toast_title), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (!item.canSetSameTitle()) {
			String[] nameArray = { "Graph Viewer", };
			for (String n : nameArray) {
				if (name.equals(n)) {
					Resources res = getResources();
					Toast toast = Toast.makeText(getApplicationContext(),
							res.getString(R.string.toast_title_cannot_use), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return false;
				}
			}
			// existingName is read as returning a positive id when the name is taken. A new item
			// rejects any match, while an edit rejects only another item's id. For example,
			// editing item 5 and getting 5 back is accepted.
			long id = model.existingName(name);
			if (task == TASK_NEW && id > 0) {
				Resources res = getResources();
				Toast toast = Toast.makeText(getApplicationContext(),
						res.getString(R.string.toast_title_existing), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			} else if (task == TASK_EDIT && id > 0 && id != item.id) {
				Resources res = getResources();
				Toast toast = Toast.makeText(getApplicationContext(),
						res.getString(R.string.toast_title_existing), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			}
		}
		return valid;
	}

	/**
	 * Clears the title and brings up the keyboard on it.
	 */
	public void clickClearTitle(View v) {
		etName.setText(null);
		etName.requestFocus();
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(etName, 0);
	}

	public void clickClearUnit(View v) {
		// Fixed units cannot be cleared.
		if (item.fixedUnitName(getApplicationContext()) == null) {
			etUnit.requestFocus();
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(etUnit, 0);
			etUnit.setText(null);
		}
	}

	/**
	 * Adds the alertbox overlay on top of fLayout and slides its panel up from 80dp below. Items
	 * without data get the alternative removal message.
	 */
	public void clickDelete(View v) {
		LayoutInflater inflater = getLayoutInflater();
		alertLayout = (LinearLayout) inflater.inflate(R.layout.alertbox, fLayout, false);
		fLayout.addView(alertLayout);

		LinearLayout alertBox = (LinearLayout) alertLayout.findViewById(R.id.alert_box);
		if (!item.hasData()) {
			TextView tv = (TextView) alertLayout.findViewById(R.id.remove_msg);
			tv.setText(getResources().getText(R.string.remove_comment2));
		}

		TranslateAnimation translate = new TranslateAnimation(0, 0,
				Utility.dpToPx(getApplicationContext(), 80), 0);
		translate.setDuration(300);
		translate.setInterpolator(new DecelerateInterpolator(1.0f));
		alertBox.startAnimation(translate);
	}

	/**
	 * Returns the item to the caller with TASK_DELETE; the caller performs the deletion.
	 */
	public void clickDeleteOK(View v) {
		Intent intent = new Intent();
		intent.putExtra("task", TASK_DELETE);
		intent.putExtra("item", item);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Slides the panel 80dp down; setFillAfter keeps it at the end position until onAnimationEnd
	 * removes the overlay.
	 */
	public void clickDeleteCancel(View v) {

		LinearLayout alertBox = (LinearLayout) findViewById(R.id.alert_box);

		TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
				Utility.dpToPx(getApplicationContext(), 80));
		translate.setDuration(300);
		translate.setFillAfter(true);
		translate.setInterpolator(new DecelerateInterpolator(1.0f));
		translate.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fLayout.removeView(alertLayout);
			}
		});
		alertBox.startAnimation(translate);
	}

	/**
	 * Plays the same slide-down animation without fillAfter, and at the end removes the tapped
	 * view v from fLayout.
	 */
	public void clickDeleteBlank(View v) {
		LinearLayout alertBox = (LinearLayout) findViewById(R.id.alert_box);
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
				Utility.dpToPx(getApplicationContext(), 80));
		translate.setDuration(300);
		translate.setInterpolator(new DecelerateInterpolator(1.0f));
		translate.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fLayout.removeView(v);
			}
		});
		alertBox.startAnimation(translate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == ACT_DATATYPE && resultCode == RESULT_OK) {
			int dataType = intent.getIntExtra("dataType", ItemInfo.DT_INT_SINGLE);
			// Only a change of kind is applied. A new item is rebuilt as that type's default,
			// losing its name and unit except for the saved copies in name and unit, while an
			// edited item keeps its data and changes only dataType.
			if (ItemInfo.needsChangeDataType(dataType, item.dataType)) {
				if (task == TASK_NEW) {
					item = ItemInfo.getDefaultItem(dataType);
					if (item.isTime()) {
						// Time types get their fixed unit straight away, because the time branch
						// of specifyElements shows no unit field to fill it.
						item.unit = item.fixedUnitName(getApplicationContext());// 時間の場合は単位をセット
					}
				} else {
					item.dataType = dataType;
				}
	            tvTypeName.setText(ItemInfo.getDTInfo(getApplicationContext(), item.dataType).getString("name"));
				specifyElements();
			} else {
				Log.d("", "データタイプは同じ種類です。");
			}
		}
		if (requestCode == ACT_ICONSELECTOR && resultCode == RESULT_OK) {
			icon = intent.getStringExtra("icon");
			setIconView();
		}
		if (requestCode == ACT_ACTIVEDAY && resultCode == RESULT_OK) {
			activeDay = intent.getStringExtra("activeDay");
			setActiveDayText();
			Log.d("", ">>. activeDay:" + activeDay);
		}
		if (requestCode == ACT_MYDIALOG && resultCode == RESULT_OK) {
			// This local task shadows the task field and holds the dialog's string task.
			String task = intent.getStringExtra("task");
			if (task.equals(DIALOG_TASK_CHANGE_DT)) { // 既存アイテムの変換
				// Confirmed conversion: saves the typed text and opens the type picker, the same
				// steps as the direct branch of clickDataType.
				if (item.fixedUnitName(getApplicationContext()) == null) {
					unit = etUnit.getText().toString();
				}
				if (item.fixedTitle() == null) {
					name = etName.getText().toString();
				}
				Intent dataTypeIntent = new Intent(getApplicationContext(), DataTypeActivity.class);
				dataTypeIntent.putExtra("dataType", item.dataType);
				startActivityForResult(dataTypeIntent, ACT_DATATYPE);
				overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}
		}
	}

	/**
	 * Every exit path goes through finish, so the slide-back transition is applied to cancel, done
	 * and delete alike.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}

}
