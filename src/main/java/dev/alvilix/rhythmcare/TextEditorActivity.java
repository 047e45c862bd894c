/*
 * Shows a sliding box for editing one text value from the RC_Data passed as the intent extra
 * "data", and hands the edited data back as the activity result. onCreate chooses the comment
 * layout or the full editor from "forComment" and fills the name and date labels. It colors the
 * controls with the app's "baseColor" when the data's date is today, and grey otherwise. The box
 * slides down once the window gains focus, and the overridden finish slides it back up before the
 * activity really ends. The closing flag, shared by the focus handler, clickOK and clickCancel,
 * keeps the box from sliding in again after a button has closed it.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TextEditorActivity extends MyActivity {

    ViewGroup box;
    EditText et;
    RC_Data data;
    /**
     * Set by clickOK and clickCancel, and stays true until the activity ends.
     */
    boolean closing = false;
    boolean forComment = false;
    boolean forTop = false;
    /**
     * Slide time in milliseconds for both directions: 150 for the comment layout, 200 for the full
     * editor.
     */
    int duration = 200;

    private HashMap<String, Object> dic;

    /**
     * True from onCreate until the first onPause, so other code can see whether an editor is
     * showing.
     */
    public static boolean isOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isOpened = true;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Intent intent = getIntent();
        // A missing extra makes getSerializableExtra return null, and the next line then throws
        // NullPointerException.
        data = (RC_Data) intent.getSerializableExtra("data");
        ItemInfo item = data.item;
        forComment = intent.getBooleanExtra("forComment", false);
        forTop = intent.getBooleanExtra("forTop", false);

        MyApplication app = (MyApplication) getApplicationContext();
        dic = app.getDic();

        boolean isToday = Utility.isSameDay(new Date(), data.date);
        int color;
        if (isToday) {
            color = (Integer) dic.get("baseColor");
        } else {
            color = Color.rgb(96, 96, 96);
        }

        if (forComment) {
            setContentView(R.layout.comment_editor);
        } else {
            setContentView(R.layout.text_editor);
        }

        TextView tvLeft = (TextView) findViewById(R.id.tv_left);
        tvLeft.setTextColor(color);
        TextView tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setTextColor(color);

        // The null check lets a layout without a timestamp button load.
        ImageButton timestampBtn = (ImageButton) findViewById(R.id.btn_timestamp);
        if(timestampBtn != null) {
            timestampBtn.setColorFilter(color);
        }

        TextView dateText = null;

        // Comment from the top: name on the left, date on the right. Other comments: date on the
        // left, right label hidden. Full editor: icon tinted, name on the left, date on the right.
        if (forComment) {
            duration = 150;
            if (forTop) {
                dateText = tvRight;
                tvLeft.setText(item.name);
            } else {
                dateText = tvLeft;
                tvRight.setVisibility(View.GONE);
            }
        } else {
            duration = 200;
            ImageView iconView = (ImageView) findViewById(R.id.icon);
            int resId = getResources().getIdentifier(item.icon, "drawable", getPackageName());
            iconView.setImageResource(resId);
            iconView.setColorFilter(color);
            dateText = tvRight;
            tvLeft.setText(item.name);
        }

        box = (ViewGroup) findViewById(R.id.main_layout);
        if (isToday) {
            dateText.setText(getResources().getString(R.string.today));
        } else {
            dateText.setText(Utility.getYMDtext(getApplicationContext(), data.date));
        }

        et = (EditText) findViewById(R.id.et_text);
        et.setText(data.textValue);

        if(forComment) {
            // Enter key confirms the comment
            et.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Only the key-down half of an Enter press confirms, so one press calls
                    // clickOK once. Returning true consumes the key, so no line break is typed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        clickOK(null);
                        ret = true;
                    }
                    return ret;
                }
            });
        }

        ImageButton deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        deleteButton.setColorFilter(color);
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setTextColor(color);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setTextColor(color);
    }

    @SuppressLint("NewApi")
    @Override
    protected void setStatusBarColor() {
        // Below API 21 the status bar is left as it is. Any exception while making it transparent
        // is printed and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs when focus is gained and the box is not closing, and slides the box down from one
        // box-height above. This waits for focus because the box has no measured height during
        // onCreate.
        if (hasFocus && !closing) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, -box.getHeight(), 0);
            anim.setDuration(duration);
            box.startAnimation(anim);
        }
    }


    public void clickOK(View v) {
        String text;
        // An empty field is stored as null, so the caller cannot tell a cleared text from one
        // never set. Text of only spaces is kept.
        if (et.getText() != null && !et.getText().toString().equals("")) {
            text = et.getText().toString();
        } else {
            text = null;
        }
        data.textValue = text;
        Intent intent = new Intent();
        intent.putExtra("data", data);
        setResult(Activity.RESULT_OK, intent);
        // A Cancel tapped while the box closes then leaves this result as it is.
        closing = true;
        finish();
    }

    public void clickCancel(View v) {
        if (!closing) {
            closing = true;
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Only clears the field; data.textValue changes only when OK is pressed.
     */
    public void clickDelete(View v) {
        et.setText("");
    }

    public void clickTimeStamp(View v) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // At 9:05:07 this gives "#09:05'07". A fixed locale keeps the digits ASCII whatever the
        // device language.
        String timeStamp = String.format(Locale.JAPAN, "#%02d:%02d'%02d", hour, minute, second);

        String tValue = et.getText().toString();

        // In comment mode the stamp always goes at the end of the text, joined by one space unless
        // the field is empty.
        if (forComment) {
            if (tValue == null || tValue.equals("")) {
                et.setText(timeStamp);
            } else {
                et.setText(tValue + " " + timeStamp);
            }
        } else {

            int start = et.getSelectionStart();
            int end = et.getSelectionEnd();

            // A selection dragged backwards has start after end, so the two are ordered before the
            // substring call and the replace.
            int _start = Math.min(start, end);
            int _end = Math.max(start, end);

            Editable editable = et.getText();
            String header = editable.toString().substring(0, _start);
            // The cursor after "abc" inserts " #09:05'07". At the start of the text or of a line,
            // no space is added.
            if (header.length() != 0 && !header.endsWith("\n")) {
                timeStamp = " " + timeStamp;
            }
            // The stamp replaces any selected text; with no selection it is inserted at the
            // cursor.
            editable.replace(_start, _end, timeStamp);
        }
    }

    public void clickBlank(View view) {

    }

    @Override
    public void finish() {
        // Every call, from OK, Cancel or Enter alike, first slides the box up by its own height.
        // The real finish waits until the animation ends, duration milliseconds later.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -box.getHeight());
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden because the animation does not move the view itself, so after it ends the
                // box would draw again in place while the activity fades out.
                box.setVisibility(View.GONE);
                TextEditorActivity.super.finish();
                overridePendingTransition(R.animator.no_action, R.animator.fade_out);
            }
        });
        box.startAnimation(anim);
    }

    @Override
    protected void onPause() {
        // Cleared on pause rather than on destroy, so the flag is already false while the closing
        // animation and fade are still running.
        isOpened = false;
        super.onPause();
    }
}
