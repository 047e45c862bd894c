/*
 * Stores item definitions and their daily values in the SQLite tables items, records and
 * child_records, and turns rows into ItemInfo and RC_Data objects for the rest of the app. Item
 * lookups by id use the map held by MyApplication, while values are read from the database through
 * getDB on every call. A records row holds one value per item and date. Items with several entries
 * per day keep those entries as child_records rows, and writeChildRecords, updateChildRecord and
 * deleteChildRecord each finish by calling updateParent, which recomputes the day's records row
 * from its children. Numbers are stored as text formatted with Locale.JAPAN and parsed back with
 * Double.parseDouble. Other methods fill an item with 36 months of random values, or remove text
 * records that share a date.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Column positions used throughout: items rows are id, dataType, name, unit, icon, activeDay,
 * extra, inUse, pos (0 to 8). records and child_records rows are id, itemId, date, value,
 * subValue, textValue, extra (0 to 6). The INSERT statements bind from parameter 2 and leave
 * parameter 1 unbound, so the id column receives NULL.
 */
public class Model {
    /**
     * Used only to reach DBHelper and the application object; it is never used to start UI work.
     */
    Context context;
    /**
     * Taken from MyApplication in the constructor. ItemInfo lookups by id in this class go through
     * this map rather than the items table, so items added or deleted here are not reflected in it
     * by this class.
     */
    private HashMap<Long, ItemInfo> itemDic;

    /**
     * Each call asks DBHelper.getInstance for the helper and returns its writable database, so
     * every method here can read and write without opening anything first.
     */
    private SQLiteDatabase getDB() {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db;
    }

    public Model(Context context) {
        this.context = context;
        this.itemDic = ((MyApplication) context.getApplicationContext()).getItemDic();
    }

    /**
     * Debug dump of the items table in pos order, with one log line per row. Column indexes follow
     * the items layout listed on the class.
     */
    public void logRecords() {
        Log.d("DB_TABLE_ITEM", "----------------------------------------------------------");
        String sql = "SELECT * FROM items ORDER BY pos;";
        Cursor c = getDB().rawQuery(sql, null);
        boolean hasRow = c.moveToFirst();
        // moveToFirst returns false on an empty table, so nothing is logged after the separator
        // line.
        while (hasRow) {
            Log.d("DB_TABLE_ITEM", "id:" + c.getLong(0) + " dataType:" + c.getLong(1) + " name:" + c.getString(2) + " unit:" + c.getString(3)
                    + " icon:" + c.getString(4) + " activeDay:" + c.getString(5) + " extra:" + c.getString(6) + " inUse:" + c.getLong(7) + " pos:" + c.getLong(8));
            hasRow = c.moveToNext();
        }

        c.close();
    }

    /**
     * Replaces every records row of the item named name with one random row per day, covering the
     * current month and the 35 months before it. Nothing is written if no item has that exact
     * name.
     */
    public void writeDammy(String name) {
        SQLiteStatement stmt = null;
        SQLiteDatabase db = getDB();
        String fixTitle = "";
        // A null name becomes fixTitle, so the bind argument passed to rawQuery is never null.
        String title = name == null ? fixTitle : name;
        String sql = "SELECT * FROM items WHERE name = ?;";

        // The delete and all the inserts share one transaction. They are committed only when
        // setTransactionSuccessful is reached in the found branch. The not-found branch leaves the
        // transaction unmarked, so endTransaction rolls it back.
        db.beginTransaction();
        try {
            Cursor c = getDB().rawQuery(sql, new String[]{title});
            if (c.moveToFirst()) {
                long itemId = c.getLong(0);
                c.close();
                Log.d("", "処理中 > " + title);

                getDB().execSQL("DELETE FROM records WHERE itemId = " + itemId + ";");
                // itemDic must contain the id found in the table; the loop below dereferences item
                // for every row.
                ItemInfo item = itemDic.get(itemId);
                Calendar calendar = Calendar.getInstance();
                // Moving back 35 months and then to day 1 makes the 36 passes of the outer loop
                // start at the first of the earliest month. Each pass ends with a one-month step,
                // so the last pass covers the current month.
                calendar.add(Calendar.MONTH, -35);
                calendar.set(Calendar.DATE, 1);

                double mainVal, subAmountVal, base = 100, base2 = 300;

                for (int i = 0; i < 36; i++) {
                    String monthStr = Utility.getMonthStr(calendar.getTime());

                    // getActualMaximum gives the real length of the month being filled, so
                    // February gets 28 or 29 rows and not 31.
                    for (int j = 0; j < calendar.getActualMaximum(Calendar.DATE); j++) {
                        String dateStr = String.format(Locale.JAPAN, "%s-%02d", monthStr, j + 1);
                        // (int)(Math.random() * 100) lies in 0..99, and values 0..49 pass the
                        // test, giving about a 50% chance that both offsets are negated.
                        boolean negative = ((int) (Math.random() * 100) < 50);

                        double amount = Math.random() * 20;
                        double amount2 = Math.random() * 20;
                        if (negative) {
                            amount *= -1;
                            amount2 *= -1;
                        }
                        // With base 100 and an offset in (-20, 20), mainVal lies in (80, 120).
                        // subAmountVal lies in (280, 320) around base2.
                        mainVal = base + amount;
                        subAmountVal = base2 + amount2;

                        String value = null;
                        String subValue = null;
                            // Check-box values: num % 3 - 1 yields -1, 0 or 1. The value -1 leaves
                            // value null, so the row is inserted with a NULL value, while 0 and 1
                            // are stored as "0" and "1".
                            if (item.dataType == ItemInfo.DT_CHECK_BOX) {
                                int num = (int) (Math.random() * 100);
                                num = num % 3 - 1;

                                long timeval = num;
                                if (timeval >= 0) {
                                    value = "" + timeval;
                                }
                            } else if (item.isInteger()) {
                                // "%3.0f" rounds to a whole number, so 107.6 becomes "108". Sub
                                // values are produced only when the item has a second value.
                                value = String.format(Locale.JAPAN, "%3.0f", mainVal);
                                if (item.hasSubValue()) {
                                    subValue = String.format(Locale.JAPAN, "%3.0f", subAmountVal);
                                }
                            } else {
                                value = String.format(Locale.JAPAN, "%4.2f", mainVal);
                                if (item.hasSubValue()) {
                                    subValue = String.format(Locale.JAPAN, "%4.2f", subAmountVal);
                                }
                            }

                            // A new statement is compiled and closed for every row. Parameters 4
                            // and 5 stay unbound, and so NULL, when their strings are null.
                            stmt = getDB().compileStatement("INSERT INTO records VALUES(?,?,?,?,?,?,?);");
                            stmt.bindLong(2, item.id);
                            stmt.bindString(3, dateStr);
                            if (value != null) {
                                stmt.bindString(4, value);
                            }
                            if (subValue != null) {
                                stmt.bindString(5, subValue);
                            }
                            stmt.executeInsert();
                            stmt.close();
                        }
                    calendar.add(Calendar.MONTH, 1);
                }
                db.setTransactionSuccessful();
            } else {
                c.close();
                Log.d("", "そんなデータはないよ。> " + title);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Like writeDammy, but builds child_records entries as start/end pairs and then writes one
     * records row per day holding the summed duration. Both tables are cleared for the item first,
     * in the same transaction.
     */
    public void writeDammy2(String name) {
        Log.d("", "writeDammy2 >>>>>>>>> writeDammy2");
        SQLiteDatabase db = getDB();
        String fixTitle = "";
        String title = name == null ? fixTitle : name;
        String sql = "SELECT * FROM items WHERE name = ?;";

        db.beginTransaction();
        try {
            Cursor c = getDB().rawQuery(sql, new String[]{title});
            if (c.moveToFirst()) {
                long itemId = c.getLong(0);
                c.close();
                Log.d("", "処理中 > " + title + "ITEM ID:" + itemId);

                getDB().execSQL("DELETE FROM records WHERE itemId = " + itemId + ";");
                getDB().execSQL("DELETE FROM child_records WHERE itemId = " + itemId + ";");
                ItemInfo item = itemDic.get(itemId);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -35);
                calendar.set(Calendar.DATE, 1);

                List<Bundle> totals = new ArrayList<>();

                // One compiled statement serves every child insert. Parameters 2 to 5 are rebound
                // before each executeInsert, so no value from a previous row carries over.
                SQLiteStatement stmt = getDB().compileStatement("INSERT INTO child_records VALUES(?,?,?,?,?,?,?);");

                for (int i = 0; i < 36; i++) {
                    String monthStr = Utility.getMonthStr(calendar.getTime());

                    for (int j = 0; j < calendar.getActualMaximum(Calendar.DATE); j++) {
                        String dateStr = String.format(Locale.JAPAN, "%s-%02d", monthStr, j + 1);

                        // Four slot starts built from hour counts times 60 * 60: 28800, 43200,
                        // 64800 and 79200. They are rebuilt for every day.
                        int[] baseTime = {0 * 60 * 60 + 480 * 60, 12 * 60 * 60, 18 * 60 * 60, 24 * 60 * 60 - 7200};
                        int diff = 0;
                        int count = 0;
                        for (int k = 0; k < baseTime.length; k++) {
                            int rand = (int) (Math.random() * 10);
                            // rand lies in 0..9, and 0..5 pass, so each slot is filled with about
                            // a 60% chance.
                            if (rand <= 5) {
                                int amount = (int) (Math.random() * 60 * 60);
                                int amount2 = (int) (Math.random() * 60 * 60);
                                // start = slot + [0, 3600) and end = start + 1800 + [0, 3600), so
                                // each duration lies in [1800, 5400). For example, slot 43200 with
                                // amount 600 and amount2 900 gives start 43800, end 46500 and a
                                // duration of 2700 added to diff.
                                int startTime = baseTime[k] + amount;
                                int endTime = startTime + 30 * 60 + amount2;
                                diff += endTime - startTime;

                                String value = "" + startTime;
                                String subValue = "" + endTime;

                                stmt.bindLong(2, item.id);
                                stmt.bindString(3, dateStr);
                                if (value != null) {
                                    stmt.bindString(4, value);
                                }
                                if (subValue != null) {
                                    stmt.bindString(5, subValue);
                                }
                                stmt.executeInsert();
                                count++;
                            }
                        }
                        // A Bundle per day keeps the date, the summed duration and the child count
                        // until the second pass. Days with no filled slot still get a total of
                        // "0".
                        Bundle b = new Bundle();
                        b.putString("date", dateStr);
                        b.putString("total", "" + diff);
                        b.putString("count", "" + count);
                        totals.add(b);
                    }
                    calendar.add(Calendar.MONTH, 1);
                }
                stmt.close();

                // Second pass: each day's total becomes the value of that day's records row. The
                // count entry is carried in the Bundle but not written.
                stmt = getDB().compileStatement("INSERT INTO records VALUES(?,?,?,?,?,?,?);");
                for (Bundle b : totals) {
                    String date = b.getString("date");
                    String total = b.getString("total");
                    stmt.bindLong(2, item.id);
                    stmt.bindString(3, date);
                    stmt.bindString(4, total);
                    stmt.executeInsert();
                }
                stmt.close();
                db.setTransactionSuccessful();
            } else {
                c.close();
                Log.d("", "そんなデータはないよ。> " + title);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Like writeDammy2, but each child holds a single value and the day's records row stores how
     * many children were created.
     */
    public void writeDammy3(String name) {
        Log.d("", "writeDammy3 >>>>>>>>> writeDammy3");
        SQLiteDatabase db = getDB();
        String fixTitle = "";
        String title = name == null ? fixTitle : name;
        String sql = "SELECT * FROM items WHERE name = ?;";

        db.beginTransaction();
        try {
            Cursor c = getDB().rawQuery(sql, new String[]{title});
            if (c.moveToFirst()) {
                long itemId = c.getLong(0);
                c.close();
                Log.d("", "処理中 > " + title + "ITEM ID:" + itemId);

                getDB().execSQL("DELETE FROM records WHERE itemId = " + itemId + ";");
                getDB().execSQL("DELETE FROM child_records WHERE itemId = " + itemId + ";");
                ItemInfo item = itemDic.get(itemId);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, -35);
                calendar.set(Calendar.DATE, 1);

                List<Bundle> totals = new ArrayList<>();
                SQLiteStatement stmt = getDB().compileStatement("INSERT INTO child_records VALUES(?,?,?,?,?,?,?);");

                for (int i = 0; i < 36; i++) {
                    String monthStr = Utility.getMonthStr(calendar.getTime());

                    for (int j = 0; j < calendar.getActualMaximum(Calendar.DATE); j++) {
                        String dateStr = String.format(Locale.JAPAN, "%s-%02d", monthStr, j + 1);

                        // Six slot values. Each child value is one of them plus [0, 3600).
                        int[] baseTime = {0 * 60 * 60 + 480 * 60, 10 * 60 * 60, 12 * 60 * 60, 52000, 18 * 60 * 60, 22 * 60 * 60};

                        int count = 0;
                        for (int k = 0; k < baseTime.length; k++) {
                            int rand = (int) (Math.random() * 10);
                            // rand in 0..9 passes for 0..7, giving about an 80% chance per slot,
                            // so a day gets 0 to 6 children.
                            if (rand <= 7) {
                                int amount = (int) (Math.random() * 60 * 60);
                                int time = baseTime[k] + amount;

                                String value = "" + time;

                                // Parameter 5 is never bound in this method, so subValue is NULL
                                // for every child row.
                                stmt.bindLong(2, item.id);
                                stmt.bindString(3, dateStr);
                                if (value != null) {
                                    stmt.bindString(4, value);
                                }
                                stmt.executeInsert();
                                count++;
                            }
                        }
                        Bundle b = new Bundle();
                        b.putString("date", dateStr);
                        b.putString("count", "" + count);
                        totals.add(b);
                    }
                    calendar.add(Calendar.MONTH, 1);
                }
                stmt.close();

                // Each day's child count, as text, becomes the value of its records row. A day
                // with no children still gets a row with "0".
                stmt = getDB().compileStatement("INSERT INTO records VALUES(?,?,?,?,?,?,?);");
                for (Bundle b : totals) {
                    String date = b.getString("date");
                    String count = b.getString("count");
                    stmt.bindLong(2, item.id);
                    stmt.bindString(3, date);
                    stmt.bindString(4, count);
                    stmt.executeInsert();
                }
                stmt.close();
                db.setTransactionSuccessful();
            } else {
                c.close();
                Log.d("", "そんなデータはないよ。> " + title);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns count(*) for tableName, or 0 if the query yields no row. The cursor is closed in
     * finally even if reading fails.
     */
    public int getCountAtTable(String tableName) {
        int count = 0;

        String sql = "select count(*) from " + tableName + ";";
        Cursor c = null;
        try {
            c = getDB().rawQuery(sql, null);
            boolean hasRow = c.moveToFirst();
            if (hasRow) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Collects items from the shared map, either all of them or only those with inUse set, and
     * sorts them by pos ascending. The HashMap iteration order therefore only matters among items
     * with equal pos.
     */
    public ArrayList<ItemInfo> getItemList(boolean loadAll) {
        ArrayList<ItemInfo> list = new ArrayList<>();
        for (Long id : itemDic.keySet()) {
            ItemInfo item = itemDic.get(id);
            if (loadAll) {
                list.add(item);
            } else {
                if (item.inUse) {
                    list.add(item);
                }
            }
        }

        Collections.sort(list, new ItemPosComparator());
        return list;
    }

    /**
     * Builds the list shown for one day: one RC_Data per in-use item that isActiveDay accepts for
     * date, ordered by pos. Items without a stored row get a placeholder whose id is -1 and whose
     * fields are null.
     */
    public List<RC_Data> loadRecords(Date date) {
        HashMap<Long, RC_Data> dic = new HashMap<>();

        String dateStr = Utility.getDateStr(date);
        String sql = "SELECT * FROM records WHERE date = ? ORDER BY date;";

        Cursor c = getDB().rawQuery(sql, new String[]{dateStr});
        boolean hasRow = c.moveToFirst();
        while (hasRow) {

            Number value;
            // NULL and empty text both mean no value. Anything else must parse as a double, for
            // example "12.50" becomes 12.5.
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));
            ItemInfo item = itemDic.get(c.getLong(1));
            RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            // Keyed by itemId. If two rows share an item and date, the one read later replaces the
            // earlier one.
            dic.put(c.getLong(1), data);

            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }

        ArrayList<RC_Data> arr = new ArrayList<>();
        // Rows for items that are not in use, or not active on this date, are read above but
        // dropped here.
        List<ItemInfo> activeItems = getItemList(false);
        for (ItemInfo item : activeItems) {
            RC_Data existingData = dic.get(item.id);
            if (item.isActiveDay(date)) {
                RC_Data data = existingData == null ? new RC_Data(item, -1, date, null, null, null, null) : existingData;
                arr.add(data);
            }
        }
        return arr;
    }

    /**
     * Groups the date's child_records rows by item id. Each list comes back in ABS(value) order
     * from SQL, and lists of multi-time-zone items are then re-sorted with TimeValueComparator.
     */
    public HashMap<Long, List<RC_Data>> loadChildDic(Date date) {
        String dateStr = Utility.getDateStr(date);
        String sql = "SELECT * FROM child_records WHERE date = ? ORDER BY ABS(value);";

        List<RC_Data> arr = new ArrayList<>();
        Cursor c = getDB().rawQuery(sql, new String[]{dateStr});
        boolean hasRow = c.moveToFirst();
        while (hasRow) {
            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));
            ItemInfo item = itemDic.get(c.getLong(1));
            Date _date = Utility.getDateFromText(c.getString(2));
            RC_Data child = new RC_Data(item, c.getLong(0), _date, value, subValue, c.getString(5), c.getString(6));
            // Marks the object as coming from child_records, which lets other code tell it apart
            // from a records row.
            child.isChildData = true;
            arr.add(child);

            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }

        HashMap<Long, List<RC_Data>> childDic = new HashMap<>();
        for (RC_Data child : arr) {
            // Lists are created on first sight of an item id, so every list in the result has at
            // least one entry.
            List<RC_Data> list = childDic.get(child.item.id);
            if (list == null) {
                list = new ArrayList<>();
                childDic.put(child.item.id, list);
            }
            list.add(child);
        }
        for (Long id : childDic.keySet()) {
            List<RC_Data> l = childDic.get(id);
            if (l != null && l.size() > 0) {
                RC_Data data = l.get(0);
                // The first entry's item stands for the whole list because all entries in a list
                // share the same item id.
                if (needToSort(data.item.dataType)) {
                    Collections.sort(l, new TimeValueComparator());
                }
            }
        }
        return childDic;
    }

    /**
     * True only for DT_MULTI_TIME_ZONE_HM and DT_MULTI_TIME_ZONE_HMS, the types whose child lists
     * get re-sorted with TimeValueComparator.
     */
    private boolean needToSort(int dataType) {
        return (dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS);
    }

    /**
     * Writes inUse (as 1 or 0) and pos for each item, reusing one statement. Null entries are
     * skipped. The other columns are left as stored, and no transaction wraps the loop.
     */
    public void resetPosAndInUse(List<ItemInfo> items) {

        SQLiteStatement stmt = null;
        String sql = "UPDATE items set inUse = ?, pos = ? where id = ?;";
        try {
            stmt = getDB().compileStatement(sql);
            for (ItemInfo item : items) {
                if (item != null) {
                    stmt.bindLong(1, item.inUse ? 1 : 0);
                    stmt.bindLong(2, item.pos);
                    stmt.bindLong(3, item.id);
                    stmt.executeInsert();
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Inserts item as a new row and returns the row id from executeInsert. item.id serves only as
     * the starting value of id. Null name, unit, icon, activeDay or extra are left unbound and
     * stored as NULL.
     */
    public long addNewItem(ItemInfo item) {
        long id = item.id;
        SQLiteStatement stmt = null;
        try {
            stmt = getDB().compileStatement("INSERT INTO items VALUES(?,?,?,?,?,?,?,?,?);");
            stmt.bindLong(2, item.dataType);
            if (item.name != null) {
                stmt.bindString(3, item.name);
            }
            if (item.unit != null) {
                stmt.bindString(4, item.unit);
            }
            if (item.icon != null) {
                stmt.bindString(5, item.icon);
            }
            if (item.activeDay != null) {
                stmt.bindString(6, item.activeDay);
            }
            if (item.extra != null) {
                stmt.bindString(7, item.extra);
            }
            stmt.bindLong(8, item.inUse ? 1 : 0);
            stmt.bindLong(9, item.pos);
            id = stmt.executeInsert();

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return id;
    }

    /**
     * Overwrites every column of the row whose id is item.id. name must be non-null because
     * bindString rejects null. unit, icon and activeDay are left unbound when null, which stores
     * NULL on this freshly compiled statement.
     */
    public void updateItem(ItemInfo item) {
        SQLiteStatement stmt = null;
        try {
            String sql = "UPDATE items set dataType = ?, name = ?, unit = ?, icon = ?, activeDay = ?, extra = ?, inUse = ?, pos = ? where id = ?;";
            stmt = getDB().compileStatement(sql);
            stmt.bindLong(1, item.dataType);
            stmt.bindString(2, item.name);
            if (item.unit != null) {
                stmt.bindString(3, item.unit);
            }
            if (item.icon != null) {
                stmt.bindString(4, item.icon);
            }
            if (item.activeDay != null) {
                stmt.bindString(5, item.activeDay);
            }
            if (item.extra == null) {
                stmt.bindNull(6);
            } else {
                stmt.bindString(6, item.extra);
            }
            stmt.bindLong(7, item.inUse ? 1 : 0);
            stmt.bindLong(8, item.pos);
            stmt.bindLong(9, item.id);
            stmt.executeInsert();

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Removes the item row together with all its records and child_records rows, as three separate
     * statements. The entry in itemDic is not changed here.
     */
    public void deleteItem(ItemInfo item) {
        getDB().execSQL("DELETE FROM items WHERE id = " + item.id + ";");
        getDB().execSQL("DELETE FROM records WHERE itemId = " + item.id + ";");
        getDB().execSQL("DELETE FROM child_records WHERE itemId = " + item.id + ";");
    }

    /**
     * Clears all stored values of the item, both daily and child rows, while keeping the item row
     * itself.
     */
    public void deleteRecAndChildRec(ItemInfo item) {
        getDB().execSQL("DELETE FROM records WHERE itemId = " + item.id + ";");
        getDB().execSQL("DELETE FROM child_records WHERE itemId = " + item.id + ";");
    }

    /**
     * Saves one daily record and leaves data.id in step with the table: a new row id after an
     * insert, the same id after an update, and -1 after a delete.
     */
    public void writeRecord(RC_Data data) {
        SQLiteStatement stmt = null;

        long id = data.id;
        ItemInfo item = itemDic.get(data.item.id);

        // A negative id means the record has no row yet. If there is also no data, nothing is
        // written and data.id stays as it was.
        if (id < 0) {

            if (!data.existsData()) {
                Log.d("", "Do Nothing!!!!!!!!");
                return;
            }

            try {
                stmt = getDB().compileStatement("INSERT INTO records VALUES(?,?,?,?,?,?,?);");
                stmt.bindLong(2, item.id);
                stmt.bindString(3, Utility.getDateStr(data.date));
                if (data.value != null) {
                    String val;
                    // Integer items store the Number as String.valueOf gives it. Other items store
                    // two decimals, so 3.14159 becomes "3.14".
                    if (item.isInteger()) {
                        val = String.valueOf(data.value);
                    } else {
                        val = String.format(Locale.JAPAN, "%4.2f", data.value.doubleValue());
                    }
                    stmt.bindString(4, val);
                }
                if (data.subValue != null) {
                    String subVal;
                    if (item.isInteger()) {
                        subVal = String.valueOf(data.subValue);
                    } else {
                        subVal = String.format(Locale.JAPAN, "%4.2f", data.subValue.doubleValue());
                    }
                    stmt.bindString(5, subVal);
                }
                // Empty textValue or extra are stored as NULL, the same as null, so readers need
                // not tell the two apart.
                if (data.textValue != null && !data.textValue.equals("")) {
                    stmt.bindString(6, data.textValue);
                }
                if (data.extra != null && !data.extra.equals("")) {
                    stmt.bindString(7, data.extra);
                }
                id = stmt.executeInsert();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } else {
            // For an existing row, every column is rebound, with explicit NULLs, so fields cleared
            // in data are cleared in the table too.
            if (data.existsData()) {
                String sql = "UPDATE records set itemId = ?, date = ?, value = ?, subValue = ?, textValue = ?, extra = ? where id = ?;";
                stmt = getDB().compileStatement(sql);
                stmt.bindLong(1, item.id);
                stmt.bindString(2, Utility.getDateStr(data.date));
                if (data.value == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, item.isInteger() ? String.valueOf(data.value) : String.format(Locale.JAPAN, "%4.2f", data.value.doubleValue()));
                }
                if (data.subValue == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, item.isInteger() ? String.valueOf(data.subValue) : String.format(Locale.JAPAN, "%4.2f", data.subValue.doubleValue()));
                }
                if (data.textValue != null && !data.textValue.equals("")) {
                    stmt.bindString(5, data.textValue);
                } else {
                    stmt.bindNull(5);
                }
                if (data.extra != null && !data.extra.equals("")) {
                    stmt.bindString(6, data.extra);
                } else {
                    stmt.bindNull(6);
                }
                stmt.bindLong(7, id);
                stmt.executeInsert();
                if (stmt != null) {
                    stmt.close();
                }
            } else {
                // UPDATEでデータが空だったときは、消すよ
                Log.d("", "Delete!!!!!!!");
                // A stored record whose data was emptied is deleted rather than kept as an empty
                // row, and the object returns to the unsaved state with id -1.
                getDB().execSQL("DELETE FROM records WHERE id = " + data.id + ";");
                id = -1;
            }
        }
        data.id = id;
    }

    /**
     * Inserts each entry of childs under the parent's item and date, ignoring each child's own
     * item and date, and appends it to childList. Each child gets its new row id. updateParent
     * then recomputes the parent from childList. childList must be non-null here because add is
     * called on it before anything else.
     */
    public void writeChildRecords(List<RC_Data> childs, RC_Data parent, List<RC_Data> childList) {
        String dateStr = Utility.getDateStr(parent.date);
        SQLiteStatement stmt = null;
        // Integer or decimal formatting follows the item found in itemDic for the parent's id.
        ItemInfo item = itemDic.get(parent.item.id);
        String sql = "INSERT INTO child_records VALUES(?,?,?,?,?,?,?);";

        for (RC_Data data : childs) {
            childList.add(data);
            stmt = getDB().compileStatement(sql);
            stmt.bindLong(2, item.id);
            stmt.bindString(3, dateStr);
            if (data.value != null) {
                stmt.bindString(4, item.isInteger() ? String.valueOf(data.value) : String.format(Locale.JAPAN, "%4.2f", data.value.doubleValue()));
            }
            if (data.subValue != null) {
                stmt.bindString(5, item.isInteger() ? String.valueOf(data.subValue) : String.format(Locale.JAPAN, "%4.2f", data.subValue.doubleValue()));
            }
            if (data.textValue != null && !data.textValue.equals("")) {
                stmt.bindString(6, data.textValue);
            }
            if (data.extra != null && !data.extra.equals("")) {
                stmt.bindString(7, data.extra);
            }

            data.id = stmt.executeInsert();
            stmt.close();
        }

        updateParent(parent, childList);
    }

    /**
     * Recomputes the day's records row from its children. With no children the row is deleted and
     * parent is cleared. Otherwise parent.value is set to a count or total, and the row is
     * inserted or updated to match. parent is changed in place so callers see the new id and
     * value.
     */
    private void updateParent(RC_Data parent, List<RC_Data> childList) {
        ItemInfo item = parent.item;
        String dateStr = Utility.getDateStr(parent.date);

        // A null childList means the caller holds no list, so the children are reloaded from
        // child_records for this item and date in id order. The empty-text rule is the same as in
        // the other readers.
        if (childList == null) {
            String sql = "SELECT * FROM child_records WHERE itemId = " + item.id + " AND date = '" + dateStr + "' ORDER BY id;";
            Cursor c = getDB().rawQuery(sql, null);

            boolean hasRow = c.moveToFirst();
            childList = new ArrayList<>();
            while (hasRow) {
                Number value;
                if (c.getString(3) == null || c.getString(3).equals("")) {
                    value = null;
                } else {
                    value = Double.parseDouble(c.getString(3));
                }
                Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));
                RC_Data data = new RC_Data(item, c.getLong(0), parent.date, value, subValue, c.getString(5), c.getString(6));
                childList.add(data);
                hasRow = c.moveToNext();
            }
            c.close();
        }

        // No children left: the parent row is deleted by id. With id -1 that deletes nothing, and
        // the fields are reset either way.
        if (childList.size() == 0) {
            Log.d("Model", ">>>>> Delete parent!");
            String sql = "DELETE FROM records WHERE id = ?;";
            SQLiteStatement stmt = getDB().compileStatement(sql);
            stmt.bindLong(1, parent.id);
            stmt.executeInsert();
            if (stmt != null) {
                stmt.close();
            }

            parent.id = -1;
            parent.value = null;
            parent.subValue = null;
            parent.textValue = null;
            parent.extra = null;
        } else {
            boolean existingValue = false;
            double total = 0;

            // Count types: the parent holds the number of children with a value
            if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
                if (childList.size() > 0) {
                    int count = 0;
                    for (RC_Data ch : childList) {
                        if (ch.existsValue()) {
                            count++;
                        }
                    }
                    if (count > 0) {
                        existingValue = true;
                        total = count;
                    }
                }
            } else if (!item.hasSubValue()) {
                double max = item.isInteger() ? item.getMAx() : 1000000;
                for (RC_Data data : childList) {
                    if (data.value != null) {
                        existingValue = true;
                        total += data.value.doubleValue();

                        if (total > max) {
                            total = max;
                            break;
                        }
                    }
                }
            } else {
                // For items with a second value, only children holding both values (getRecordCount
                // of 2) contribute, each adding its getDiff.
                for (RC_Data data : childList) {
                    int recorded = data.getRecordCount();
                    if (recorded == 2) {
                        existingValue = true;
                        total += data.getDiff().doubleValue();
                    }
                }
            }

            // A final clamp to plus or minus 1e9 for integer items, or plus or minus 1e7 for other
            // items, applies to every branch above, including negative totals.
            double max = item.isInteger() ? 1000000000 : 10000000;
            double min = max * (-1);

            if (total > max) {
                total = max;
            } else if (total < min) {
                total = min;
            }

            if (existingValue) {
                // Rounding goes through the same text formats used for storage. For an integer
                // item 7.6 becomes "  8" and then 8.0. Otherwise 2.346 becomes "2.35" and then
                // 2.35. With no contributing child the value is null rather than 0.
                if (item.isInteger()) {
                    parent.value = Double.parseDouble(String.format(Locale.JAPAN, "%3.0f", total));
                } else {
                    parent.value = Double.parseDouble(String.format(Locale.JAPAN, "%4.2f", total));
                }
            } else {
                parent.value = null;
            }
            parent.subValue = null;

            SQLiteStatement stmt = null;
            // A parent without a row is inserted with only itemId, date, value and subValue, so
            // textValue and extra get their column defaults. The value is written with two
            // decimals even for integer items, so 8.0 is stored as "8.00".
            if (parent.id < 0) {
                Log.d("Model", ">>>>> Insert parent!");
                String sql = "INSERT INTO records (itemId, date, value, subValue) VALUES (?,?,?,?);";
                stmt = getDB().compileStatement(sql);
                stmt.bindLong(1, parent.item.id);
                stmt.bindString(2, dateStr);
                if (parent.value != null) {
                    stmt.bindString(3, String.format(Locale.JAPAN, "%4.2f", parent.value.doubleValue()));
                }
                if (parent.subValue != null) {
                    stmt.bindString(4, String.format(Locale.JAPAN, "%4.2f", parent.subValue.doubleValue()));
                }
                parent.id = stmt.executeInsert();

            } else {
                Log.d("Model", ">>>>> Update parent!");
                // An existing parent keeps its textValue and extra. Only value and subValue are
                // replaced, with NULL for missing values.
                String sql = "UPDATE records SET value = ?, subValue = ? WHERE id = ?;";
                stmt = getDB().compileStatement(sql);
                if (parent.value != null) {
                    stmt.bindString(1, String.format(Locale.JAPAN, "%4.2f", parent.value.doubleValue()));
                } else {
                    stmt.bindNull(1);
                }
                if (parent.subValue != null) {
                    stmt.bindString(2, String.format(Locale.JAPAN, "%4.2f", parent.subValue.doubleValue()));
                } else {
                    stmt.bindNull(2);
                }
                stmt.bindLong(3, parent.id);
                stmt.executeInsert();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Rewrites every column of the child row by child.id, then recomputes the parent. Integer
     * items are rounded to a whole number here, so 12.6 is stored as " 13". A null childList makes
     * updateParent reload the children, including this update.
     */
    public void updateChildRecord(RC_Data child, RC_Data parent, List<RC_Data> childList) {

        ItemInfo item = itemDic.get(child.item.id);

        String sql = "UPDATE child_records SET itemId = ?, date = ? , value = ? , subValue = ?, textValue = ?, extra = ? WHERE id = ?;";
        SQLiteStatement stmt = getDB().compileStatement(sql);
        stmt.bindLong(1, child.item.id);
        stmt.bindString(2, Utility.getDateStr(child.date));
        if (child.value == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, item.isInteger() ? String.format(Locale.JAPAN, "%3.0f", child.value.doubleValue()) : String.format(Locale.JAPAN, "%4.2f", child.value.doubleValue()));
        }
        if (child.subValue == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, item.isInteger() ? String.format(Locale.JAPAN, "%3.0f", child.subValue.doubleValue()) : String.format(Locale.JAPAN, "%4.2f", child.subValue.doubleValue()));
        }
        if (child.textValue != null && !child.textValue.equals("")) {
            stmt.bindString(5, child.textValue);
        } else {
            stmt.bindNull(5);
        }
        if (child.extra != null && !child.extra.equals("")) {
            stmt.bindString(6, child.extra);
        } else {
            stmt.bindNull(6);
        }
        stmt.bindLong(7, child.id);
        stmt.executeInsert();
        stmt.close();

        updateParent(parent, childList);
    }

    /**
     * Deletes each target row by id and removes it from childList using List.remove(Object), which
     * matches by equals. The parent is recomputed only after all deletes, so a null childList
     * reloads only the remaining children.
     */
    public void deleteChildRecord(List<RC_Data> delTargets, RC_Data parent, List<RC_Data> childList) {

        String sql = "DELETE FROM child_records where id = ?;";
        SQLiteStatement stmt = null;

        for (RC_Data child : delTargets) {

            if (childList != null) {
                childList.remove(child);
            }
            stmt = getDB().compileStatement(sql);
            stmt.bindLong(1, child.id);
            stmt.executeInsert();
            stmt.close();
        }
        updateParent(parent, childList);
    }

    /**
     * Maps each records row of the item by its date text. If two rows share a date, the one read
     * later overwrites the earlier one in the map.
     */
    public HashMap<String, RC_Data> getDataDic(ItemInfo item) {
        HashMap<String, RC_Data> dic = new HashMap<>();
        String sql = "SELECT * FROM records WHERE itemId = " + item.id + " ORDER BY date;";

        Cursor c = getDB().rawQuery(sql, null);
        boolean hasRow = c.moveToFirst();
        while (hasRow) {
            String dateStr = c.getString(2);
            Date date = Utility.getDateFromText(c.getString(2));

            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));

            RC_Data subNoteData = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            dic.put(dateStr, subNoteData);

            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }
        return dic;
    }

    /**
     * Same as getDataDic(item), limited to the date range. BETWEEN compares the stored date text
     * and is inclusive at both ends.
     */
    public HashMap<String, RC_Data> getDataDic(ItemInfo item, Date startDate, Date endDate) {

        String start = Utility.getDateStr(startDate);
        String end = Utility.getDateStr(endDate);
        HashMap<String, RC_Data> dic = new HashMap<>();
        String sql = "SELECT * FROM records WHERE itemId = ? AND date BETWEEN ? AND ? ORDER BY date;";

        Cursor c = getDB().rawQuery(sql, new String[]{"" + item.id, start, end});
        boolean hasRow = c.moveToFirst();
        while (hasRow) {
            String dateStr = c.getString(2);
            Date date = Utility.getDateFromText(c.getString(2));

            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));

            RC_Data subNoteData = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            dic.put(dateStr, subNoteData);

            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }
        return dic;
    }

    /**
     * Groups the item's child rows by date text. Items without multiple values get an empty map
     * without a query. Time-stamp items are ordered by ABS(value) within each date, and
     * multi-time-zone lists are re-sorted afterwards.
     */
    public HashMap<String, List<RC_Data>> getChildDataDic(ItemInfo item) {
        long start = System.currentTimeMillis();

        HashMap<String, List<RC_Data>> dic = new HashMap<>();
        if (!item.hasMultiValue()) {
            return dic;
        }

        String order;
        if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            order = " ORDER BY date, ABS(value);";
        } else {
            order = " ORDER BY date;";
        }
        String sql = "SELECT * FROM child_records WHERE itemId = " + item.id + order;

        Cursor c = getDB().rawQuery(sql, null);
        boolean hasRow = c.moveToFirst();
        String dateText = null;
        String targetDate = "";
        ArrayList<RC_Data> childs = null;
        // The grouping relies on rows being sorted by date: equal dates arrive together. Example
        // with dates A, A, B: rows 1 and 2 build A's list. Row 3 stores [1, 2] under A and starts
        // a new list. After the loop, [3] is stored under B.
        while (hasRow) {
            dateText = c.getString(2);
            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Number subValue;
            if (c.getString(4) == null || c.getString(4).equals("")) {
                subValue = null;
            } else {
                subValue = Double.parseDouble(c.getString(4));
            }
            Date date = Utility.getDateFromText(dateText);
            RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            data.isChildData = true;
            // Rows with the same date as the previous row join the current list. Otherwise the
            // finished list is stored under the previous date and a new list begins.
            if (targetDate.equals(dateText)) {
                childs.add(data);
            } else {
                if (childs != null) {
                    dic.put(targetDate, childs);
                }
                childs = new ArrayList<>();
                childs.add(data);
            }
            targetDate = dateText;
            hasRow = c.moveToNext();
        }
        c.close();
        // The last group is stored only after the loop. dateText is still null when there were no
        // rows, so an empty result skips this.
        if (dateText != null && childs.size() > 0) {
            dic.put(dateText, childs);
        }

        if (needToSort(item.dataType)) {
            for (String dateStr : dic.keySet()) {
                List<RC_Data> list = dic.get(dateStr);
                Collections.sort(list, new TimeValueComparator());
            }
        }
        // Logs the elapsed time in seconds. It affects nothing else.
        Log.d("", "所要時間：" + (System.currentTimeMillis() - start) / 1000.0);
        return dic;
    }

    /**
     * Range version of getChildDataDic. It groups the same way but orders only by date and does no
     * TimeValueComparator sort.
     */
    public HashMap<String, List<RC_Data>> getChildDataDic(ItemInfo item, Date startDate, Date endDate) {
        HashMap<String, List<RC_Data>> dic = new HashMap<>();
        if (!item.hasMultiValue()) {
            return dic;
        }

        String start = Utility.getDateStr(startDate);
        String end = Utility.getDateStr(endDate);

        String sql = "SELECT * FROM child_records WHERE itemId = ? AND date BETWEEN ? AND ? ORDER BY date;";

        Cursor c = getDB().rawQuery(sql, new String[]{"" + item.id, start, end});
        boolean hasRow = c.moveToFirst();
        String dateText = null;
        String targetDate = "";
        ArrayList<RC_Data> childs = null;
        while (hasRow) {
            dateText = c.getString(2);
            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Number subValue;
            if (c.getString(4) == null || c.getString(4).equals("")) {
                subValue = null;
            } else {
                subValue = Double.parseDouble(c.getString(4));
            }
            Date date = Utility.getDateFromText(dateText);
            RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            data.isChildData = true;
            if (targetDate.equals(dateText)) {
                childs.add(data);
            } else {
                if (childs != null) {
                    dic.put(targetDate, childs);
                }
                childs = new ArrayList<>();
                childs.add(data);
            }
            targetDate = dateText;
            hasRow = c.moveToNext();
        }
        c.close();
        if (dateText != null && childs.size() > 0) {
            dic.put(dateText, childs);
        }

        return dic;
    }

    /**
     * Returns the child row with the highest id for the parent's item and date, or null if the day
     * has no children.
     */
    public RC_Data getLastChild(RC_Data parent) {
        RC_Data data = null;
        String sql = "SELECT * FROM child_records WHERE itemId = ? AND date = ? ORDER BY id DESC;";

        Cursor c = getDB().rawQuery(sql, new String[]{"" + parent.item.id, Utility.getDateStr(parent.date)});
        boolean hasRow = c.moveToFirst();
        if (hasRow) {

            Number value;
            if (c.getString(3) == null || c.getString(3).equals("")) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = (c.getString(4) == null || c.getString(4).equals("")) ? null : Double.parseDouble(c.getString(4));
            ItemInfo item = itemDic.get(c.getLong(1));
            Date date = Utility.getDateFromText(c.getString(2));
            data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            data.isChildData = true;
        }

        c.close();

        return data;
    }

    /**
     * Persists only the extra column of the item. Null or empty extra is stored as NULL. The
     * statement is compiled before try so that finally always has one to close.
     */
    private void writeInfoExtra(ItemInfo item) {
        String sql = "UPDATE items SET extra = ? WHERE id = ?;";
        SQLiteStatement stmt = getDB().compileStatement(sql);
        try {
            if (item.extra != null && !item.extra.equals("")) {
                stmt.bindString(1, item.extra);
            } else {
                stmt.bindNull(1);
            }
            stmt.bindLong(2, item.id);

            stmt.executeInsert();
        } finally {
            stmt.close();
        }
    }

    /**
     * Stores the graph type under MyScript.KEY_GRAPH_TYPE in the item's extra data, then writes
     * the whole extra text back to the items row.
     */
    public void putGraohType(ItemInfo item, int graphType) {
        item.putExtra(MyScript.KEY_GRAPH_TYPE, "" + graphType);
        writeInfoExtra(item);
    }

    /**
     * Same as putGraohType, but for the graph period under MyScript.KEY_GRAPH_PERIOD.
     */
    public void putGraohPeriod(ItemInfo item, int graphPeriod) {
        item.putExtra(MyScript.KEY_GRAPH_PERIOD, "" + graphPeriod);
        writeInfoExtra(item);
    }


    /**
     * Finds the records row for the child's item whose date text starts with the child's date
     * string. It returns the first match or null. Only SQL NULL counts as no value here, and any
     * other text goes to Double.parseDouble.
     */
    public RC_Data getParentRecord(RC_Data child) {
        RC_Data parent = null;
        String sql = "SELECT * FROM records WHERE itemId = " + child.item.id + " AND date LIKE '" + Utility.getDateStr(child.date) + "%';";
        Cursor c = getDB().rawQuery(sql, null);

        boolean hasRow = c.moveToFirst();
        if (hasRow) {
            Number value;
            if (c.getString(3) == null) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = c.getString(4) == null ? null : Double.parseDouble(c.getString(4));

            parent = new RC_Data(child.item, c.getLong(0), child.date, value, subValue, c.getString(5), c.getString(6));
        }
        c.close();
        return parent;
    }

    public List<RC_Data> searchText(ItemInfo item, String keyword) {
        // '$' itself, '%' and '_' are prefixed with '$', the ESCAPE character in the query, so they
        // match literally: "50%" becomes "50$%". The query then wraps the keyword in '%' for a
        // substring match.
        String escapedKeyword = keyword.replace("$", "$$").replace("%", "$%").replace("_", "$_");

        // Items with multiple values keep their text on child rows, so those are searched instead
        // of daily records.
        String tableName;
        if (item.hasMultiValue()) {
            tableName = "child_records";
        } else {
            tableName = "records";
        }

        List<RC_Data> datalist = new ArrayList<>();
        // The item id is part of the SQL text, while the keyword is bound as a parameter. SQLite's
        // LIKE ignores case for ASCII letters. The newest dates come first.
        String sql = "SELECT * FROM " + tableName + " WHERE itemId = " + item.id + " AND textValue like '%' || ? || '%' ESCAPE '$' ORDER BY date DESC;";
        Cursor c = getDB().rawQuery(sql, new String[]{escapedKeyword});
        boolean hasRow = c.moveToFirst();
        while (hasRow) {
            Date date = Utility.getDateFromText(c.getString(2));
            Number value;
            if (c.getString(3) == null) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = c.getString(4) == null ? null : Double.parseDouble(c.getString(4));

            RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            if (item.hasMultiValue()) {
                data.isChildData = true;
            }
            datalist.add(data);
            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }
        return datalist;
    }

    /**
     * Returns the item's rows that have a non-NULL textValue, newest date first. Rows with empty
     * text are kept. Rows without text are skipped before any parsing.
     */
    public List<RC_Data> getDataHasText(ItemInfo item) {

        String tableName;
        if (item.hasMultiValue()) {
            tableName = "child_records";
        } else {
            tableName = "records";
        }

        List<RC_Data> datalist = new ArrayList<>();
        String sql = "SELECT * FROM " + tableName + " WHERE itemId = " + item.id + " ORDER BY date DESC;";
        Cursor c = getDB().rawQuery(sql, null);
        boolean hasRow = c.moveToFirst();
        while (hasRow) {
            if (c.getString(5) == null) {
                hasRow = c.moveToNext();
                continue;
            }
            Date date = Utility.getDateFromText(c.getString(2));
            Number value;
            if (c.getString(3) == null) {
                value = null;
            } else {
                value = Double.parseDouble(c.getString(3));
            }
            Double subValue = c.getString(4) == null ? null : Double.parseDouble(c.getString(4));

            RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
            if (item.hasMultiValue()) {
                data.isChildData = true;
            }
            datalist.add(data);
            hasRow = c.moveToNext();
        }

        if (c != null) {
            c.close();
        }
        return datalist;
    }

    /**
     * Returns the id of the first item whose name equals name exactly, or -1 when there is none.
     */
    public long existingName(String name) {
        long id = -1;
        String sql = "SELECT * FROM items WHERE name = ?;";
        Cursor c = getDB().rawQuery(sql, new String[]{name});

        boolean hasRow = c.moveToFirst();
        if (hasRow) {
            id = c.getLong(0);
        }
        c.close();

        return id;
    }

    /**
     * Deletes duplicated records (same date) of memo items.
     */
    public void deleteGarbage() {
        // Phase one only collects ids. All deletes happen afterwards in one transaction, so a
        // failure leaves every row in place.
        Log.d("", ">>> CHECKING RECORDS");
        List<Long> idList = new ArrayList<>();
        String sql = "SELECT * FROM records WHERE itemId = ? ORDER BY id DESC;";
        String lastDate = "";
        SQLiteDatabase db = getDB();

        for (long id : itemDic.keySet()) {
            if (itemDic.get(id).dataType == ItemInfo.DT_TEXT) {
                // Reset per item so a run of equal dates never spans two items.
                lastDate = "";
                Cursor c = db.rawQuery(sql, new String[]{"" + id});
                boolean hasRow = c.moveToFirst();
                while (hasRow) {
                    String dateStr = c.getString(2);
                    // Rows come newest id first. The first row of each run of equal dates is kept
                    // and the rest are marked. For ids 9 and 8 with the same date, followed by id
                    // 7 with another date, only 8 is deleted.
                    if (!dateStr.equals(lastDate)) {
                        lastDate = dateStr;
                    } else {
                        Log.d("", "!!!!!!!!!!!!!!!!!! ２重記録 > " + itemDic.get(id).name + " " + dateStr + " > " + c.getString(5));
                        idList.add(c.getLong(0));
                    }
                    hasRow = c.moveToNext();
                }

                if (c != null) {
                    c.close();
                }
            }

        }

        db.beginTransaction();
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement("DELETE FROM records WHERE id = ?;");
            for (Long id : idList) {
                Log.d("", "DELETING > " + id);
                stmt.bindLong(1, id);
                stmt.executeUpdateDelete();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Orders items by pos ascending. Used by getItemList.
     */
    public static class ItemPosComparator implements Comparator<ItemInfo>
    {
        /**
         * @return Positionの大きいものを後ろに持ってくるイメージ
         */
        @Override
        public int compare(ItemInfo item1, ItemInfo item2) {
            int pos1 = item1.pos;
            int pos2 = item2.pos;
            // Explicit 1/0/-1 results give the same order as pos1 - pos2 but without overflow at
            // extreme int values.
            return (pos1 > pos2) ? 1 : (pos1 == pos2) ? 0 : -1;
        }
    }

}
