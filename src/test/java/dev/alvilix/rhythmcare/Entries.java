package dev.alvilix.rhythmcare;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Items and records of the launched app, made and read back through Model as the screens do.
 */
final class Entries {
    private Entries() {
    }

    static Model model() {
        return new Model(Screens.app());
    }

    /** An item of the app by its name (the presets of the fresh install have English names). */
    static ItemInfo item(String name) {
        for (ItemInfo item : Screens.app().getItemDic().values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** The first item in use of the data type. */
    static ItemInfo itemOf(int dataType) {
        for (ItemInfo item : Screens.app().getItemDic().values()) {
            if (item.dataType == dataType && item.inUse) {
                return item;
            }
        }
        throw new AssertionError("no item of type " + dataType);
    }

    /** A new item as the settings screen adds it: in use on every day. */
    static ItemInfo newItem(int dataType, String name, String unit) {
        long id = model().addNewItem(new ItemInfo(-1, dataType, name, unit, "icon_pen", null, null, true, 0));
        Screens.app().resetItemDic();
        return Screens.app().getItemDic().get(id);
    }

    static Date day(String ymd) {
        return Utility.getDateFromText(ymd);
    }

    /** Midnight of the day this many days from today (before it when negative). */
    static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    /** The 1st of the month this many months from now. */
    static Calendar monthStart(int months) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, months);
        return c;
    }

    /** The item's row of the day list: the stored record, or a placeholder with id -1. */
    static RC_Data row(ItemInfo item, String ymd) {
        for (RC_Data data : model().loadRecords(day(ymd))) {
            if (data.item.id == item.id) {
                return data;
            }
        }
        throw new AssertionError(item.name + " not listed on " + ymd);
    }

    /** Enters values as the day list does when the number pad returns: the row, then writeRecord. */
    static RC_Data record(ItemInfo item, String ymd, Number value, Number subValue, String text) {
        RC_Data data = row(item, ymd);
        data.value = value;
        data.subValue = subValue;
        data.textValue = text;
        model().writeRecord(data);
        return data;
    }

    /** The same, for a date. */
    static RC_Data record(ItemInfo item, Date day, Number value, Number subValue, String text) {
        return record(item, Utility.getDateStr(day), value, subValue, text);
    }

    /** The day's child entries as the day list loads them, or a new empty list. */
    static List<RC_Data> children(ItemInfo item, String ymd) {
        List<RC_Data> list = model().loadChildDic(day(ymd)).get(item.id);
        return list == null ? new ArrayList<RC_Data>() : list;
    }

    /** The same, for a date. */
    static List<RC_Data> children(ItemInfo item, Date day) {
        return children(item, Utility.getDateStr(day));
    }

    /** Adds one child entry as the day list does: to the day's row and child list. */
    static RC_Data child(ItemInfo item, String ymd, Number value, Number subValue, String text) {
        RC_Data parent = row(item, ymd);
        RC_Data child = new RC_Data(item, -1, parent.date, value, subValue, text, null);
        child.isChildData = true;
        model().writeChildRecords(Arrays.asList(child), parent, children(item, ymd));
        return child;
    }

    /** The same, for a date. */
    static RC_Data child(ItemInfo item, Date day, Number value, Number subValue, String text) {
        return child(item, Utility.getDateStr(day), value, subValue, text);
    }

    /** The stored day record as the detail screen reads it, or null. */
    static RC_Data stored(ItemInfo item, String ymd) {
        return model().getDataDic(item).get(ymd);
    }

    /** The same, for a date. */
    static RC_Data stored(ItemInfo item, Date day) {
        return stored(item, Utility.getDateStr(day));
    }

    /** The first column of the first row the query gives, or null. */
    static String sql(String query, String... args) {
        try (Cursor c = DBHelper.getInstance(Screens.app()).getReadableDatabase().rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Seconds after midnight. */
    static int hm(int h, int m) {
        return h * 3600 + m * 60;
    }
}
