/*
 * Draws a list of RC_Data entries as dots, either as monthly calendars laid out two per row or,
 * when forGV is set, as one compact strip of circles or bars. setData must be called first: it
 * stores the entries, reads colors from the application's shared dictionary and derives every
 * layout size that onDraw and onMeasure use. Until data arrives, onDraw only centers the loading
 * bitmap. createBitmap measures, lays out and draws the view into an off-screen bitmap, so it
 * relies on setData having set rect.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChartView extends View {
    public static final int PERIIOD_01 = 1;
    public static final int PERIIOD_03 = 3;
    public static final int PERIIOD_12 = 12;

    Context context;
    Rect rect;
    /**
     * Rows of month pairs, ceil(period / 2): 1 for one month, 2 for three, 6 for twelve; onMeasure
     * multiplies height by it.
     */
    int blocks;

    List<RC_Data> datas;
    int period = PERIIOD_01;

    boolean forGV;

    Paint paint = new Paint();
    /**
     * Pixel metrics computed in setData; onDraw also moves posY while it walks the months.
     */
    float posY, height, blockSize, sideMargin, originY, dotSize;
    float leftChartPosX, rightChartPosX, width;
    float areaWidth;
    int onColor, offColor, dotColor, dotOffColor;
    Bitmap loading;

    SimpleDateFormat monthFormat;

    private HashMap<String, Object> dic;

    public ChartView(Context context) {
        super(context);
        commonInit(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    /**
     * The loading bitmap decoded here is what onDraw shows while datas is still null.
     */
    private void commonInit(Context context) {
        this.context = context;

        loading = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
        this.setDrawingCacheEnabled(true);
    }

    /**
     * Recomputes all sizes from rect and period and redraws, so calling it again with another
     * period relays out the charts. dic must hold Integer values under baseColorBright and
     * baseColor, or the casts fail.
     */
    public void setData(Rect rect, List<RC_Data> data, int period, boolean forGV) {
        this.rect = rect;
        this.datas = data;
        this.period = period;
        this.forGV = forGV;

        dic = ((MyApplication) context.getApplicationContext()).getDic();
        onColor = (Integer) dic.get("baseColorBright");
        offColor = Color.rgb(0xf0, 0xf0, 0xf0);
        dotColor = (Integer) dic.get("baseColor");
        dotOffColor = Color.LTGRAY;

        sideMargin = Utility.dpToPx(context, 15);
        areaWidth = rect.width() - (sideMargin * 2);
        originY = Utility.dpToPx(context, 40);

        posY = originY;
        // One month fills the whole area; otherwise two charts share a row with a sideMargin gap.
        // For example, if areaWidth is 910 px and sideMargin 45 px, each chart is (910 - 45) / 2 =
        // 432.5 px wide and a block is about 61.8 px.
        width = (period == PERIIOD_01) ? areaWidth : (areaWidth - sideMargin) / 2;
        blockSize = width / 7;
        dotSize = (period == PERIIOD_01) ? blockSize * 0.36f : blockSize * 0.45f;

        leftChartPosX = sideMargin;
        rightChartPosX = sideMargin + sideMargin + width;
        // One month slot is seven block rows plus 10 dp; it is the vertical step between rows of
        // months.
        height = blockSize * 7 + Utility.dpToPx(context, 10);
        blocks = (int) Math.ceil(period / 2.0);

        monthFormat = new SimpleDateFormat("yyyy-MM", Locale.JAPAN);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (datas == null) {
            float left, top;
            left = getWidth() / 2f - loading.getWidth() / 2f;
            top = getHeight() / 2f - loading.getHeight() / 2f;
            canvas.drawBitmap(loading, left, top, paint);

        } else {
            paint.reset();
            paint.setAntiAlias(true);
            // The calendar gets an opaque white background, while the strip stays transparent,
            // which matches the bitmap configs chosen in createBitmap.
            if (!forGV) canvas.drawColor(Color.WHITE);

            if (!forGV) {
                long startTime = System.currentTimeMillis();

                List<Date> dates = dateList();
                int monthNo = 0;
                // The month headers below leave posY on the last row, so each drawing starts over.
                posY = originY;

                float leftX = leftChartPosX;
                Calendar cal = Calendar.getInstance();
                cal.setTime(dates.get(0));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDay - 1 is the
                // first day's column in a Sunday-first week and the loop's starting index.
                int firstDay = cal.get(Calendar.DAY_OF_WEEK);

                cal.setTime(dates.get(monthNo));
                // lastDay is the loop index of the current month's last day. For example, a 31-day
                // month starting on a Tuesday gives firstDay 3, so i starts at 2 and lastDay = 2 +
                // 31 - 1 = 32.
                int lastDay = firstDay - 1 + cal.getActualMaximum(Calendar.DATE) - 1;

                // i keeps counting across months, so i % 7 stays the weekday column, while dayNo
                // gives the row inside the current month's grid. Positions come only from the
                // index, so datas must hold consecutive days starting on the first of dates[0];
                // the printed day number comes from data.date.
                for (int i = firstDay - 1, dayNo = firstDay - 1; i < datas.size() + (firstDay - 1); i++) {
                    PointF p = new PointF(
                            i % 7 * blockSize + leftX + blockSize / 2,
                            posY + (dayNo / 7) * blockSize + blockSize / 2);

                    RC_Data data = datas.get(i - (firstDay - 1));
                    // No value gives a near-white dot with gray text; a positive value gives
                    // onColor; zero or less gives light gray.
                    paint.setColor((data.value == null) ? offColor : (data.value.intValue() > 0) ? onColor : Color.LTGRAY);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, dotSize, paint);

                    float fontSize = dotSize;
                    paint.setColor((data.value == null) ? Color.GRAY : Color.WHITE);
                    paint.setTextAlign(Paint.Align.CENTER);
                    cal.setTime(data.date);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    paint.setTextSize(fontSize);
                    // Lowering the baseline by 0.4 of the font size places the number roughly at
                    // the dot's center.
                    canvas.drawText("" + day, p.x, p.y + fontSize * 0.4f, paint);

                    dayNo++;

                    // After a month's last cell, the next month moves to its own slot: even months
                    // go left, odd months go right, and each pair drops one height. In the
                    // example, dayNo is 33 after the increment, so 33 % 7 = 5 starts the next
                    // month on Friday in row 0, right after Thursday the 31st.
                    if (monthNo < dates.size() - 1 && i == lastDay) {
                        monthNo++;
                        leftX = (monthNo % 2 == 0) ? leftChartPosX : rightChartPosX;
                        posY = originY + (monthNo / 2) * height;
                        cal.setTime(dates.get(monthNo));
                        lastDay += cal.getActualMaximum(Calendar.DATE);

                        dayNo = dayNo % 7;
                    }
                }

                // Headers appear only when several months are shown; dates holds exactly period
                // entries, so arr.get(i) stays in range.
                if (period > 1) {
                    String thisMonth = monthFormat.format(new Date());
                    List<String> arr = new ArrayList<>();
                    for (Date date : dates)
                        arr.add(monthFormat.format(date));

                    for (int i = 0; i < period; i++) {
                        String text = arr.get(i);
                        boolean isThisMonth = text.equals(thisMonth);
                        paint.setColor(isThisMonth ? onColor : Color.GRAY);
                        paint.setStyle(Paint.Style.FILL);

                        float textSize = Utility.dpToPx(context, 13.6f);
                        paint.setTextSize(textSize);
                        paint.setTextAlign(Paint.Align.CENTER);
                        leftX = (i % 2 == 0) ? leftChartPosX + width / 2 : rightChartPosX + width / 2;
                        posY = originY + (i / 2) * height;
                        // The label sits 20 dp and the underline 10 dp above the month's first
                        // row; the underline spans its chart column's width.
                        canvas.drawText(text, leftX, posY - Utility.dpToPx(context, 20), paint);

                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Utility.dpToPx(context, 2));
                        paint.setColor(isThisMonth ? onColor : Color.LTGRAY);
                        canvas.drawLine(sideMargin + (width + sideMargin) * (i % 2),
                                posY - Utility.dpToPx(context, 10),
                                sideMargin + (width + sideMargin) * (i % 2) + width,
                                posY - Utility.dpToPx(context, 10), paint);
                    }
                }

                Log.d("------------------", "---------------draw time:" + ((float) (System.currentTimeMillis() - startTime)) / 1000);

            } else {
                // In strip mode the area is split into one equal slot per entry.
                float width = areaWidth / datas.size();
                // Under 60 entries each slot gets a circle whose diameter is the slot width:
                // filled for a value, gray outline for null.
                if (datas.size() < 60) {
                    float radius = width / 2;
                    for (int i = 0; i < datas.size(); i++) {
                        float x = sideMargin + radius + width * i;
                        float y = getHeight() / 2f;

                        if (datas.get(i).value != null) {
                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            paint.setColor(datas.get(i).value.intValue() > 0 ? this.dotColor : this.dotOffColor);

                        } else {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.GRAY);
                        }

                        canvas.drawCircle(x, y, radius, paint);
                    }

                } else {
                    // From 60 entries on, only positive values are drawn, as strokes one slot wide
                    // across the middle fifth of the height, so neighboring days merge into bars.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(width);
                    paint.setColor(this.dotColor);

                    float bottom = getHeight() * 0.4f;
                    float top = getHeight() * 0.6f;

                    for (int i = 0; i < datas.size(); i++) {
                        if (datas.get(i).value != null && datas.get(i).value.intValue() > 0) {
                            float x = sideMargin + width / 2 + width * i;
                            canvas.drawLine(x, bottom, x, top, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds period dates, oldest first, by passing offsets -(period - 1) through 0 to
     * Utility.moveMonth from the last entry's date; onDraw reads index 0 as the first chart.
     */
    private List<Date> dateList() {
        RC_Data data = datas.get(datas.size() - 1);
        List<Date> dates = new ArrayList<>();

        for (int i = period - 1; i >= 0; i--)
            dates.add(Utility.moveMonth(data.date, -i));
        return dates;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Before setData, rect is null and the default measurement stays. The calendar height is
        // one slot per row of months plus 45 dp, with 20 dp more for twelve months.
        if (rect != null) {
            if (forGV) {
                setMeasuredDimension(rect.width(), rect.height());
            } else {
                int add = (period == PERIIOD_12) ? 20 : 0;
                setMeasuredDimension(
                        rect.width(),
                        (int) (height * blocks) + Utility.dpToPx(context, 45 + add));
            }
        }
    }

    /**
     * Renders the view off screen at the size onMeasure derives from setData. The calendar is
     * painted on white, so RGB_565 has no alpha; the strip keeps its transparent background in
     * ARGB_4444.
     */
    public Bitmap createBitmap() {
        measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Bitmap b;
        if (forGV)
            b = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        else
            b = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.RGB_565);

        Canvas c = new Canvas(b);
        // layout runs before draw so getWidth and getHeight, which the strip and loading modes
        // use, match the bitmap.
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        draw(c);
        return b;
    }
}
