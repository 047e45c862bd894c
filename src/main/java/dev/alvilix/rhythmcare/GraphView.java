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
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Draws one item's graph from the points DataForDraw computes, one column per dataList entry. On
 * the detail screen a tap on a column selects it and asks the owner to show the info box; while
 * the box shows, touching another column moves the selection. In Graph Viewer rows (forGV) the
 * view is transparent, takes its size from rect and leaves every touch to the list.
 */
public class GraphView extends View {

    interface GraphViewCallBack {
        void didTapGraph(int position);

        void posIsChanged(int position);
    }

    /**
     * Must be set before setData, because the map graph types read its childDic.
     */
    public Record rec;
    /**
     * Null until the first setData. Owners that change its data run calcPositions and then
     * invalidate; the positions are read at draw time.
     */
    public DataForDraw dfd;
    /**
     * Set here when a tap reports didTapGraph. The owner clears it when the box is gone.
     */
    public boolean showingGraphInfoBox;

    Context context;
    GraphViewCallBack callBack;
    Rect rect;
    boolean forGV;
    int selectedPos;
    Paint paint = new Paint();
    Bitmap loading;
    int baseColor, minusColor, gridColor;

    public GraphView(Context context) {
        super(context);
        commonInit(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    private void commonInit(Context context) {
        this.context = context;

        loading = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
        HashMap<String, Object> dic = ((MyApplication) context.getApplicationContext()).getDic();
        baseColor = (Integer) dic.get("baseColor");
        minusColor = (Integer) dic.get("minusColor");
        gridColor = Color.LTGRAY;
    }

    public void setCallBack(GraphViewCallBack cb) {
        callBack = cb;
    }

    /**
     * A null dataList draws the loading image until the data is set again. period is not needed
     * for drawing, since the columns come from dataList itself.
     */
    public void setData(Rect rect, List<RC_Data> dataList, int period, int graphType, boolean forGV) {
        this.rect = rect;
        this.forGV = forGV;

        dfd = new DataForDraw(context, rec, dataList, graphType, rect, forGV);

        requestLayout();
        invalidate();
    }

    /**
     * The scale is worked out again for the new type. The selected column stays.
     */
    public void changeGraphType(int graphType) {
        dfd = new DataForDraw(context, rec, dfd.dataList, graphType, rect, forGV);
        invalidate();
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Steps the selection by move columns, stopping at the first and the last one.
     */
    public int moveSelectedPos(int move) {
        selectedPos = Math.max(0, Math.min(dfd.dataList.size() - 1, selectedPos + move));
        invalidate();
        return selectedPos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (forGV && rect != null) {
            setMeasuredDimension(rect.width(), rect.height());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (forGV || dfd == null || dfd.dataList == null) {
            return false;
        }

        // x to column, e.g. 15 px margin and 10 px cells put x 40 in column 2.
        int pos = (int) ((event.getX() - dfd.sideMargin) / dfd.cellWidth);
        pos = Math.max(0, Math.min(dfd.dataList.size() - 1, pos));
        int action = event.getAction();

        if (!showingGraphInfoBox) {
            // A drag taken over by the pager ends in ACTION_CANCEL, so only a real tap opens the
            // box.
            if (action == MotionEvent.ACTION_UP) {
                selectedPos = pos;
                showingGraphInfoBox = true;
                invalidate();
                if (callBack != null) {
                    callBack.didTapGraph(pos);
                }
            }
        } else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && pos != selectedPos) {
            selectedPos = pos;
            invalidate();
            if (callBack != null) {
                callBack.posIsChanged(pos);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dfd == null || dfd.dataList == null) {
            float left = getWidth() / 2f - loading.getWidth() / 2f;
            float top = getHeight() / 2f - loading.getHeight() / 2f;
            canvas.drawBitmap(loading, left, top, paint);
            return;
        }

        paint.reset();
        paint.setAntiAlias(true);
        if (!forGV) canvas.drawColor(Color.WHITE);

        float left = dfd.sideMargin;
        float right = dfd.sideMargin + dfd.graphWidth;
        float top = dfd.topMargin;
        float bottom = dfd.graphBottom;

        // The frame: a box on the detail screen, only the base line over the Graph Viewer grid.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utility.dpToPx(context, 1));
        paint.setColor(gridColor);
        if (forGV) {
            canvas.drawLine(left, bottom, right, bottom, paint);
        } else {
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Without a usable value the scale fields are meaningless, so only the frame is drawn.
        if (dfd.count == 0) return;

        if (showingGraphInfoBox && !forGV) {
            float x = dfd.startX + dfd.cellWidth * selectedPos;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(48, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
            canvas.drawRect(x - dfd.cellWidth / 2, top, x + dfd.cellWidth / 2, bottom, paint);
        }

        float dot = Math.max(Utility.dpToPx(context, 1), Math.min(Utility.dpToPx(context, 3), dfd.cellWidth / 3));
        float barWidth = Math.max(1, dfd.cellWidth * 0.6f);
        int type = dfd.graphType;

        if (type == ItemInfo.GRAPHTYPE_LINE_SINGLE || type == ItemInfo.GRAPHTYPE_LINE_DUAL) {
            drawLine(canvas, dfd.valuePoints, baseColor, dot);
            if (type == ItemInfo.GRAPHTYPE_LINE_DUAL) {
                // The second line takes the minus color so the two stay apart.
                drawLine(canvas, dfd.subValuePoints, minusColor, dot);
            }
        } else if (type == ItemInfo.GRAPHTYPE_BAR_DIFF) {
            // Bars stand on the zero line, clamped into the plot: the bottom when all values are
            // positive, the top when all are negative. Time bars always stand on the bottom.
            float base = dfd.isTimeGraph() ? bottom : Math.max(top, Math.min(bottom, dfd.posZero));
            paint.setStyle(Paint.Style.FILL);
            for (PointF p : dfd.valuePoints) {
                if (p == null) continue;
                paint.setColor(p.y > base ? minusColor : baseColor);
                canvas.drawRect(p.x - barWidth / 2, Math.min(p.y, base), p.x + barWidth / 2, Math.max(p.y, base), paint);
            }
        } else if (type == ItemInfo.GRAPHTYPE_BAR_RANGE) {
            for (int i = 0; i < dfd.valuePoints.size(); i++) {
                drawBar(canvas, dfd.valuePoints.get(i), i < dfd.subValuePoints.size() ? dfd.subValuePoints.get(i) : null, barWidth, dot);
            }
        } else if (type == ItemInfo.GRAPHTYPE_MAP_POINT || type == ItemInfo.GRAPHTYPE_MAP_BAR) {
            for (List<List<PointF>> maps : dfd.mapList) {
                if (maps == null) continue;
                for (List<PointF> pair : maps) {
                    drawBar(canvas, pair.get(0), pair.size() > 1 ? pair.get(1) : null, barWidth, dot);
                }
            }
        }

        // The scale goes over the data, so its labels stay readable.
        drawScale(canvas, left, right);
    }

    /**
     * Horizontal lines at every step of the scale, thinned out so the labels do not overlap, plus
     * the zero line and, for time graphs, the 24 h and 48 h lines.
     */
    private void drawScale(Canvas canvas, float left, float right) {
        float textSize = Utility.dpToPx(context, forGV ? 8 : 10);
        float stepHeight = (float) (dfd.baseValue * dfd.ratio);
        int every = Math.max(1, (int) Math.ceil(textSize * 1.5f / stepHeight));
        int steps = (int) Math.round((dfd.topValue - dfd.bottomValue) / dfd.baseValue);
        // Clock times of the shifted time-zone scale are shown as the time of day.
        boolean clock = dfd.isTimeGraph() && dfd.needsSubValue() && dfd.graphType != ItemInfo.GRAPHTYPE_BAR_DIFF;
        // e.g. a step of 0.01 gives two decimals.
        int decimals = dfd.baseValue < 1 ? (int) Math.round(-Math.log10(dfd.baseValue)) : 0;

        paint.setTextSize(textSize);
        paint.setStrokeWidth(Utility.dpToPx(context, 0.5f));
        for (int k = 0; k <= steps; k += every) {
            double v = dfd.bottomValue + k * dfd.baseValue;
            float y = (float) (dfd.graphBottom - k * stepHeight);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(gridColor);
            canvas.drawLine(left, y, right, y, paint);

            String label;
            if (dfd.isTimeGraph()) {
                label = Utility.getTimeText((int) (clock ? v % RC_Data.ONEDAY_SECONDS : v), dfd.item.needsSec());
            } else {
                label = String.format(Locale.JAPAN, "%." + decimals + "f", v);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            // A label that would stick out above the view is left out.
            float textY = y - Utility.dpToPx(context, 2);
            if (textY >= textSize) {
                canvas.drawText(label, left + Utility.dpToPx(context, 2), textY, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utility.dpToPx(context, 1));
        paint.setColor(Color.GRAY);
        if (dfd.isTimeGraph()) {
            drawMark(canvas, dfd.pos24h, left, right);
            drawMark(canvas, dfd.pos48h, left, right);
        } else {
            drawMark(canvas, dfd.posZero, left, right);
        }
    }

    private void drawMark(Canvas canvas, float y, float left, float right) {
        if (y > dfd.topMargin && y < dfd.graphBottom) {
            canvas.drawLine(left, y, right, y, paint);
        }
    }

    /**
     * The polyline breaks at null points, and every point gets a dot so single days show too.
     */
    private void drawLine(Canvas canvas, List<PointF> points, int color, float dot) {
        paint.setColor(color);
        paint.setStrokeWidth(Utility.dpToPx(context, 1.5f));
        PointF prev = null;
        for (PointF p : points) {
            if (p != null) {
                paint.setStyle(Paint.Style.STROKE);
                if (prev != null) {
                    canvas.drawLine(prev.x, prev.y, p.x, p.y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, dot, paint);
            }
            prev = p;
        }
    }

    /**
     * A bar from p1 to p2, or a dot where only one of them exists.
     */
    private void drawBar(Canvas canvas, PointF p1, PointF p2, float barWidth, float dot) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(baseColor);
        if (p1 != null && p2 != null) {
            canvas.drawRect(p1.x - barWidth / 2, Math.min(p1.y, p2.y), p1.x + barWidth / 2, Math.max(p1.y, p2.y) + 1, paint);
        } else if (p1 != null || p2 != null) {
            PointF p = p1 != null ? p1 : p2;
            canvas.drawCircle(p.x, p.y, dot, paint);
        }
    }
}
