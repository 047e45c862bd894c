/*
 * Draws the vertical day grid behind a chart: one column per day across a span ending at _date,
 * with lines for weeks, five-day steps or month ends depending on _period, plus a dashed line on
 * today's column when today falls inside the span. The constructor fixes the drawing area from the
 * layout rectangle and reads colors and stroke widths once. restGrid swaps the date and period and
 * invalidates, and each onDraw recomputes everything from those fields. getDateList and
 * countOfLine derive the months and the day total, and drawGrid uses them both for the grid and
 * for the today position.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GVGrid extends View {
    /**
     * Number of day columns, recomputed by countOfLine at the start of every drawGrid.
     */
    int _countOfLine;
    Paint paint = new Paint();
    /**
     * Period 0 means a fixed 56-day span; any other value is also the number of months getDateList
     * returns.
     */
    int _period = ChartView.PERIIOD_01;
    Context context;
    Date _date;
    private HashMap<String, Object> dic;
    float _sideMargin;
    float _graphWidth;
    float _graphHeight;

    int _todayLineColor;
    int _gridColor;
    int lineStd;
    int lineThin;

    /**
     * Sizes are read from layoutRect only here, so the view must be built with its final layout
     * rectangle.
     */
    public GVGrid(Context context, Date d, int period, RectF layoutRect) {
        super(context);
        this.context = context;
        _date = d;
        _period = period;

        dic = ((MyApplication) context.getApplicationContext()).getDic();
        _sideMargin = Utility.dpToPx(context, 15);
        _graphWidth = layoutRect.width() - (_sideMargin * 2);
        _graphHeight = layoutRect.height();

        _todayLineColor = (int) dic.get("baseColor");
        _gridColor = Color.LTGRAY;
        lineStd = Utility.dpToPx(context, 1);
        lineThin = Utility.dpToPx(context, 0.5f);

        setBackgroundColor(Color.WHITE);
        setDrawingCacheEnabled(true);
    }

    /**
     * Only stores the new date and period; the grid is rebuilt on the onDraw that invalidate
     * requests.
     */
    public void restGrid(Date d, int period) {
        _date = d;
        _period = period;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        drawGrid(canvas);
        super.onDraw(canvas);
    }

    /**
     * paint is shared across draws, so the reset below clears the dashed effect and color left by
     * the previous today line.
     */
    public void drawGrid(Canvas canvas) {
        //--base line
        paint.reset();
        paint.setAntiAlias(true);

        _countOfLine = countOfLine();
        // Lines sit at column centres: with _graphWidth 560 and 56 columns, lineH is 10 and
        // centering 5, so column i is at _sideMargin + 5 + 10i.
        float centering = _graphWidth / _countOfLine / 2;
        float lineH = _graphWidth / _countOfLine;
        float marginX = _sideMargin + centering;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(_gridColor);

        if (_period == 0) {
            // The 56 days end on _date, so the first is 55 days earlier.
            Date firstDay = Utility.moveDay(_date, -(_countOfLine - 1));
            Calendar calend = Calendar.getInstance();
            calend.setTime(firstDay);

            int dow = calend.get(Calendar.DAY_OF_WEEK);
            for (int i = 0; i < _countOfLine; i++) {
                // dow keeps growing past 7 and the modulo folds it back; Calendar.SUNDAY is 1, so
                // 1, 8 and 15 all match. Starting on a Wednesday (4), Sundays fall at i = 4, 11,
                // 18.
                if (dow % Calendar.DAY_OF_WEEK == Calendar.SUNDAY) {
                    paint.setStrokeWidth(lineStd);
                    canvas.drawLine(marginX + (i * lineH), 0, marginX + (i * lineH), _graphHeight, paint);
                }
                dow++;
            }
        } else if (_period == ChartView.PERIIOD_01) {
            for (int i = 0; i < _countOfLine; i++) {
                // i is zero-based, so the standard lines land on days 5, 10, 15 and so on.
                if (i % 5 == 4) {
                    paint.setStrokeWidth(lineStd);
                } else {
                    paint.setStrokeWidth(lineThin);
                }
                canvas.drawLine(marginX + (i * lineH), 0, marginX + (i * lineH), _graphHeight, paint);
            }
        } else if (_period == ChartView.PERIIOD_03) {
            List<Date> dateList = getDateList();

            // j is the day within the current month for column i, starting at 1.
            int j = 1;
            int monthIndex = 0;
            int nDaysCount = Utility.getDays(dateList.get(monthIndex));
            for (int i = 0; i < _countOfLine; i++) {
                // A month's last day gets a standard line, except on the final column at the
                // span's right edge; j then restarts so the next column is day 1, and monthIndex
                // advances but is held at the last entry.
                if (j == nDaysCount && i < _countOfLine - 1) {
                    paint.setStrokeWidth(lineStd);
                    canvas.drawLine(marginX + (i * lineH), 0, marginX + (i * lineH), _graphHeight, paint);
                    j = 0;
                    monthIndex = monthIndex < dateList.size() - 1 ? monthIndex + 1 : monthIndex;
                    nDaysCount = Utility.getDays(dateList.get(monthIndex));
                } else if (j % 5 == 0) {
                    paint.setStrokeWidth(lineThin);
                    canvas.drawLine(marginX + (i * lineH), 0, marginX + (i * lineH), _graphHeight, paint);
                }
                j++;
            }
        } else if (_period == ChartView.PERIIOD_12) {
            List<Date> dateList = getDateList();

            int j = 1;
            int monthIndex = 0;
            int nDaysCount = Utility.getDays(dateList.get(monthIndex));
            for (int i = 0; i < _countOfLine; i++) {
                // Same month-end walk as above, without five-day lines.
                if (j == nDaysCount && i < _countOfLine - 1) {
                    paint.setStrokeWidth(lineStd);
                    canvas.drawLine(marginX + (i * lineH), 0, marginX + (i * lineH), _graphHeight, paint);
                    j = 0;
                    monthIndex = monthIndex < dateList.size() - 1 ? monthIndex + 1 : monthIndex;
                    nDaysCount = Utility.getDays(dateList.get(monthIndex));
                }
                j++;
            }
        }

        //--today line--
        boolean existsToday = false;
        int todayPos = 0;

        if (_period == 0) {
            existsToday = true;
            todayPos = _countOfLine - 1;
        } else if (_period != ChartView.PERIIOD_01) {
            List<Date> dateList = getDateList();

            // Adds the lengths of earlier months until the current one is found, then today's day
            // minus one: with months of 31 and 28 days before it and today the 10th, todayPos is
            // 31 + 28 + 9 = 68. If no month matches, the last check leaves existsToday false.
            for (int i = 0; i < dateList.size(); i++) {
                existsToday = Utility.isThisMonth(dateList.get(i));
                if (existsToday) {
                    todayPos += Calendar.getInstance().get(Calendar.DATE) - 1;
                    break;
                } else {
                    todayPos += Utility.getDays(dateList.get(i));
                }
            }
        } else {
            //_period == 1
            existsToday = Utility.isThisMonth(_date);
            todayPos = existsToday ? Calendar.getInstance().get(Calendar.DATE) - 1 : todayPos;
        }


        if (existsToday) {
            paint.setColor(_todayLineColor);
            paint.setStrokeWidth(lineStd);
            int p = Utility.dpToPx(context, 4);
            paint.setPathEffect(new DashPathEffect(new float[]{p, p}, 0));

            Path path = new Path();
            path.moveTo((todayPos * lineH) + marginX, 0);
            path.lineTo((todayPos * lineH) + marginX, _graphHeight);
            canvas.drawPath(path, paint);
        }
    }

    private ArrayList<Date> getDateList() {
        ArrayList<Date> dateList = new ArrayList<>();
        // Entries run oldest first and end with _date's month; for _period 3 that is two months
        // back, one month back, then _date's month. Period 0 gives an empty list.
        for (int i = _period - 1; i >= 0; i--) {
            dateList.add(Utility.moveMonth(_date, -i));
        }
        return dateList;
    }

    private int countOfLine() {
        int count;
        if (_period == 0) {
            count = 8 * 7;

        } else {
            ArrayList<Date> dateList = getDateList();
            count = 0;
            for (Date date : dateList) {
                // e.g. months of 31, 30 and 31 days give 92 columns.
                count += Utility.getDays(date);
            }
        }
        return count;
    }
}
