/*
 * Builds one page of a swipeable calendar as a week strip, a month grid or a year of twelve small
 * month grids, chosen by calendarType and shifted from today by how far position sits from
 * MyCalendar.START_PAGE. The constructor splits today and the selected date into year, month and
 * day fields, then calls setViews, which sets pageDate and adds the child views. WeekBox and
 * MonthBox are inner views that read those outer fields, the colors and pageDate while drawing.
 * Taps map to a drawn rectangle or a month tag, update selectedDate and notify the
 * CalendarListener, while redrawCalendar refreshes the selected fields and repaints.
 */
package dev.alvilix.mycalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dev.alvilix.rhythmcare.MyApplication;
import dev.alvilix.rhythmcare.R;
import dev.alvilix.rhythmcare.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarLayout extends LinearLayout{

    Context context;
    /**
     * Shared map taken from the application object; only its "baseColor" entry is read here, cast
     * to int for sColor.
     */
    private HashMap<String, Object> dic;

    /**
     * Compared with MyCalendar.CALENDAR_WEEK and CALENDAR_MONTH; any other value builds the year
     * layout.
     */
    public int calendarType;

    /**
     * Page index; its distance from MyCalendar.START_PAGE is the number of weeks, months or years
     * to move from today.
     */
    int position;
    Date today;
    Date selectedDate;
    /**
     * Date the page shows; it must be set before WeekBox is built, because the WeekBox constructor
     * reads it.
     */
    private Date pageDate;

    ViewGroup parent;

    /**
     * Fill color for today's circle in the week strip.
     */
    int tColor;

    /**
     * Fill color for the selected day's circle, and the month title color in the year grid.
     */
    int sColor;

    /**
     * Months here are Calendar.MONTH values, so January is 0.
     */
    int tYear, tMonth, tDay;
    int selectedYear, selectedMonth, selectedDay;

    int sunColor, satColor;

    /**
     * Called without a null check from the touch and click handlers, so setListener has to run
     * before the first tap.
     */
    CalendarListener listener = null;

    public void setListener(CalendarListener listener){
        this.listener = listener;
    }

    /**
     * Compares the split fields, not selectedDate; taps change only selectedDate, so these checks
     * follow the constructor or the last redrawCalendar call.
     */
    public boolean todaySelected(){
        if(selectedYear==tYear && selectedMonth==tMonth && selectedDay==tDay){
            return true;
        }else{
            return false;
        }
    }

    public boolean thisMonthSelected(){
        if(selectedYear==tYear && selectedMonth==tMonth){
            return true;
        }else{
            return false;
        }
    }

    public boolean thisYearSelected(){
        if(selectedYear==tYear){
            return true;
        }else{
            return false;
        }
    }

    public CalendarLayout(Context context, int calendarType, int position, Date today, Date selectedDate, ViewGroup parent) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;
        this.calendarType = calendarType;
        this.position = position;
        this.today = today;
        this.selectedDate = selectedDate;
        this.parent = parent;
        // The application context must be a MyApplication, or this cast throws.
        dic = ((MyApplication)context.getApplicationContext()).getDic();
        tColor = Color.WHITE;
        sColor = (int)(dic.get("baseColor"));
        sunColor = ContextCompat.getColor(context, R.color.sun);
        satColor = ContextCompat.getColor(context, R.color.sat);

        // set year, month, day
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.today);
        tYear = calendar.get(Calendar.YEAR);
        tMonth = calendar.get(Calendar.MONTH);
        tDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(selectedDate);
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // setViews reads the parent's current width and height, so the parent should already be
        // measured; at size 0 the computed widths come out negative.
        setViews();
    }

    public void setViews(){
        // Pages below index 2 keep pageDate as today and add no child, so redrawCalendar finds no
        // child and does nothing on them.
        if(position<2){
            pageDate = today;
        }else{
            if(calendarType==MyCalendar.CALENDAR_WEEK) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                // Each page step moves seven days, so a position two above START_PAGE shows the
                // week containing today plus 14 days.
                int shift = position - MyCalendar.START_PAGE;
                calendar.add(Calendar.DAY_OF_MONTH, shift * 7);
                pageDate = calendar.getTime();
                // Ten dp of side margin on each edge; the strip itself is a fixed 50 dp tall.
                int margin = Utility.dpToPx(context, 10);
                int width = (int) (parent.getWidth() - margin * 2.0f);
                int height = Utility.dpToPx(context, 50);
                final WeekBox box = new WeekBox(context, width, height);
                LayoutParams params = new LayoutParams(width, height);
                params.setMargins(margin, 0, margin, 0);
                box.setLayoutParams(params);
                box.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_UP:
                                float x = event.getX();
                                float y = event.getY();
                                // rectList is filled in WeekBox.onDraw, so the index matches the
                                // day offset from the Sunday in leftDate; onDraw appends seven
                                // rects on every draw, and the first match always falls among the
                                // earliest seven.
                                for(int i=0; i<box.rectList.size(); i++){
                                    RectF rect = box.rectList.get(i);
                                    if(rect.contains(x,y)){
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(box.leftDate);
                                        calendar.add(Calendar.DAY_OF_MONTH, i);
                                        Date date = calendar.getTime();
                                        // clickDay carries no date, so the tapped day is left in
                                        // selectedDate for the listener side to read.
                                        selectedDate = date;
                                        listener.clickDay();
                                        return true;
                                    }
                                }
                                // A release outside every day cell is logged and passed on as a
                                // click.
                                Log.d("", ">>> touch EMPTY");
                                view.performClick();
                                break;
                        }
                        // Returning true for every action also consumes ACTION_DOWN, which is what
                        // lets the later ACTION_UP reach this listener.
                        return true;
                    }
                });
                addView(box);
            }else if(calendarType==MyCalendar.CALENDAR_MONTH) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                int shift = position - MyCalendar.START_PAGE;
                // Calendar.add clamps the day, so moving January 31 by one month gives the last
                // day of February; MonthBox resets the day to 1 anyway.
                calendar.add(Calendar.MONTH, shift);
                pageDate = calendar.getTime();

                int bottomBarHeight = Utility.dpToPx(context, 50);
                int margin = Utility.dpToPx(context, 10);
                int width = (int)(parent.getWidth()-margin*2.0f);
                // The grid fills the parent height minus the 50 dp bottom bar and a 10 dp margin
                // above and below.
                int height = (int)(parent.getHeight()-bottomBarHeight-margin*2.0f);

                final MonthBox box = new MonthBox(context, width, height, false, pageDate);
                LayoutParams params = new LayoutParams(width, height);
                params.setMargins(margin,0,margin,0);
                box.setLayoutParams(params);
                box.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_UP:
                                float x = event.getX();
                                float y = event.getY();
                                // For a month page rectList holds one rect per day in order from
                                // day 1, so index i stands for day i+1 of pageDate's month.
                                for(int i=0; i<box.rectList.size(); i++){
                                    RectF rect = box.rectList.get(i);
                                    if(rect.contains(x,y)){
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(pageDate);
                                        calendar.set(Calendar.DAY_OF_MONTH, (i+1));
                                        Date date = calendar.getTime();
                                        selectedDate = date;
                                        listener.clickDayOfMonth();
                                        return true;
                                    }
                                }
                                Log.d("", ">>> touch EMPTY");
                                view.performClick();
                                break;
                        }
                        return true;
                    }
                });
                addView(box);
            }else{
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                int shift = position - MyCalendar.START_PAGE;
                // The page year moves by shift from today's year and is pinned to January, so
                // pageDate is the first month of the grid.
                calendar.add(Calendar.YEAR, shift);
                calendar.set(Calendar.MONTH, 0);
                pageDate = calendar.getTime();

                int height;
                int bottomBarHeight = Utility.dpToPx(context, 50);
                int margin = Utility.dpToPx(context, 10);
                // Three columns share the width and four rows share the height, giving twelve
                // cells.
                int width = (int)((parent.getWidth()-margin*2f)/3.0f);
                height = (int)((parent.getHeight()-bottomBarHeight-margin*2.0f)/4);

                int index=0;

                for(int i=0; i<4; i++) {
                    LinearLayout linear = new LinearLayout(context);
                    linear.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
                    // Only the first row gets a top margin and only the last row a bottom margin,
                    // so the grid has a 10 dp frame all round.
                    if(i==0){
                        llParams.setMargins(margin, margin, margin, 0);
                    }else if(i==3){
                        llParams.setMargins(margin, 0, margin, margin);
                    }else {
                        llParams.setMargins(margin, 0, margin, 0);
                    }
                    linear.setLayoutParams(llParams);
                    for (int j = 0; j < 3; j++) {
                        MonthBox cb = new MonthBox(context, width, height, true, calendar.getTime());
                        // The shared calendar steps one month per cell, so cells run January to
                        // December left to right, top to bottom.
                        calendar.add(Calendar.MONTH, 1);

                        // Tags run 0 to 11 and record each cell's month offset from pageDate.
                        cb.setTag(index++);
                        LayoutParams params = new LayoutParams(width, height);
                        cb.setLayoutParams(params);
                        cb.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is read back as a month offset; a tag of 5 moves
                                // pageDate from January to June of the page year before it goes to
                                // clickMonth.
                                int diff = Integer.parseInt(v.getTag().toString());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(pageDate);
                                calendar.add(Calendar.MONTH, diff);
                                listener.clickMonth(calendar.getTime());
                            }
                        });
                        linear.addView(cb);
                    }
                    addView(linear);
                }
            }
        }
    }

    /**
     * Only the first child is invalidated, which is the single box on week and month pages.
     */
    public void redrawCalendar(Date selectedDate){
        if(getChildAt(0)!=null){
            this.selectedDate = selectedDate;

            // set year, month, day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.selectedDate);
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            getChildAt(0).invalidate();
        }
    }

    /**
     * Draws seven day cells in one row, starting from the Sunday of pageDate's week.
     */
    public class WeekBox extends View{
        Date leftDate;
        Paint paint = new Paint();
        PointF p = new PointF();
        float blockWidth, blockHeight, dotSize, fontSize;
        int fontColor;
        boolean forYear;

        /**
         * Hit rectangles for the touch handler, appended in onDraw.
         */
        ArrayList<RectF> rectList = new ArrayList<>();

        int firstWeekday;
        int lastDayIndex;
        int count;

        Calendar calendar;

        public WeekBox(Context context, int width, int height) {
            super(context);

            this.blockWidth = width/7f;
            this.blockHeight = height;
            this.fontColor = Color.GRAY;
            paint = new Paint();
            paint.setAntiAlias(true);

            calendar = Calendar.getInstance();
            calendar.setTime(pageDate);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK is 1 for Sunday, so stepping back weekday-1 days lands on Sunday; a
            // Wednesday (4) steps back three days.
            calendar.add(Calendar.DAY_OF_MONTH, -(weekday-1));
            leftDate = calendar.getTime();

            // forYear is never assigned in WeekBox, so it stays false and the strip uses the 0.36
            // dot ratio and 18 dp text.
            dotSize = forYear ? blockWidth*0.5f : blockWidth*0.36f;
            fontSize = forYear ? Utility.dpToPx(context, 10) : Utility.dpToPx(context, 18);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setTextSize(fontSize);

            for(int i=0; i<7; i++){
                calendar.setTime(leftDate);
                calendar.add(Calendar.DAY_OF_MONTH, i);
                int y = calendar.get(Calendar.YEAR);
                int m = calendar.get(Calendar.MONTH);
                int d = calendar.get(Calendar.DAY_OF_MONTH);

                // Both checks compare against the outer split fields, so a day can be both today
                // and selected; the selected circle is drawn in that case.
                boolean isToday = (y==tYear && m==tMonth && d==tDay);
                boolean sel = (y==selectedYear && m==selectedMonth && d==selectedDay);

                // Each cell is blockWidth wide, with its center point in the middle of the strip's
                // height.
                float x = (i%7)*blockWidth;
                p.set(x+(blockWidth/2f), blockHeight/2f);
                RectF r = new RectF(x, 0, x+blockWidth, blockHeight);
                rectList.add(r);

                if(sel) {
                    paint.setColor(sColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, dotSize, paint);
                }else if(isToday){
                    paint.setColor(tColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, dotSize, paint);
                }

                if(sel) {
                    paint.setColor(Color.WHITE);
                }else{
                    if(!forYear) {
                        // Column 0 is Sunday and column 6 is Saturday, because the row starts from
                        // leftDate.
                        if (i % 7 == 0) {
                            paint.setColor(sunColor);
                        } else if (i % 7 == 6) {
                            paint.setColor(satColor);
                        } else {
                            paint.setColor(fontColor);
                        }
                    }else{
                        paint.setColor(fontColor);
                    }
                }
                paint.setTextAlign(Paint.Align.CENTER);
                // Lowering the baseline by 0.4 of the font size puts the centered digits roughly
                // mid-circle.
                canvas.drawText(""+d, p.x, p.y+(fontSize*0.4f), paint);
            }
        }
    }

    /**
     * Draws one month as a seven-column grid, either full-size and tappable or small as a cell of
     * the year grid.
     */
    public class MonthBox extends View{
        Paint paint = new Paint();
        PointF p = new PointF();
        float blockWidth, blockHeight, dotSize, fontSize, titleSize, margin;
        float marginTop;
        int fontColor;
        boolean forYear;

        ArrayList<RectF> rectList = new ArrayList<>();

        int firstWeekday;

        int y, m;

        Calendar calendar;

        public MonthBox(Context context, int width, int height, boolean forYear, Date date) {
            super(context);
            this.forYear = forYear;
            margin = Utility.dpToPx(context, 3);
            // A 3 dp margin is taken from each edge, and the rest is split into a 7 by 7 block
            // grid.
            blockWidth = (width-margin*2f)/7f;
            blockHeight = (height-margin*2f)/7f;
            fontColor = Color.GRAY;
            paint = new Paint();
            paint.setAntiAlias(true);

            dotSize = forYear ? blockWidth*0.5f : blockWidth*0.36f;
            fontSize = forYear ? Utility.dpToPx(context, 10) : Utility.dpToPx(context, 18);
            titleSize = Utility.dpToPx(context, 12);

            // Day rows start below the margin plus one title height, leaving room for the month
            // name in year cells.
            marginTop = margin + titleSize;

            calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moving to day 1 makes firstWeekday the weekday of the first of the month; calendar
            // stays there for getActualMaximum in onDraw.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);

            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if(forYear){
                paint.setTextSize(titleSize);
                paint.setColor(sColor);
                // getMonthName is passed a 1-based month, so January is 1.
                String monthName = Utility.getMonthName(context, m+1);
                canvas.drawText(monthName, margin+(titleSize/2f), titleSize, paint);
            }

            int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            int j=firstWeekday-1;
            // i and j start together at the first day's column and advance together, giving column
            // i%7 and row j/7; in a 30-day month starting on Tuesday (3), day 30 has i = 31, so
            // column 3, row 4.
            for(int i=firstWeekday-1, d=1; i<(firstWeekday-1)+count; i++, j++, d++){
                // These checks use the field y, the year; the float y declared below shadows it
                // only for the rest of this iteration.
                boolean isToday = (y==tYear && m==tMonth && d==tDay);
                boolean sel = (y==selectedYear && m==selectedMonth && d==selectedDay);

                float x = margin+((i%7))*blockWidth;
                float y = marginTop+(j/7)*blockHeight;
                p.set(x+(blockWidth/2f), y+(blockHeight/2f));

                if(!forYear) {
                    // Rects are kept only for full-size months, so touch indices map straight to
                    // days; year cells use a click listener instead.
                    RectF r = new RectF(x,y,x+blockWidth,y+blockHeight);
                    rectList.add(r);
                }
                paint.setTextSize(fontSize);

                if(forYear){
                    // In year cells only today is marked, with a red circle and white digits; the
                    // selected day gets no mark.
                    if(isToday){
                        paint.setColor(Color.RED);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, dotSize, paint);
                        paint.setColor(Color.WHITE);
                    }else{
                        paint.setColor(fontColor);
                    }
                }else {
                    if (sel) {
                        paint.setColor(sColor);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, dotSize, paint);
                    } else if (isToday) {
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, dotSize, paint);
                    }

                    // Selected days get white text over the colored circle; other days take
                    // Sunday, Saturday or gray by column.
                    if (sel) {
                        paint.setColor(Color.WHITE);
                    } else {
                        if (i % 7 == 0) {
                            paint.setColor(sunColor);
                        } else if (i % 7 == 6) {
                            paint.setColor(satColor);
                        } else {
                            paint.setColor(fontColor);
                        }
                    }
                }
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(""+d, p.x, p.y+(fontSize*0.4f), paint);
            }
        }
    }

    /**
     * clickDay comes from week taps and clickDayOfMonth from month taps, both leaving the date in
     * selectedDate; clickMonth comes from the year grid and gets the chosen month's date.
     */
    public interface CalendarListener{
        void clickDay();
        void clickMonth(Date date);
        void clickDayOfMonth();
    }
}
