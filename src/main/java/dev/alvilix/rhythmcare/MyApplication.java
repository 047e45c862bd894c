/*
 * Holds app-wide caches that are built lazily: an analytics tracker, a map of item definitions
 * read from the items table, and a map of theme colors keyed by name. getItemDic creates the map
 * and fills it from the database on first use. resetItemDic clears and refills that same map, so
 * callers already holding it see the new rows. getDic reads the saved theme number from private
 * preferences once and passes it to setColors; a later setColors call overwrites the color entries
 * in place.
 */
package dev.alvilix.rhythmcare;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {
    /**
     * Created on the first getTracker call and reused afterwards.
     */
    Tracker mTracker;
    /**
     * Keyed by the id taken from column 0 of each row; null until getItemDic first runs.
     */
    private HashMap<Long, ItemInfo> itemDic = null;
    private HashMap<String, Object> dic = null;

    /**
     * Synchronized so two threads cannot each build a separate tracker.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    public HashMap<Long, ItemInfo> getItemDic() {
        // The map is assigned before makeItemDicData runs because that method puts rows straight
        // into this field.
        if (itemDic == null) {
            itemDic = new HashMap<>();
            makeItemDicData();
        }
        return itemDic;
    }

    /**
     * Maps column positions 0 to 8 onto the ItemInfo constructor, so the items table's column
     * order must match. Column 7 becomes true only when it is greater than zero. A repeated id
     * overwrites the earlier entry. itemDic must already be non-null.
     */
    public void makeItemDicData() {
        // SQLite
        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql;
        sql = "SELECT * FROM items ORDER BY pos;";
        Cursor c = db.rawQuery(sql, null);

        // moveToFirst returns false for an empty table, so the loop body never runs and the map
        // stays empty.
        for(boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()){
            ItemInfo item = new ItemInfo(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getInt(7) > 0, c.getInt(8));
            itemDic.put(c.getLong(0), item);
        }

        c.close();
    }

    public synchronized HashMap<String, Object> getDic() {
        if (dic == null) {
            dic = new HashMap<>();
            SharedPreferences pref = getSharedPreferences("RhythmCare", MODE_PRIVATE);
            // With no stored preference the theme is 0, which falls to the blue default branch.
            int themeNumber = pref.getInt("themeColor", 0);
            setColors(themeNumber);
        }
        return dic;
    }

    /**
     * Any number other than 1, 2 or 3 uses the blue palette. Each palette pairs its base color
     * with a contrasting minusColor; for example, theme 2 (green) uses orange. dic must exist
     * first, so go through getDic.
     */
    public void setColors(int selectedThemeColor) {
        switch (selectedThemeColor) {
            case 1: // 1:PINK theme
                dic.put("baseColor", ContextCompat.getColor(this, R.color.pink));
                dic.put("baseColorDark", ContextCompat.getColor(this, R.color.pink_dark));
                dic.put("baseColorBright", ContextCompat.getColor(this, R.color.pink_bright));
                dic.put("baseColorHalf", ContextCompat.getColor(this, R.color.pink_half));
                dic.put("baseColorPressed", ContextCompat.getColor(this, R.color.pink_presed));
                dic.put("minusColor", ContextCompat.getColor(this, R.color.blue));
                break;
            case 2: // 2:GREEN theme
                dic.put("baseColor", ContextCompat.getColor(this, R.color.green));
                dic.put("baseColorDark", ContextCompat.getColor(this, R.color.green_dark));
                dic.put("baseColorBright", ContextCompat.getColor(this, R.color.green_bright));
                dic.put("baseColorHalf", ContextCompat.getColor(this, R.color.green_half));
                dic.put("baseColorPressed", ContextCompat.getColor(this, R.color.green_presed));
                dic.put("minusColor", ContextCompat.getColor(this, R.color.orange));
                break;
            case 3: // 3:ORANGE theme
                dic.put("baseColor", ContextCompat.getColor(this, R.color.orange));
                dic.put("baseColorDark", ContextCompat.getColor(this, R.color.orange_dark));
                dic.put("baseColorBright", ContextCompat.getColor(this, R.color.orange_bright));
                dic.put("baseColorHalf", ContextCompat.getColor(this, R.color.orange_half));
                dic.put("baseColorPressed", ContextCompat.getColor(this, R.color.orange_presed));
                dic.put("minusColor", ContextCompat.getColor(this, R.color.green));
                break;
            default: // 0:BLUE theme
                dic.put("baseColor", ContextCompat.getColor(this, R.color.blue));
                dic.put("baseColorDark", ContextCompat.getColor(this, R.color.blue_dark));
                dic.put("baseColorBright", ContextCompat.getColor(this, R.color.blue_bright));
                dic.put("baseColorHalf", ContextCompat.getColor(this, R.color.blue_half));
                dic.put("baseColorPressed", ContextCompat.getColor(this, R.color.blue_presed));
                dic.put("minusColor", ContextCompat.getColor(this, R.color.pink));
                break;
        }
        // These entries are written after the switch because nextDayColor and prevDayColor copy
        // values the chosen branch has just stored. For theme 1, nextDayColor becomes blue and
        // prevDayColor becomes pink_dark.
        dic.put("offIconColor", Color.argb(255, 150, 150, 150));
        dic.put("nextDayColor", dic.get("minusColor"));
        dic.put("prevDayColor", dic.get("baseColorDark"));
    }

    /**
     * Keeps the same map object rather than replacing it, so references returned earlier by
     * getItemDic reflect the reload.
     */
    public void resetItemDic() {
        itemDic.clear();
        Log.d("", "___itemDic"+itemDic.size());
        makeItemDicData();
        Log.d("", "+++itemDic"+itemDic.size());
    }
}
