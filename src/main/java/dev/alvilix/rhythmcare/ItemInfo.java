/*
 * Describes one tracked item: its stored fields plus rules that depend only on the integer
 * dataType, which is expected to hold one of the DT_* codes. Small predicates such as isTime,
 * needsSec, hasSubValue and hasMultiValue sort the types into groups. Other methods are built from
 * those predicates: getGraphBtnType and getDefaultGraphType use hasSubValue and
 * hasMultiAndSubValue, and getMin is derived from getMAx. Graph and period defaults come from the
 * extra string, which putExtra writes and MyScript reads back under fixed keys. Static helpers
 * give the label Bundle for a type, a default instance, the sample list for each tab, and the
 * HM/HMS partner of a time type.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ItemInfo implements Serializable {
    /**
     * Fixed stream version id. If it changes, instances serialized under the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8774160960950836616L;

    /**
     * getDefaultItem passes -1 here. No method in this class reads it.
     */
    public long id;
    /**
     * Every rule below depends on this code. A value outside the DT_* constants falls through
     * every check to its default: getCellType gives CELL_TYPE_BASE, isInteger gives true, and
     * getPair gives -1.
     */
    public int dataType;
    public String name;
    /**
     * getDefaultItem presets this for the percent type and for time types. fixedUnitName gives the
     * value for types whose unit is fixed.
     */
    public String unit;
    /**
     * fixedIconName supplies the value for the two types whose icon is fixed.
     */
    public String icon;
    /**
     * Holds day-of-week digits that isActiveDay matches against Calendar.DAY_OF_WEEK, where 1 is
     * Sunday and 7 is Saturday. Null or empty means the item is active every day.
     */
    public String activeDay;
    /**
     * Encoded key/value text. putExtra writes it, and getDefaultGraphType and getDefaultPeriod
     * read it through MyScript. When it is null or empty, both getters return their built-in
     * defaults.
     */
    public String extra;
    /**
     * getDefaultItem sets this to true. No method in this class reads it.
     */
    public boolean inUse;
    /**
     * getDefaultItem sets this to 0. No method in this class reads it.
     */
    public int pos;

    /**
     * Codes 1 to 22 are value types stored in dataType. The time types are 9 to 12 and 17 to 22.
     */
    public static final int DT_INT_SINGLE = 1;
    public static final int DT_DCM_SINGLE = 2;
    public static final int DT_INT_100 = 3;
    public static final int DT_DCM_100 = 4;
    public static final int DT_INT_DUAL = 5;
    public static final int DT_DCM_DUAL = 6;
    public static final int DT_INT_MULTI_VALUE = 7;
    public static final int DT_DCM_MULTI_VALUE = 8;
    public static final int DT_TIME_HM = 9;
    public static final int DT_TIME_HMS = 10;
    public static final int DT_TIME_ZONE_HM = 11;
    public static final int DT_TIME_MULTI_VALUE_HMS = 12;
    public static final int DT_CHECK_BOX = 13;
    public static final int DT_FIVE_STARS = 14;
    public static final int DT_COUNTER = 15;
    public static final int DT_TEXT = 16;
    public static final int DT_TIME_ZONE_HMS = 17;
    public static final int DT_TIME_MULTI_VALUE_HM = 18;
    public static final int DT_MULTI_TIME_ZONE_HM = 19;
    public static final int DT_MULTI_TIME_ZONE_HMS = 20;
    public static final int DT_TIME_STAMP_HM = 21;
    public static final int DT_TIME_STAMP_HMS = 22;

    /**
     * Codes 100 and 101 hold no values. hasData, canChangeDataType and activeDayIsSelectable
     * exclude both, yet getDefaultItem still builds items for them.
     */
    public static final int DT_GRAPH_VIEWER = 100;
    public static final int DT_SEPARATOR = 101;

    /**
     * Cell layout kinds returned by getCellType. They run from 0 to 6 with no gaps.
     */
    public static final int CELL_TYPE_BASE = 0;
    public static final int CELL_TYPE_FIVE_DOTS = 1;
    public static final int CELL_TYPE_TEXT = 2;
    public static final int CELL_TYPE_COUNTER = 3;
    public static final int CELL_TYPE_GRAPHVIEWER = 4;
    public static final int CELL_TYPE_SEPARATOR = 5;
    public static final int CELL_TYPE_OPTION_BUTTON = 6;

    /**
     * Equals the number of CELL_TYPE values, 0 through 6.
     */
    public static final int CELL_VIEWTYPE_COUNT = 7;

    /**
     * Graph kinds that getGraphBtnType offers, that getDefaultGraphType can read from extra, and
     * that getGraphTypeBtnImg maps to drawables.
     */
    public static final int GRAPHTYPE_LINE_SINGLE = 1;
    public static final int GRAPHTYPE_BAR_DIFF = 2;
    public static final int GRAPHTYPE_BAR_RANGE = 3;
    public static final int GRAPHTYPE_LINE_DUAL = 4;
    public static final int GRAPHTYPE_MAP_POINT = 5;
    public static final int GRAPHTYPE_MAP_BAR = 6;

    /***
     * Create new information of ItemInfo
     * @param id
     * @param dataType one of the ItemInfo.DT_* constants
     * @param name
     * @param unit
     * @param icon
     * @param activeDay
     */
    public ItemInfo(long id, int dataType, String name, String unit, String icon, String activeDay, String extra, boolean inUse, int pos) {
        // Stores every argument as given, with no checks. getDefaultItem calls this with id -1,
        // null texts apart from some units, inUse true and pos 0.
        this.id = id;
        this.dataType = dataType;
        this.name = name;
        this.unit = unit;
        this.icon = icon;
        this.activeDay = activeDay;
        this.extra = extra;
        this.inUse = inUse;
        this.pos = pos;
    }

    public int getCellType() {
        // Starts at CELL_TYPE_BASE, so every numeric type, every time type and any unknown code
        // gets the base cell. Only the six types in the switch get a special cell.
        int cellType = CELL_TYPE_BASE;
        switch (dataType) {
            case ItemInfo.DT_GRAPH_VIEWER:
                cellType = ItemInfo.CELL_TYPE_GRAPHVIEWER;
                break;
            case ItemInfo.DT_CHECK_BOX:
                cellType = ItemInfo.CELL_TYPE_OPTION_BUTTON;
                break;
            case ItemInfo.DT_FIVE_STARS:
                cellType = ItemInfo.CELL_TYPE_FIVE_DOTS;
                break;
            case ItemInfo.DT_COUNTER:
                cellType = ItemInfo.CELL_TYPE_COUNTER;
                break;
            case ItemInfo.DT_TEXT:
                cellType = ItemInfo.CELL_TYPE_TEXT;
                break;
            case ItemInfo.DT_SEPARATOR:
                cellType = ItemInfo.CELL_TYPE_SEPARATOR;
                break;
        }
        return cellType;
    }

    /**
     * Return whether data type is integer.
     * @return
     */
    public boolean isInteger() {
        // Defaults to true, so only the four DCM types report false. Time, counter, check box,
        // text and layout-only types all count as integer. getMAx relies on this to give them the
        // larger integer bound.
        boolean ret = true;
        if (dataType == ItemInfo.DT_DCM_SINGLE || dataType == ItemInfo.DT_DCM_MULTI_VALUE || dataType == ItemInfo.DT_DCM_100 || dataType == ItemInfo.DT_DCM_DUAL) {
            ret = false;
        }
        return ret;
    }

    /**
     * Return whether data type is time info or not.
     * @return
     */
    public boolean isTime(){
        boolean ret = false;
        // Matches all ten time codes: 9 to 12 and 17 to 22.
        if (dataType == ItemInfo.DT_TIME_HM
                || dataType == ItemInfo.DT_TIME_HMS
                || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS
                || dataType == ItemInfo.DT_TIME_ZONE_HM
                || dataType == ItemInfo.DT_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_TIME_STAMP_HM
                || dataType == ItemInfo.DT_TIME_STAMP_HMS)
        {ret = true;}

        return ret;
    }

    /**
     * True only for the five HMS variants. fixedUnitName uses it to choose the unit label with
     * seconds.
     */
    public boolean needsSec(){
        boolean ret = false;
        if (dataType == ItemInfo.DT_TIME_HMS
            || dataType == ItemInfo.DT_TIME_ZONE_HMS
            || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS
            || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS
            || dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            ret = true;
        }
        return ret;
    }
    /**
     * Upper input bound by type. Counter gets 9999 and the two 100 types get 100. Other
     * integer-like types get 10000000 and decimal types get 100000. Example: DT_DCM_DUAL (6) fails
     * the first two checks and isInteger, so it ends at 100000.
     */
    public int getMAx() {
        int max;
        if (dataType == DT_COUNTER) {
            max = 9999;
        } else {
            if (dataType == ItemInfo.DT_DCM_100 || dataType == ItemInfo.DT_INT_100) {
                max = 100;
            } else {
                if (isInteger()) {
                    max = 10000000;
                } else {
                    max = 100000;
                }
            }
        }
        return max;
    }
    /**
     * Counter and the two 100 types start at 0. Every other type takes the negated getMAx value:
     * DT_INT_SINGLE gives -10000000 and DT_DCM_SINGLE gives -100000.
     */
    public int getMin() {
        int min;
        if (dataType == DT_COUNTER || dataType == ItemInfo.DT_DCM_100 || dataType == ItemInfo.DT_INT_100) {
            min = 0;
        } else {
            min = getMAx() * -1;
        }
        return min;
    }
    public boolean canInputMinusValue() {
        boolean ret;
        // Time types are checked first. After that, counter and the two 100 types also report
        // false, and every remaining type reports true.
        if (isTime()) {
            ret = false;
        } else {
            if (dataType == DT_COUNTER || dataType == ItemInfo.DT_INT_100 || dataType == ItemInfo.DT_DCM_100) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Covers eight time types: every time type except DT_TIME_MULTI_VALUE_HM and
     * DT_TIME_MULTI_VALUE_HMS.
     */
    public boolean canAdd24h() {
        boolean ret = false;
        if (dataType == ItemInfo.DT_TIME_HM
                || dataType == ItemInfo.DT_TIME_HMS
                || dataType == ItemInfo.DT_TIME_ZONE_HM
                || dataType == ItemInfo.DT_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_TIME_STAMP_HM
                || dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            ret = true;
        }
        return ret;
    }

    /**
     * The two dual types and the four time-zone types carry a second value per entry.
     */
    public boolean hasSubValue() {
        boolean ret = false;
        if (dataType == ItemInfo.DT_INT_DUAL
                || dataType == ItemInfo.DT_DCM_DUAL
                || dataType == ItemInfo.DT_TIME_ZONE_HM
                || dataType == ItemInfo.DT_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS)
        {ret = true;}

        return ret;
    }
    /**
     * Covers the two numeric multi-value types and the six time types whose names contain MULTI or
     * STAMP.
     */
    public boolean hasMultiValue() {
        boolean ret = false;
        if (dataType == ItemInfo.DT_INT_MULTI_VALUE
                || dataType == ItemInfo.DT_DCM_MULTI_VALUE
                || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM
                || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
                || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS
                || dataType == ItemInfo.DT_TIME_STAMP_HM
                || dataType == ItemInfo.DT_TIME_STAMP_HMS)
        {ret = true;}

        return ret;
    }
    /**
     * The lists of hasMultiValue and hasSubValue overlap only in DT_MULTI_TIME_ZONE_HM and
     * DT_MULTI_TIME_ZONE_HMS, so only those two return true.
     */
    public boolean hasMultiAndSubValue() {
        return hasMultiValue() && hasSubValue();
    }
    /**
     * Only DT_TEXT reports false.
     */
    public boolean hasView() {
        return dataType != DT_TEXT;
    }
    /**
     * Graph viewer and separator entries hold no values of their own.
     */
    public boolean hasData() {
        return dataType != DT_GRAPH_VIEWER && dataType != DT_SEPARATOR;
    }
    /**
     * Maps the type to a DetailActivity view constant. Graph viewer, text and separator get none,
     * the check box gets chart, and all other types get graph.
     */
    public int viewType() {
        int type;
        if (dataType == DT_GRAPH_VIEWER || dataType == DT_TEXT || dataType == DT_SEPARATOR) {
            type = DetailActivity.DETAIL_VIEW_TYPE_NONE;
        } else {
            if (dataType == DT_CHECK_BOX) {
                type = DetailActivity.DETAIL_VIEW_TYPE_CHART;
            } else {
                type = DetailActivity.DETAIL_VIEW_TYPE_GRAPH;
            }
        }
        return type;
    }
    /**
     * Same two exclusions as hasData.
     */
    public boolean canChangeDataType() {
        return dataType != DT_GRAPH_VIEWER && dataType != ItemInfo.DT_SEPARATOR;
    }
    /**
     * True only for the graph viewer, the one type that fixedTitle also gives a fixed title.
     */
    public boolean canSetSameTitle() {
        return this.dataType == DT_GRAPH_VIEWER;
    }
    /**
     * False for text and for every type that hasMultiValue accepts.
     */
    public boolean canComment() {
        return !(this.dataType == DT_TEXT || hasMultiValue());
    }
    /**
     * True for the same two types that fixedIconName returns a name for.
     */
    public boolean iconIsFixed() {
        return this.dataType == DT_GRAPH_VIEWER || this.dataType == DT_SEPARATOR;
    }
    /**
     * Non-null only for the graph viewer; every other type returns null.
     */
    public String fixedTitle() {
        String name = null;
        if (this.dataType == DT_GRAPH_VIEWER) {
            name = "Graph Viewer";
        }
        return name;
    }
    /**
     * Returns the literal "none" for the five types with no numeric unit. Time types get a string
     * resource chosen by needsSec. All other numeric and counter types get null.
     */
    public String fixedUnitName(Context context) {
        String name = null;
        if (this.dataType == DT_CHECK_BOX || this.dataType == DT_FIVE_STARS || this.dataType == DT_TEXT || this.dataType == DT_GRAPH_VIEWER || this.dataType == ItemInfo.DT_SEPARATOR) {
            name = "none";
        } else {
            if (isTime()) {
                if (needsSec()) {
                    name = context.getResources().getString(R.string.unit_hms);
                } else {
                    name = context.getResources().getString(R.string.unit_hm);
                }
            }
        }
        return name;
    }

    /**
     * Returns a name only for the graph viewer and the separator, matching iconIsFixed; otherwise
     * it returns null.
     */
    public String fixedIconName(Context context) {
        String name = null;
        if (this.dataType == DT_GRAPH_VIEWER) {
            name = "icon_graph_viewer";
        } else {
            if (this.dataType == DT_SEPARATOR) {
                name = "separator_triangle";
            }
        }
        return name;
    }
    /**
     * Same two exclusions as iconIsFixed, with the result negated.
     */
    public boolean activeDayIsSelectable() {
        return !(this.dataType == DT_GRAPH_VIEWER || this.dataType == DT_SEPARATOR);
    }
    /**
     * Builds a Bundle with the keys name and detail from string resources. A dataType of -1 is the
     * heading marker from getSamples: it yields the time-types title with a null detail. HM and
     * HMS partners share one label pair. A code with no branch leaves both values as empty
     * strings.
     */
    public static Bundle getDTInfo(Context context, int dataType) {
        Bundle b = null;
        String name = "";
        String detail = "";
        Resources res = context.getResources();
        if (dataType == -1) {
            name = res.getString(R.string.types_of_time);
            detail = null;
        } else {
            if (dataType == DT_INT_SINGLE) {
                name = context.getResources().getString(R.string.integer);
                detail = res.getString(R.string.comment_integer);
            } else {
                if (dataType == DT_DCM_SINGLE) {
                    name = context.getResources().getString(R.string.decimal);
                    detail = res.getString(R.string.comment_decimal);
                } else {
                    if (dataType == DT_INT_DUAL) {
                        name = context.getResources().getString(R.string.integer_dual);
                        detail = res.getString(R.string.comment_integer_dual);
                    } else {
                        if (dataType == DT_DCM_DUAL) {
                            name = context.getResources().getString(R.string.decimal_dual);
                            detail = res.getString(R.string.comment_decimal_dual);
                        } else {
                            if (dataType == DT_FIVE_STARS) {
                                name = context.getResources().getString(R.string.five_stars);
                                detail = res.getString(R.string.comment_five_stars);
                            } else {
                                if (dataType == DT_CHECK_BOX) {
                                    name = context.getResources().getString(R.string.check_box);
                                    detail = res.getString(R.string.comment_check_box);
                                } else {
                                    if (dataType == DT_TEXT) {
                                        name = context.getResources().getString(R.string.text);
                                        detail = res.getString(R.string.comment_text);
                                    } else {
                                        if (dataType == DT_COUNTER) {
                                            name = context.getResources().getString(R.string.counter);
                                            detail = res.getString(R.string.comment_counter);
                                        } else {
                                            if (dataType == DT_DCM_100) {
                                                name = context.getResources().getString(R.string.decimal100);
                                                detail = res.getString(R.string.comment_decimal100);
                                            } else {
                                                if (dataType == DT_INT_100) {
                                                    name = context.getResources().getString(R.string.integer100);
                                                    detail = res.getString(R.string.comment_integer100);
                                                } else {
                                                    if (dataType == DT_INT_MULTI_VALUE) {
                                                        name = context.getResources().getString(R.string.integer_total);
                                                        detail = res.getString(R.string.comment_integer_total);
                                                    } else {
                                                        if (dataType == DT_DCM_MULTI_VALUE) {
                                                            name = context.getResources().getString(R.string.decimal_total);
                                                            detail = res.getString(R.string.comment_decimal_total);
                                                        } else {
                                                            if (dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM || dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS) {
                                                                name = context.getResources().getString(R.string.time_total);
                                                                detail = res.getString(R.string.comment_time_total);
                                                            } else {
                                                                if (dataType == ItemInfo.DT_GRAPH_VIEWER) {
                                                                    name = context.getResources().getString(R.string.graph_viewer);
                                                                    detail = res.getString(R.string.comment_graph_viewer);
                                                                } else {
                                                                    if (dataType == ItemInfo.DT_SEPARATOR) {
                                                                        name = context.getResources().getString(R.string.separator);
                                                                        detail = res.getString(R.string.comment_separator);
                                                                    } else {
                                                                        if (dataType == ItemInfo.DT_TIME_HM || dataType == ItemInfo.DT_TIME_HMS) {
                                                                            name = context.getResources().getString(R.string.time_single);
                                                                            detail = res.getString(R.string.comment_time_single);
                                                                        } else {
                                                                            if (dataType == ItemInfo.DT_TIME_ZONE_HM || dataType == ItemInfo.DT_TIME_ZONE_HMS) {
                                                                                name = context.getResources().getString(R.string.time_zone);
                                                                                detail = res.getString(R.string.comment_time_zone);
                                                                            } else {
                                                                                if (dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
                                                                                    name = context.getResources().getString(R.string.multi_time_zone);
                                                                                    detail = res.getString(R.string.comment_multi_time_zone);
                                                                                } else {
                                                                                    if (dataType == ItemInfo.DT_TIME_STAMP_HM || dataType == ItemInfo.DT_TIME_STAMP_HMS) {
                                                                                        name = context.getResources().getString(R.string.time_stamp);
                                                                                        detail = res.getString(R.string.comment_time_stamp);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Created after the whole chain, so every path, including unmatched codes, returns a
        // filled Bundle and never null.
        b = new Bundle();
        b.putString("name", name);
        b.putString("detail", detail);
        return b;
    }

    /**
     * Returns a new item for the code with id -1, null name, icon, activeDay and extra, inUse true
     * and pos 0. Only the unit differs between cases. Any code outside the 24 handled cases
     * returns null.
     */
    public static ItemInfo getDefaultItem(int dataType) {
        ItemInfo itemInfo = null;
        switch (dataType) {
            case ItemInfo.DT_INT_SINGLE: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_INT_SINGLE, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_DCM_SINGLE: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_DCM_SINGLE, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_INT_100: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_INT_100, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_DCM_100: {
                // The only non-time type preset with a unit: a full-width percent sign.
                itemInfo = new ItemInfo(-1, ItemInfo.DT_DCM_100, null, "％", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_INT_DUAL: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_INT_DUAL, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_DCM_DUAL: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_DCM_DUAL, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_INT_MULTI_VALUE: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_INT_MULTI_VALUE, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_DCM_MULTI_VALUE: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_DCM_MULTI_VALUE, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_HM: {
                // Every time type gets a fixed unit label. The five HM variants share one literal
                // and the five HMS variants share another.
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_HM, null, "時:分", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_HMS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_HMS, null, "時:分'秒", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_ZONE_HM: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_ZONE_HM, null, "時:分", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_MULTI_VALUE_HMS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_MULTI_VALUE_HMS, null, "時:分'秒", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_CHECK_BOX: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_CHECK_BOX, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_FIVE_STARS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_FIVE_STARS, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_COUNTER: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_COUNTER, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TEXT: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TEXT, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_ZONE_HMS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_ZONE_HMS, null, "時:分'秒", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_MULTI_VALUE_HM: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_MULTI_VALUE_HM, null, "時:分", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_MULTI_TIME_ZONE_HM: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_MULTI_TIME_ZONE_HM, null, "時:分", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_MULTI_TIME_ZONE_HMS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_MULTI_TIME_ZONE_HMS, null, "時:分'秒", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_STAMP_HM: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_STAMP_HM, null, "時:分", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_TIME_STAMP_HMS: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_TIME_STAMP_HMS, null, "時:分'秒", null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_GRAPH_VIEWER: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_GRAPH_VIEWER, null, null, null, null, null, true, 0);
                break;
            }
            case ItemInfo.DT_SEPARATOR: {
                itemInfo = new ItemInfo(-1, ItemInfo.DT_SEPARATOR, null, null, null, null, null, true, 0);
                break;
            }
        }
        return itemInfo;
    }

    /**
     * Get sample item list.
     * @param tab number of tab.
     * @return
     */
    public static List<Integer> getSamples(int tab) {
        List<Integer> list = new ArrayList<Integer>();
        // Returns type codes in display order. Any tab other than the two known ones gets an empty
        // list.
        if (tab == DataTypeActivity.TAB_BASIC) {
            list.add(ItemInfo.DT_INT_SINGLE);
            list.add(ItemInfo.DT_DCM_SINGLE);
            list.add(ItemInfo.DT_INT_100);
            list.add(ItemInfo.DT_DCM_100);
            list.add(ItemInfo.DT_INT_DUAL);
            list.add(ItemInfo.DT_DCM_DUAL);
            list.add(ItemInfo.DT_INT_MULTI_VALUE);
            list.add(ItemInfo.DT_DCM_MULTI_VALUE);
            list.add(ItemInfo.DT_CHECK_BOX);
            list.add(ItemInfo.DT_FIVE_STARS);
            list.add(ItemInfo.DT_COUNTER);
            list.add(ItemInfo.DT_TEXT);

            // -1 marks the heading for the time types
            list.add(-1);

            // Only the HM variants of the time types are listed; getPair gives each one its HMS
            // partner.
            list.add(ItemInfo.DT_TIME_HM);
            list.add(ItemInfo.DT_TIME_MULTI_VALUE_HM);
            list.add(ItemInfo.DT_TIME_ZONE_HM);
        } else if (tab == DataTypeActivity.TAB_EXTRA) {
            list.add(ItemInfo.DT_GRAPH_VIEWER);
            list.add(ItemInfo.DT_SEPARATOR);
        }
        return list;
    }

    /**
     * Example: with activeDay "246", a Monday has DAY_OF_WEEK 2, which the string contains, so the
     * result is true. A Sunday gives 1, which is not found, so the result is false. The day is
     * taken in the device's default time zone.
     */
    public boolean isActiveDay(Date date) {
        boolean ret = true;
        if (activeDay != null && !activeDay.equals("")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int dayInt = cal.get(Calendar.DAY_OF_WEEK);
            if (!activeDay.contains("" + dayInt)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns the graph kinds to offer, in button order. Time stamps get line, diff and map point.
     * Multi time zones get line, diff and map bar. Other sub-value types (the two dual and two
     * time-zone types) get dual line, diff and range. All remaining types get diff then line.
     */
    public ArrayList<Integer> getGraphBtnType() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (dataType == ItemInfo.DT_TIME_STAMP_HM || dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            list.add(ItemInfo.GRAPHTYPE_LINE_SINGLE);
            list.add(ItemInfo.GRAPHTYPE_BAR_DIFF);
            list.add(ItemInfo.GRAPHTYPE_MAP_POINT);
        } else if (dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
            list.add(ItemInfo.GRAPHTYPE_LINE_SINGLE);
            list.add(ItemInfo.GRAPHTYPE_BAR_DIFF);
            list.add(ItemInfo.GRAPHTYPE_MAP_BAR);
        } else {
            if (hasMultiAndSubValue()) {
                list.add(ItemInfo.GRAPHTYPE_BAR_DIFF);
                list.add(ItemInfo.GRAPHTYPE_LINE_SINGLE);
            } else if (hasSubValue()) {
                list.add(ItemInfo.GRAPHTYPE_LINE_DUAL);
                list.add(ItemInfo.GRAPHTYPE_BAR_DIFF);
                list.add(ItemInfo.GRAPHTYPE_BAR_RANGE);
            } else {
                list.add(ItemInfo.GRAPHTYPE_BAR_DIFF);
                list.add(ItemInfo.GRAPHTYPE_LINE_SINGLE);
            }
        }
        return list;
    }

    /**
     * A graph type stored in extra wins. Otherwise the sub-value-only types (the two dual and two
     * time-zone types) default to BAR_RANGE, and every other type defaults to LINE_SINGLE. The
     * same rule is repeated for an empty extra and for an extra that lacks the key.
     */
    public int getDefaultGraphType() {
        int type = GRAPHTYPE_LINE_SINGLE;
        if (extra != null && !extra.equals("")) {
            String gt = MyScript.getValueFromScript(extra, MyScript.KEY_GRAPH_TYPE);
            if (gt == null) {
                if (!hasMultiAndSubValue() && hasSubValue()) {
                    type = GRAPHTYPE_BAR_RANGE;
                }
            } else {
                // A stored value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException.
                type = Integer.parseInt(gt);
            }
        } else {
            if (!hasMultiAndSubValue() && hasSubValue()) {
                type = GRAPHTYPE_BAR_RANGE;
            }
        }
        return type;
    }
    /**
     * Same lookup pattern using the period key. Returns ChartView.PERIIOD_01 when extra is empty
     * or has no entry for that key.
     */
    public int getDefaultPeriod() {
        int period = ChartView.PERIIOD_01;
        if (extra != null && !extra.equals("")) {
            String pr = MyScript.getValueFromScript(extra, MyScript.KEY_GRAPH_PERIOD);
            if (pr != null) {
                period = Integer.parseInt(pr);
            }
        }
        return period;
    }
    /**
     * Replaces extra with what MyScript.makeScript returns for the old value, the key and the
     * value. A null extra is passed to it as is.
     */
    public void putExtra(String key, String value) {
        extra = MyScript.makeScript(extra, key, value);
    }
    /**
     * Both line kinds share one drawable. An unknown graph type returns 0, which is never a valid
     * resource id.
     */
    public int getGraphTypeBtnImg(int graphType) {
        int ret = 0;
        switch (graphType) {
            case ItemInfo.GRAPHTYPE_LINE_SINGLE:
                ret = R.drawable.graph_line;
                break;
            case ItemInfo.GRAPHTYPE_LINE_DUAL:
                ret = R.drawable.graph_line;
                break;
            case ItemInfo.GRAPHTYPE_BAR_DIFF:
                ret = R.drawable.graph_diff;
                break;
            case ItemInfo.GRAPHTYPE_BAR_RANGE:
                ret = R.drawable.graph_range;
                break;
            case ItemInfo.GRAPHTYPE_MAP_POINT:
                ret = R.drawable.graph_map_point;
                break;
            case ItemInfo.GRAPHTYPE_MAP_BAR:
                ret = R.drawable.graph_map_bar;
                break;
        }
        return ret;
    }
    /**
     * Excludes only the graph viewer, whereas canChangeDataType also excludes the separator.
     */
    public boolean isChangable() {
        return this.dataType != ItemInfo.DT_GRAPH_VIEWER;
    }

    /**
     * Swaps a time type between its HM and HMS variants. For example, DT_TIME_ZONE_HM (11) gives
     * DT_TIME_ZONE_HMS (17). Every type without a seconds variant returns -1.
     */
    public static int getPair(int dataType) {
        int pdt = -1;
        if (dataType == ItemInfo.DT_TIME_HM) {
            pdt = ItemInfo.DT_TIME_HMS;
        } else if (dataType == ItemInfo.DT_TIME_HMS) {
            pdt = ItemInfo.DT_TIME_HM;
        } else if (dataType == ItemInfo.DT_TIME_ZONE_HM) {
            pdt = ItemInfo.DT_TIME_ZONE_HMS;
        } else if (dataType == ItemInfo.DT_TIME_ZONE_HMS) {
            pdt = ItemInfo.DT_TIME_ZONE_HM;
        } else if (dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM) {
            pdt = ItemInfo.DT_TIME_MULTI_VALUE_HMS;
        } else if (dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS) {
            pdt = ItemInfo.DT_TIME_MULTI_VALUE_HM;
        } else if (dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM) {
            pdt = ItemInfo.DT_MULTI_TIME_ZONE_HMS;
        } else if (dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
            pdt = ItemInfo.DT_MULTI_TIME_ZONE_HM;
        } else if (dataType == ItemInfo.DT_TIME_STAMP_HM) {
            pdt = ItemInfo.DT_TIME_STAMP_HMS;
        } else if (dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            pdt = ItemInfo.DT_TIME_STAMP_HM;
        }
        return pdt;
    }
    public int pairingDataType() {
        return ItemInfo.getPair(this.dataType);
    }
    /**
     * False when the type is unchanged or only toggles seconds, such as 9 to 10. True otherwise:
     * DT_INT_SINGLE to DT_DCM_SINGLE is a change, because getPair(1) is -1 and not 2.
     */
    public static boolean needsChangeDataType(int originalDT, int newDT) {
        boolean ret = false;
        if (originalDT == newDT || newDT == ItemInfo.getPair(originalDT)) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }
}
