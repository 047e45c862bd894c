/*
 * Owns the app's SQLite database through a single helper built on the first getInstance call. Its
 * onCreate runs when the database file is first opened and does not yet exist; it creates the
 * items, records, child_records and dic tables and seeds them. Seeding writes an install_date and
 * a generated user_id into dic, then inserts the preset items from getItemList. getItemList reads
 * the static mContext set by getInstance, so getInstance must run first. reloadDB closes the
 * current helper and installs a fresh one.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {
	
	// DB情報
	public final static String DB_NAME = "rhythmcare.db";
	/**
	 * onUpgrade makes no changes, so raising this number leaves existing tables as they are.
	 */
	public final static int DB_VERSION = 1;
	
	public final static String DB_TABLE_ITEM = "items";					// 項目情報
	public final static String DB_TABLE_RECORD = "records";				// 記録情報
	public final static String DB_TABLE_CHILD_RECORD = "child_records";	// 副記録情報
	public final static String DB_TABLE_DIC = "dic";					// Dictionary

	public final static String FOLDER = "RhythmCare";					// 対象フォルダ

	// 辞書に取得
	public static final int DIC_CATE_INFO = 0;
	
	/**
	 * Set only by the first getInstance call; getItemList depends on it.
	 */
	public static Context mContext;

	/**
	 * Read and replaced only inside the two synchronized static methods, so concurrent callers
	 * cannot both build a helper.
	 */
	private static DBHelper sSingleton = null;
	
	public static synchronized DBHelper getInstance(Context context) {
        if (sSingleton == null) {
        	mContext = context;
        	sSingleton = new DBHelper(context);
        }
        return sSingleton;
    }

	public static synchronized void reloadDB(Context context) {
        // A new helper is created each call, after the old one closes its database; mContext
        // keeps the context from the first getInstance.
        if (sSingleton != null) {
            sSingleton.close();
        }
        sSingleton = null;
        sSingleton = new DBHelper(context);
    }
	
	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not yet exist, on the first
	 * getReadableDatabase or getWritableDatabase. IF NOT EXISTS turns creating a table that
	 * already exists into a no-op.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// 項目情報
		db.execSQL("CREATE TABLE IF NOT EXISTS items(id INTEGER PRIMARY KEY AUTOINCREMENT,dataType INTEGER NOT NULL,name TEXT NOT NULL,unit TEXT,icon TEXT NOT NULL,activeDay TEXT,extra TEXT, inUse INTEGER NOT NULL, pos INTEGER NOT NULL);");

		// 記録情報
		db.execSQL("CREATE TABLE IF NOT EXISTS records(id INTEGER PRIMARY KEY AUTOINCREMENT,itemId INTEGER NOT NULL,date TEXT NOT NULL,value TEXT,subValue TEXT,textValue TEXT, extra TEXT);");

		// 副記録情報
		db.execSQL("CREATE TABLE IF NOT EXISTS child_records(id INTEGER PRIMARY KEY AUTOINCREMENT,itemId INTEGER NOT NULL,date TEXT NOT NULL,value TEXT,subValue TEXT,textValue TEXT, extra TEXT);");
		
		// Dictionary情報
		db.execSQL("CREATE TABLE IF NOT EXISTS dic(id INTEGER PRIMARY KEY AUTOINCREMENT,category INT NOT NULL,key TEXT NOT NULL UNIQUE,value TEXT NOT NULL,extra TEXT);");	// 辞書
		
		// ItemInfo初期設定
		List<ItemInfo> items = getItemList();
		
		// Holds whichever statement is current, so the finally can close it if an insert throws
		// midway.
		SQLiteStatement st1 = null;
		try {
			
			// 初回起動日付
			String dateStr = Utility.getDateStr(new Date());
			st1 = db.compileStatement("INSERT INTO dic (category, key, value) values (?,?,?);");
			st1.bindLong(1, DIC_CATE_INFO);
			st1.bindString(2, "install_date");
			st1.bindString(3, dateStr);
			
			// レコード挿入
			st1.executeInsert();
			st1.close();

			// ユニークID作成
			st1 = db.compileStatement("INSERT INTO dic (category, key, value) values (?,?,?);");
			st1.bindLong(1, DIC_CATE_INFO);
			st1.bindString(2, "user_id");
			// The dic key column is UNIQUE, so each of these two keys can exist only once.
			st1.bindString(3, makeUserID());
			
			// レコード挿入
			st1.executeInsert();
			st1.close();

			
			for (int i=0;i<items.size();i++) {
				
				// A fresh statement is compiled for each item, so no binding carries over from the
				// item before. The id stays NULL for AUTOINCREMENT, and any optional field left
				// unbound is stored as NULL.
				st1 = db.compileStatement("INSERT INTO items VALUES(?,?,?,?,?,?,?,?,?);");
				
				ItemInfo item = items.get(i);
				
				// IDはAutoIncrement
				st1.bindLong(2, item.dataType);
				st1.bindString(3, item.name);
				
				if(item.unit != null){
					st1.bindString(4, item.unit);
				}

				if(item.icon != null){
					st1.bindString(5, item.icon);
				}

				if(item.activeDay != null){
					st1.bindString(6, item.activeDay);
				}

				if(item.extra != null){
					st1.bindString(7, item.extra);
				}

				// bool値
				st1.bindLong(8, (item.inUse)?1:0);

				// pos is the list index, so the twelve presets get pos 0 to 11 in list order.
				st1.bindLong(9, i);

				st1.executeInsert();
				st1.close();
			}
		} finally {
			if(st1 != null){
				st1.close();
			}
		}

	}

	// プリセット情報取得
	public static List<ItemInfo> getItemList(){
		
		// Uses mContext, which getInstance sets; calling this before getInstance throws
		// NullPointerException.
		Resources res = mContext.getResources();
		
		List<ItemInfo> itemList = new ArrayList<ItemInfo>();
		
		// The language string resource selects the set. Both sets hold the same twelve data types
		// and icons in the same order and differ only in names and units.
		if(res.getString(R.string.language).equals("japanese")){
			itemList.add(new ItemInfo(2, ItemInfo.DT_GRAPH_VIEWER,"Graph Viewer", null, "icon_graph_viewer", null, null, true,0));	// Graph
			
			itemList.add(new ItemInfo(2, ItemInfo.DT_DCM_SINGLE,"体重", "kg", "icon_weight", null, null, true,1));

			itemList.add(new ItemInfo(4, ItemInfo.DT_FIVE_STARS,"お通じ", null, "icon_toilet", null, null, true,3));

			itemList.add(new ItemInfo(6, ItemInfo.DT_INT_DUAL,"血圧", "mmHg", "icon_blood_pressure", null, null, true,5));

			itemList.add(new ItemInfo(8, ItemInfo.DT_CHECK_BOX,"サプリ飲む", null, "icon_pill3", null, null, true,7));
			itemList.add(new ItemInfo(8, ItemInfo.DT_COUNTER,"腹筋", "回", "icon_situp", null, null, true,7));

			itemList.add(new ItemInfo(5, ItemInfo.DT_TIME_ZONE_HM,"睡眠時間", "時:分", "icon_moon", null, null, true,4));
			itemList.add(new ItemInfo(3, ItemInfo.DT_INT_MULTI_VALUE,"買い物ノート", "円", "icon_cart", null, null, true,2));
			itemList.add(new ItemInfo(13, ItemInfo.DT_TEXT,"メモ", null, "icon_pen", null, null, true,12));
			itemList.add(new ItemInfo(11, ItemInfo.DT_INT_SINGLE,"歩数", "歩", "icon_shoes", null, null, false,10));
			itemList.add(new ItemInfo(2, ItemInfo.DT_DCM_SINGLE,"ウエスト", "cm", "icon_measure", null, null, false,1));
			itemList.add(new ItemInfo(9, ItemInfo.DT_DCM_SINGLE,"体温", "℃", "icon_thermometer", null, null, false,8));
			
		}else{
			itemList.add(new ItemInfo(2, ItemInfo.DT_GRAPH_VIEWER,"Graph Viewer", null, "icon_graph_viewer", null, null, true,0));	// Graph

			itemList.add(new ItemInfo(2, ItemInfo.DT_DCM_SINGLE,"Weight", "lbs", "icon_weight", null, null, true,1));

			itemList.add(new ItemInfo(4, ItemInfo.DT_FIVE_STARS,"Bowel", null, "icon_toilet", null, null, true,3));

			itemList.add(new ItemInfo(6, ItemInfo.DT_INT_DUAL,"BP", "mmHg", "icon_blood_pressure", null, null, true,5));

			itemList.add(new ItemInfo(8, ItemInfo.DT_CHECK_BOX,"Supplement", null, "icon_pill3", null, null, true,7));
			itemList.add(new ItemInfo(8, ItemInfo.DT_COUNTER,"Sit up", null, "icon_situp", null, null, true,7));

			itemList.add(new ItemInfo(5, ItemInfo.DT_TIME_ZONE_HM,"Sleep", "h:m", "icon_moon", null, null, true,4));
			itemList.add(new ItemInfo(3, ItemInfo.DT_INT_MULTI_VALUE,"Shopping", "$", "icon_cart", null, null, true,2));
			itemList.add(new ItemInfo(13, ItemInfo.DT_TEXT,"Diary", null, "icon_pen", null, null, true,12));
			itemList.add(new ItemInfo(11, ItemInfo.DT_INT_SINGLE,"Steps", null, "icon_shoes", null, null, false,10));
			itemList.add(new ItemInfo(2, ItemInfo.DT_DCM_SINGLE,"Waist", "in", "icon_measure", null, null, false,1));
			itemList.add(new ItemInfo(9, ItemInfo.DT_DCM_SINGLE,"BT", "℉", "icon_thermometer", null, null, false,8));
		}

		return itemList;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	// ユニークIDの作成
	private String makeUserID(){
		
		Calendar mCal = Calendar.getInstance();
		String localeName = Locale.getDefault().toString();
		// Math.random returns a value in [0, 1), so this number ranges from 1 to 65536.
		String randomStr = "-" + (int)(Math.random() * 65536 + 1);
		String year = "-" + mCal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1. Locale.JAPAN keeps the digits ASCII and each
		// field zero-padded.
		String month = String.format(Locale.JAPAN, "-%02d", mCal.get(Calendar.MONTH) + 1);
		String day = String.format(Locale.JAPAN, "-%02d", mCal.get(Calendar.DATE));
		String hour = String.format(Locale.JAPAN, "-%02d", mCal.get(Calendar.HOUR_OF_DAY));
		String minute = String.format(Locale.JAPAN, "-%02d", mCal.get(Calendar.MINUTE));
		String second = String.format(Locale.JAPAN, "-%02d", mCal.get(Calendar.SECOND));
		String msec = String.format(Locale.JAPAN, "-%03d", mCal.get(Calendar.MILLISECOND));
		// The result is the default locale name followed by dash-separated random number, year,
		// month, day, hour, minute, second and milliseconds.
		String uniqueUserId = localeName + randomStr + year + month + day + hour + minute + second + msec;
		
		Log.d("", ">>>>>>> userID:" + uniqueUserId);
		
		return uniqueUserId;
	}
}
