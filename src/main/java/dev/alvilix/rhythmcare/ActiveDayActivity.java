package dev.alvilix.rhythmcare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Picker for the weekdays an item is recorded on. The "activeDay" extra holds the chosen days as
 * Calendar.DAY_OF_WEEK digits, '1' Sunday to '7' Saturday; null or "" means every day. Done
 * returns it with RESULT_OK, back returns RESULT_CANCELED.
 */
public class ActiveDayActivity extends MyActivity implements View.OnClickListener {
    private HashMap<String, Object> dic;
    /** on[i] is the state of weekday Calendar.SUNDAY + i, written as the digit i + 1. */
    boolean[] on = new boolean[7];
    TextView[] dayLabels = new TextView[7];
    ImageView[] dayMarks = new ImageView[7];
    LinearLayout daysLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.active_day);
        dic = ((MyApplication) getApplicationContext()).getDic();

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setColorFilter(Color.DKGRAY);
        Button btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setTextColor((Integer) dic.get("baseColor"));
        daysLayout = (LinearLayout) findViewById(R.id.layout_days);

        String activeDay = getIntent().getStringExtra("activeDay");
        int h = Utility.dpToPx(getApplicationContext(), 50);
        int side = Utility.dpToPx(getApplicationContext(), 16);
        for (int i = 0; i < 7; i++) {
            on[i] = activeDay == null || activeDay.equals("") || activeDay.contains("" + (i + 1));

            // One row per weekday: the name, then a mark that shows whether the day is on.
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(side, 0, side, 0);
            row.setBackgroundResource(R.drawable.list_white_stateful);
            row.setTag(i + 1);
            row.setOnClickListener(this);

            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setTextSize(16);
            tv.setText(Utility.getWeekdayName(getApplicationContext(), Calendar.SUNDAY + i, true));
            row.addView(tv);

            ImageView mark = new ImageView(this);
            mark.setLayoutParams(new LinearLayout.LayoutParams(h, h));
            mark.setScaleType(ImageView.ScaleType.CENTER);
            row.addView(mark);

            dayLabels[i] = tv;
            dayMarks[i] = mark;
            daysLayout.addView(row);
        }
        setDayViews();
    }

    private void setDayViews() {
        for (int i = 0; i < 7; i++) {
            int color = on[i] ? (Integer) dic.get("baseColor") : (Integer) dic.get("offIconColor");
            dayLabels[i].setTextColor(color);
            dayMarks[i].setImageResource(on[i] ? R.drawable.done : R.drawable.dot_gray);
            dayMarks[i].setColorFilter(color);
        }
    }

    /**
     * A tap on a weekday row turns that day on or off. The row's tag is its digit.
     */
    @Override
    public void onClick(View v) {
        int tag = Integer.parseInt(v.getTag().toString());
        on[tag - 1] = !on[tag - 1];
        setDayViews();
    }

    /**
     * No day at all is refused, because "" would be read back as every day.
     */
    public void clickDone(View v) {
        String activeDay = "";
        for (int i = 0; i < 7; i++) {
            if (on[i]) {
                activeDay += (i + 1);
            }
        }
        if (activeDay.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.active_day_none), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("activeDay", activeDay);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void clickBack(View v) {
        // Leaving without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
