/*
 * Turns one item's records into pixel positions for a graph drawn inside a given Rect. The
 * constructor sets the margins, which are smaller for the graph-viewer case, and then runs
 * calcPositions if there is data. calcPositions picks one of three min/max scans by graph kind,
 * and that scan also sets zone. From the range it derives a rounded axis step, snapped bottom and
 * top bounds and a pixels-per-unit ratio, then fills valuePoints and subValuePoints, or mapList
 * for map graphs. All results are left in fields for drawing code to read, and calling
 * calcPositions again overwrites them.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataForDraw {

    public static final int ZONE_PLUS = 0;
    public static final int ZONE_MINUS = 1;
    public static final int ZONE_STRIDING = 2;
    /**
     * zone says whether the data lies above zero, below it or on both sides, and it decides how
     * the axis is padded. It stays ZONE_PLUS until a min/max scan sets it.
     */
    int zone;
    public float posZero;
    public float pos24h;
    public float pos48h;
    Record rec;
    List<RC_Data> dataList;
    int dataType;
    Bundle dataInfo;
    boolean isInteger;
    Rect rect;
    Context context;
    float sideMargin;
    float topMargin;
    float bottomMargin;
    float graphWidth;
    float graphHeight;
    float graphBottom;
    /**
     * diff is max minus min, so it is zero or more. The time graph code treats these values as
     * seconds.
     */
    double min, max, diff;
    double bottomValue;
    double topValue;
    double baseValue;
    double ratio;
    int count;
    ItemInfo item;
    ArrayList<PointF> subValuePoints;
    ArrayList<PointF> valuePoints;
    /**
     * Holds one entry per dataList day: null when the day has no child records, or else one [value
     * point, sub value point] list per child.
     */
    ArrayList<List<List<PointF>>> mapList;
    float startX, cellWidth;
    int graphType;
    boolean forGV = false;

    public DataForDraw(Context c, Record rec, List<RC_Data> dataList, int graphType, Rect rect, boolean forGV) {
        this.zone = ZONE_PLUS;
        this.context = c;
        this.rec = rec;
        this.dataList = dataList;
        this.rect = rect;
        this.graphType = graphType;

        this.forGV = forGV;

        this.setSizes();

        if (dataList != null) {
            calcPositions();
        }
    }

    public void setSizes() {
        sideMargin = Utility.dpToPx(context, 15);
        topMargin = forGV ? Utility.dpToPx(context, 5) : Utility.dpToPx(context, 20);
        bottomMargin = forGV ? Utility.dpToPx(context, 25) : Utility.dpToPx(context, 95);

        // graphBottom is a y offset from the rect's own top edge, because rect.top is never added.
        graphWidth = rect.width() - sideMargin * 2;
        graphHeight = rect.height() - topMargin - bottomMargin;
        graphBottom = topMargin + graphHeight;
    }

    /**
     * Time graphs use the 24-hour line as their baseline instead of the zero line.
     */
    public float getPosZero() {
        return isTimeGraph() ? pos24h : posZero;
    }

    private boolean needsCalcDiff() {
        return needsSubValue() && this.graphType == ItemInfo.GRAPHTYPE_BAR_DIFF;
    }

    public void calcPositions() {
        // dataList must not be empty, and the first record's item decides the integer flag, data
        // type and scaling for the whole graph.
        item = this.dataList.get(0).item;
        this.isInteger = item.isInteger();
        dataType = item.dataType;

        if (needsCalcDiff()) {
            calcMinMaxForDualValueType();
        } else if (graphIsMapType()) {
            calcMinMaxForMapType();
        } else {
            calcMinMax();
        }

        // Each record gets an equal cell, with its point at the cell centre. For example,
        // graphWidth 700 and 7 records give cellWidth 100, and the first x is sideMargin + 50.
        startX = sideMargin + (graphWidth / dataList.size()) / 2;
        cellWidth = graphWidth / dataList.size();

        if (isTimeGraph()) {
            // The range is in seconds: 3600 or more gives a one-hour step, more than 600 gives a
            // 30-minute step, and anything smaller gives a 60-second step.
            if (diff >= 60. * 60) {
                baseValue = 60. * 60;
            } else if (diff > 10. * 60) {
                baseValue = 30. * 60;
            } else if (diff > 60) {
                baseValue = 60;
            } else {
                baseValue = 60;
            }
        } else {
            // The locale fixes "." as the decimal mark, so the index of the dot equals the count
            // of integer digits. For example, diff 45 becomes "45.00", the dot is at index 2, and
            // an integer item gets step 10. A non-integer item with diff 0.05 becomes "0.05", the
            // dot is at index 1, and the step is 10^-2 = 0.01.
            String diffText = String.format(Locale.JAPAN, "%04.2f", diff);
            int comma = diffText.indexOf(".");
            if (isInteger) {
                baseValue = Math.pow(10, comma - 1);
            } else {
                if (diff < 0.1001) {
                    baseValue = Math.pow(10, comma - 3);
                } else if (diff < 1.001) {
                    baseValue = Math.pow(10, comma - 2);
                } else {
                    baseValue = Math.pow(10, comma - 1);
                }
            }
        }

        // The bounds snap outward to multiples of the step. For example, min 23 and max 67 with
        // step 10 give 20 to 70.
        bottomValue = Math.floor(min / baseValue) * baseValue;
        topValue = Math.ceil(max / baseValue) * baseValue;

        // When every value is the same multiple, the range is zero, so one step is added on top
        // unless the top is not below the item's maximum.
        if ((topValue - bottomValue) == 0 && topValue < item.getMAx()) {
            topValue += baseValue;
        }

        // For diff bars and single lines, the axis is padded one step away from zero, but only if
        // that does not cross zero. For example, a positive graph with bottom 20 and step 10
        // starts at 10, and a negative graph with top -20 ends at -10.
        if ((this.graphType == ItemInfo.GRAPHTYPE_BAR_DIFF || this.graphType == ItemInfo.GRAPHTYPE_LINE_SINGLE)) {
            if (zone == ZONE_PLUS) {
                if (bottomValue >= baseValue) {
                    bottomValue -= baseValue;
                }
            } else if (zone == ZONE_MINUS) {
                Log.d("", "_______________ topValue:" + topValue + " baseValue:" + baseValue);
                if (topValue <= -baseValue) {
                    topValue += baseValue;
                }
            } else if (zone == ZONE_STRIDING) {
                if (isTimeGraph() && bottomValue >= baseValue) {
                    bottomValue -= baseValue;
                }
            }
        }

        // data type 14 uses a fixed 0..5 scale
        if (item.dataType == ItemInfo.DT_FIVE_STARS) {
            // Five-star items ignore the computed bounds and the padding, and use whole steps from
            // 0 to 5.
            baseValue = 1;
            bottomValue = 0;
            topValue = 5;
        }

        // y grows downward, so a value v sits at graphBottom - (v - bottomValue) * ratio. For
        // example, a height of 400 for 20 to 70 gives ratio 8. posZero is where 0 would land, here
        // 160 pixels below graphBottom.
        ratio = graphHeight / (topValue - bottomValue);
        posZero = (float) (graphBottom + (bottomValue * ratio));

        if (isTimeGraph()) {
            // These are the y positions of the 24-hour and 48-hour marks, taken as 86400 and
            // 172800 seconds on the same scale.
            pos24h = (float) (graphBottom - ((24.0 * 60 * 60 - bottomValue) * ratio));
            pos48h = (float) (graphBottom - ((48.0 * 60 * 60 - bottomValue) * ratio));
        }

        valuePoints = new ArrayList<>();
        subValuePoints = new ArrayList<>();

        // Diff bars plot one point per record at sub value minus value, and null when either is
        // missing, so indexes stay aligned with dataList. subValuePoints stays empty in this mode.
        if (needsCalcDiff()) {
            for (int i = 0; i < dataList.size(); i++) {
                RC_Data d = dataList.get(i);
                if (d.value == null || d.subValue == null) {
                    valuePoints.add(null);
                } else {
                    Number sv = getSubValue(d);
                    Number v = getValue(d);
                    double diffVal = sv.doubleValue() - v.doubleValue();
                    PointF p = new PointF(startX + (cellWidth * i), (float) (graphBottom - ((diffVal - bottomValue) * ratio)));
                    valuePoints.add(p);
                }
            }

        } else {

            if (graphIsMapType()) {
                mapList = new ArrayList<>();

                for (int i = 0; i < dataList.size(); i++) {
                    RC_Data data = dataList.get(i);
                    // Child records are grouped by date string in rec.childDic, and every child of
                    // a day is drawn in that day's column.
                    List<RC_Data> arr = rec.childDic.get(Utility.getDateStr(data.date));

                    if (arr != null) {
                        List<List<PointF>> maps = new ArrayList<>();

                        for (RC_Data d : arr) {
                            List<PointF> pair = new ArrayList<>();
                            Number val = getValue(d);
                            if (val != null) {
                                PointF p = new PointF(startX + (cellWidth * i), (float) (graphBottom - ((val.doubleValue() - bottomValue) * ratio)));
                                pair.add(p);

                            } else {
                                pair.add(null);
                            }

                            // The sub value point is added only when needsSubValue is true, so
                            // each pair holds one element or two.
                            if (needsSubValue()) {
                                Number subVal = getSubValue(d);
                                if (subVal != null) {
                                    PointF p2 = new PointF(startX + (cellWidth * i), (float) (graphBottom - ((subVal.doubleValue() - bottomValue) * ratio)));
                                    pair.add(p2);
                                } else {
                                    pair.add(null);
                                }
                            }
                            maps.add(pair);
                        }
                        mapList.add(maps);
                    } else {
                        mapList.add(null);
                    }
                }

            } else {
                // Each record adds exactly one entry to valuePoints, and one to subValuePoints
                // when sub values are needed. Nulls keep both lists index-aligned with dataList.
                for (int i = 0; i < dataList.size(); i++) {
                    RC_Data d = dataList.get(i);

                    if (d.value == null) {
                        valuePoints.add(null);
                    } else {
                        Number val = getValue(d);
                        if (val == null) {
                            valuePoints.add(null);
                        } else {
                            PointF p = new PointF(startX + (cellWidth * i), (float) (graphBottom - ((val.doubleValue() - bottomValue) * ratio)));
                            valuePoints.add(p);
                        }
                    }

                    if (needsSubValue()) {
                        if (d.subValue == null) {
                            subValuePoints.add(null);
                        } else {
                            Number subVal = getSubValue(d);
                            if (subVal == null) {
                                subValuePoints.add(null);
                            } else {
                                PointF p2 = new PointF(startX + (cellWidth * i), (float) (graphBottom - ((subVal.doubleValue() - bottomValue) * ratio)));
                                subValuePoints.add(p2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans values, and sub values when needed, for the overall range. count is the number of
     * records with at least one usable number.
     */
    public void calcMinMax() {
        this.min = Double.MAX_VALUE;
        this.max = -Double.MAX_VALUE;
        int cnt = 0;

        for (RC_Data data : dataList) {
            boolean ok = false;

            if (data.value != null) {
                Number val = getValue(data);
                if (val != null) {
                    ok = true;
                    if (this.max < val.doubleValue()) {
                        this.max = val.doubleValue();
                    }
                    if (this.min > val.doubleValue()) {
                        this.min = val.doubleValue();
                    }
                }
            }

            if (needsSubValue() && data.subValue != null) {
                Number val = getSubValue(data);
                if (val != null) {
                    ok = true;
                    if (this.max < val.doubleValue()) {
                        this.max = val.doubleValue();
                    }
                    if (this.min > val.doubleValue()) {
                        this.min = val.doubleValue();
                    }
                }
            }

            if (ok) {
                cnt++;
            }
        }

        // If no number was seen, min is still the sentinel, so the range becomes 0 to 0 instead of
        // an inverted span.
        if (this.min == Double.MAX_VALUE) {
            this.min = 0;
            this.max = 0;
        }
        this.diff = max - min;
        this.count = cnt;

        if (cnt != 0) {
            // With no usable data, zone is left unchanged from its earlier value.
            if (isTimeGraph()) {
                // values at 48h or beyond are clamped to 47h
                if (min >= 48 * 3600) {
                    min = 47 * 3600;
                    // diff is recomputed so the axis step reflects the raised min.
                    this.diff = max - min;
                }

                // Items with a sub value are marked striding when they reach below the 24-hour
                // line or above the 48-hour line.
                if (item.hasSubValue()) {
                    if (min < 24 * 3600 || max > 48 * 3600) {
                        this.zone = ZONE_STRIDING;
                    } else {
                        this.zone = ZONE_PLUS;
                    }
                } else {
                    this.zone = ZONE_PLUS;
                }

            } else {
                // Marked striding only when the values fall strictly on both sides of zero, and a
                // zero min counts as plus.
                if (min < 0 && max > 0) {
                    this.zone = ZONE_STRIDING;
                } else if (min >= 0) {
                    this.zone = ZONE_PLUS;
                } else {
                    this.zone = ZONE_MINUS;
                }
            }
        }
    }

    /**
     * The range is taken over sub value minus value, counting only records where both numbers
     * exist. Time graphs are always treated as plus here.
     */
    public void calcMinMaxForDualValueType() {
        this.min = Double.MAX_VALUE;
        this.max = -Double.MAX_VALUE;
        int cnt = 0;

        for (RC_Data data : dataList) {
            Number v = getValue(data);
            Number sv = getSubValue(data);

            if (v != null && sv != null) {
                double d = sv.doubleValue() - v.doubleValue();

                if (this.max < d) {
                    this.max = d;
                }

                if (this.min > d) {
                    this.min = d;
                }

                cnt++;
            }
        }

        if (this.min == Double.MAX_VALUE) {
            this.min = 0;
            this.max = 0;
        }
        this.diff = max - min;
        this.count = cnt;

        if (isTimeGraph()) {
            this.zone = ZONE_PLUS;
        } else {
            if (min < 0 && max > 0) {
                this.zone = ZONE_STRIDING;
            } else if (min >= 0) {
                this.zone = ZONE_PLUS;
            } else {
                this.zone = ZONE_MINUS;
            }
        }
    }

    /**
     * Same range scan as calcMinMax, but over each day's child records looked up by date. count
     * tallies children, not days.
     */
    public void calcMinMaxForMapType() {
        this.min = Double.MAX_VALUE;
        this.max = -Double.MAX_VALUE;
        int cnt = 0;

        for (RC_Data data : dataList) {
            List<RC_Data> list = rec.childDic.get(Utility.getDateStr(data.date));

            if (list != null) {
                for (RC_Data ch : list) {
                    boolean ok = false;

                    if (ch.value != null) {
                        Number val = getValue(ch);
                        if (val != null) {
                            if (this.max < val.doubleValue()) {
                                this.max = val.doubleValue();
                            }
                            if (this.min > val.doubleValue()) {
                                this.min = val.doubleValue();
                            }
                            ok = true;
                        }
                    }

                    if (needsSubValue() && ch.subValue != null) {
                        Number val = getSubValue(ch);
                        if (val != null) {
                            if (this.max < val.doubleValue()) {
                                this.max = val.doubleValue();
                            }
                            if (this.min > val.doubleValue()) {
                                this.min = val.doubleValue();
                            }
                            ok = true;
                        }
                    }

                    if (ok) {
                        cnt++;
                    }
                }
            }
        }

        if (this.min == Double.MAX_VALUE) {
            this.min = 0;
            this.max = 0;
        }
        this.diff = max - min;
        this.count = cnt;

        if (isTimeGraph()) {
            // Marked striding when the range crosses either the 48-hour line or the 24-hour line.
            if (min < 48 * 3600 && max > 48 * 3600) {
                this.zone = ZONE_STRIDING;
            } else {
                if (min < 24 * 3600 && max > 24 * 3600) {
                    this.zone = ZONE_STRIDING;
                } else {
                    this.zone = ZONE_PLUS;
                }
            }
        } else {
            if (min < 0 && max > 0) {
                this.zone = ZONE_STRIDING;
            } else if (min >= 0) {
                this.zone = ZONE_PLUS;
            } else {
                this.zone = ZONE_MINUS;
            }
        }
    }

    /**
     * For items that have both multiple values and a sub value, the sub value is used only in the
     * map-bar graph. For other items it is used whenever the item has one.
     */
    public boolean needsSubValue() {
        return item.hasMultiAndSubValue() ? graphType == ItemInfo.GRAPHTYPE_MAP_BAR : item.hasSubValue();
    }

    public boolean graphIsMapType() {
        return this.graphType == ItemInfo.GRAPHTYPE_MAP_POINT || this.graphType == ItemInfo.GRAPHTYPE_MAP_BAR;
    }

    /**
     * Items that are not time items are never drawn on a time axis.
     */
    public boolean isTimeGraph() {
        // data types 21 and 22 are drawn on a time axis only in graph type 5
        return item.isTime() ? item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS ? graphType == ItemInfo.GRAPHTYPE_MAP_POINT : true : false;
    }

    /**
     * For time graphs with sub values, the start and end numbers come from makeStartValue and
     * makeEndValue instead of the raw fields. getSubValue follows the same rule.
     */
    public Number getValue(RC_Data d) {
        return isTimeGraph() && needsSubValue() ? d.makeStartValue() : d.value;
    }

    public Number getSubValue(RC_Data d) {
        return isTimeGraph() && needsSubValue() ? d.makeEndValue() : d.subValue;
    }
}
