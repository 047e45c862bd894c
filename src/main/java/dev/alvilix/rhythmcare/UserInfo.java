/*
 * Loads per-install facts when constructed: the row counts of the records and child_records
 * tables, and the category 0 entries of the dic key-value table such as install date, user id,
 * review state and open count. Construction also raises the open count by one and writes it back,
 * so each new instance counts as one more opening. The getters return the values read at that
 * time. Only setReview changes one afterward, and it can persist it to the same table.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.HashMap;

public class UserInfo {
    private String installDate		= null;
    private String userId		= null;
    /**
     * Row count of the records table, returned by getSizeOfRecord.
     */
    private long records		= 0;
    /**
     * Row count of child_records; only logInfo shows it.
     */
    private long childRecs		= 0;
    private long countOfOpen	= 0;
    private int review			= 0;
    String KEY_INSTALL_DATE		="install_date";
    String KEY_USERID			="user_id";
    String KEY_SIZE_OF_RECORD	="sizeOfRecord";
    String KEY_COUNT_OF_OPEN	="countOfOpen";
    String KEY_REVIEW			="review";
    Context context;
    public UserInfo(Context context) {
        this.context = context;
        //DBをオープン
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT COUNT(*) FROM records;";
        Cursor c = null;
        boolean isEof;
        try {
            c = db.rawQuery(sql, null);
            // COUNT(*) returns one row, so this normally succeeds; if it did not, the count would
            // stay 0.
            isEof = c.moveToFirst();
            if (isEof)	records = c.getLong(0);
            // Closed here because c is reassigned next, and the finally block only sees the second
            // cursor.
            c.close();
            sql = "SELECT COUNT(*) FROM child_records;";
            c = db.rawQuery(sql, null);
            if ( c.moveToFirst() ) childRecs = c.getLong(0);
        } finally {
            if (c != null) c.close();
        }
        HashMap<String, String> userInfoDic = new HashMap<String, String>();
        // Column 2 is taken as the key and column 3 as the value, so this relies on the dic column
        // order. A repeated key keeps the last row read.
        sql = "SELECT * FROM dic WHERE category = 0;";
        try {
            c = db.rawQuery(sql, null);
            isEof = c.moveToFirst();
            while (isEof) {
                String key = c.getString(2);
                String value = c.getString(3);
                userInfoDic.put(key, value);
                isEof = c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
        }
        installDate = userInfoDic.get(KEY_INSTALL_DATE);
        userId = userInfoDic.get(KEY_USERID);
        // Stored values are strings. A non-numeric one makes Integer.parseInt throw
        // NumberFormatException, and the constructor fails.
        if (userInfoDic.get(KEY_REVIEW) != null) {
            review = Integer.parseInt(userInfoDic.get(KEY_REVIEW));
        }
        if (userInfoDic.get(KEY_COUNT_OF_OPEN) != null) {
            countOfOpen = Integer.parseInt(userInfoDic.get(KEY_COUNT_OF_OPEN));
        }
        SQLiteStatement stmt = null;
        // A count of 0 covers the case of no stored count row, so a new row is inserted. Otherwise
        // the existing row is updated in place. Either way the stored value becomes the
        // incremented count; for example, a stored 4 becomes 5.
        if (countOfOpen == 0) {
            countOfOpen ++;
            try {
                stmt = db.compileStatement("INSERT INTO dic (category, key, value) values (?,?,?);");
                stmt.bindLong(		1	,	DBHelper.DIC_CATE_INFO );
                stmt.bindString(	2	,	KEY_COUNT_OF_OPEN );
                stmt.bindString(	3	,	"" + countOfOpen );
                stmt.executeInsert();
                stmt.close();
            } finally {
                if (stmt != null) stmt.close();
            }
        } else {
            countOfOpen ++;
            try {
                stmt = db.compileStatement("UPDATE dic SET value = ? WHERE category = ? AND key = ?;");
                stmt.bindString(1	, ""+countOfOpen);
                stmt.bindLong(	2	, DBHelper.DIC_CATE_INFO);
                stmt.bindString(3	, KEY_COUNT_OF_OPEN);
                stmt.executeInsert();
                stmt.close();
            } finally {
                if (stmt != null) stmt.close();
            }
        }
    }
    public void logInfo() {
        Log.d("UserInfo",
                "installDate:"	+installDate
                        +"\nuserId:"		+userId
                        +"\nrecords:"		+records
                        +"\nchildRecs:"	+childRecs
                        +"\ncountOfOpen:"	+countOfOpen
                        +"\nreview:"		+review
        );
    }
    public String getInstallDate() {
        return installDate;
    }
    public String getUserId() {
        return userId;
    }
    public long getSizeOfRecord() {
        return records;
    }
    public long getCountOfOpen() {
        return countOfOpen;
    }
    public int getReview() {
        return review;
    }
    /**
     * The in-memory value is always set. With writeDB false the database is skipped, so the value
     * lasts only for this instance.
     */
    public void setReview(int _review, boolean writeDB) {
        review = _review;
        if (writeDB) {
            DBHelper dbHelper = DBHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SQLiteStatement stmt = null;
            String sql, key;
            key = KEY_REVIEW;
            Cursor c = null;
            boolean existing;
            try {
                // Checks for an existing row so that the first write is an insert and later writes
                // are updates, keeping a single review row.
                sql = "SELECT * FROM dic WHERE category = 0 AND key = '" + key + "';";
                c = db.rawQuery(sql, null);
                existing = c.moveToFirst();
            } finally {
                if (c != null) c.close();
            }
            if (!existing) {
                try {
                    stmt = db.compileStatement("INSERT INTO dic (category, key, value) values (?,?,?);");
                    stmt.bindLong(		1	,	DBHelper.DIC_CATE_INFO );
                    stmt.bindString(	2	,	key );
                    stmt.bindString(	3	,	"" + review );
                    stmt.executeInsert();
                    stmt.close();
                } finally {
                    if (stmt != null) stmt.close();
                }
            } else {
                try {
                    stmt = db.compileStatement("UPDATE dic SET value = ? WHERE category = ? AND key = ?;");
                    stmt.bindString(1	, ""+review);
                    stmt.bindLong(	2	, DBHelper.DIC_CATE_INFO);
                    stmt.bindString(3	, key);
                    stmt.executeInsert();
                    stmt.close();
                } finally {
                    if (stmt != null) stmt.close();
                }
            }
        }

    }
}
