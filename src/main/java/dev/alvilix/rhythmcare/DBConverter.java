/*
 * Copies an iOS export of the app's SQLite data into the app's own items, records and
 * child_records tables; the export is read from a fixed file under external storage. The
 * constructor opens both databases and sizes the progress total. importIOSDB then runs a
 * background task that empties the tables and calls makeItems, makeRecords and makeChildRecords in
 * that order. makeItems fills itemDic, which maps each iOS type id to its written ItemInfo
 * carrying the new Android row id, and both record passes read that map to set each row's itemId.
 * Progress flows through the shared count field to callBack, which must be set before the import
 * starts.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DBConverter {
	
	// DB取得
	Context context;
	MyApplication app;

	public SQLiteDatabase currentDB;	// 内部（現在の）DB
	/**
	 * Stays null when the export file is absent or cannot be opened, and total then stays 0.
	 */
	public SQLiteDatabase iOSdb;	// iOSからのインポートDB
	
	public final String FOLDER = "RhythmCare";
	public final String DB_NAME = "RhythmCare.sqlite3";
	
	/**
	 * didChangeStates receives the running count, to be compared with total; didConvert fires
	 * once, after doInBackground has returned normally.
	 */
	public interface DBConverterCallBack {
		void didChangeStates(long count);
		void didConvert();
	}
	
	public DBConverterCallBack callBack;

	/**
	 * Built lazily by getDataTypeConverter; maps iOS dataType codes to ItemInfo type constants.
	 */
	HashMap<Integer, Integer> mConverter = null;
	
	/**
	 * Filled by writeItemInfo and keyed by the iOS type id. Each stored ItemInfo already holds the
	 * new items row id, so the record passes read item.id as the row's itemId.
	 */
	private HashMap<Long, ItemInfo> itemDic = new HashMap<Long, ItemInfo>();

	public long total;
	/**
	 * Raised once for every row read from the export and once for every row written, and never
	 * reset, so a second import on the same instance continues from the earlier value.
	 */
	public long count = 0; // callBackで利用
	
	public void setCallBack(DBConverterCallBack _callBack){
		callBack = _callBack;
	}

	public DBConverter(Context _context) {
		context = _context;
		
		app = (MyApplication)context.getApplicationContext();

		// iPhone側の構成は把握済みなので、直接SQLでアクセスする。
		// マイDB取得、Cursor処理のため、利用
		DBHelper mHelper = DBHelper.getInstance(context);
		// Every write of the import goes through this one connection, so the write methods'
		// transactions nest inside importIOSDB's transaction.
		currentDB = mHelper.getWritableDatabase();

		// iOSからのDB（インポート時に利用）
		String filename = Environment.getExternalStorageDirectory().getPath() + "/" + FOLDER + "/" + DB_NAME;

		File f = new File(filename);
		if (! f.exists()) {
			Log.d("", DB_NAME + "が見つかりません");
		}else{
			try {
				iOSdb = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				Log.d("", "読み込み失敗");
			}
			
			if(iOSdb != null){
				long itemCount = DatabaseUtils.queryNumEntries(iOSdb ,"types");			// items - typeのテーブル
				long recordCount = DatabaseUtils.queryNumEntries(iOSdb ,"records");		// records
				long subRecordCount = DatabaseUtils.queryNumEntries(iOSdb ,"subRecords");	// child_records - subRecordsのテーブル
				
				// 進捗取得用に利用
				total = itemCount + recordCount + subRecordCount;
				// Each source row bumps count once when read and once more when written, hence the
				// doubling: 3 types, 10 records and 2 subRecords give total 30. Rows of an
				// unmapped type are read but not written, so count can end below total.
				total *= 2;
			}
		}
	}

	// マスタ系DBを独自に作成、入れ替え実施
	public void importIOSDB() {
		
		final long start = System.currentTimeMillis();

		// doInBackground runs on a worker thread, so didChangeStates is called off the main
		// thread, while onPostExecute and didConvert run on the main thread.
		final AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				
				// One transaction holds the deletes and every write, so an import that fails
				// midway leaves the tables as they were.
				currentDB.beginTransaction();
				try {
					// 現在のtableを削除
					deleteTables();

					// 入れ替え処理
					makeItems();
					// Must follow makeItems, because record rows find their item through itemDic,
					// which only writeItemInfo fills.
					makeRecords();
					makeChildRecords();
					currentDB.setTransactionSuccessful();
				} finally {
					currentDB.endTransaction();
					// Closed whether the import succeeds or throws, so importing again needs a new
					// DBConverter, whose constructor reopens the file.
					iOSdb.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				app.resetItemDic();	// ItemDBを更新
				callBack.didConvert();
				
				// Both timings count from start, captured before the task was queued, so they
				// include any wait before doInBackground began.
				Log.d("", ">>> Fin Time:"+((double)(System.currentTimeMillis() - start)/1000));

				Toast.makeText(context, "complete! "+((double)(System.currentTimeMillis() - start)/1000), Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}
		};
		mTask.execute();
	}
	
	
	/*==============================================
	 * 	table削除
	 * 
	 ==============================================*/
	private void deleteTables(){
		
		// These deletes run inside importIOSDB's transaction, so a later failure rolls them back.
		// DELETE keeps the AUTOINCREMENT counters, so new ids continue above the old maximum.
		currentDB.execSQL("DELETE FROM items");
		currentDB.execSQL("DELETE FROM records");
		currentDB.execSQL("DELETE FROM child_records");
	}
	
	
	// MARK: - 項目処理
	/*----------------------------------------------
	 * 	Items
	 * 　<>Android
	 * 
	 ----------------------------------------------*/
	private void makeItems() {

		// iOS;displist レコード取得
		List<Long> iosList = new ArrayList<Long>();
		// ORDER BY id yields display order. Column 1 holds the type id shown in each slot, and its
		// index in iosList later becomes that item's pos.
		String sql = "SELECT * FROM displist ORDER BY id;";
		Cursor c1 = iOSdb.rawQuery(sql, null);
		for (boolean isEof = c1.moveToFirst(); isEof; isEof = c1.moveToNext()) {
			
			Long itemId = c1.getLong(1); // idNum列
			iosList.add(itemId);
		}
		c1.close();
		
		// iOS;types レコード取得
		List<TypeInfo> typesList = new ArrayList<TypeInfo>();
		sql = "SELECT * FROM types;";
		c1 = iOSdb.rawQuery(sql, null);

		for (boolean isEof = c1.moveToFirst(); isEof; isEof = c1.moveToNext()) {

			// Column 0 is the type id and column 1 its dataType; the constructor takes dataType
			// first, hence the swapped indices.
			TypeInfo types = new TypeInfo(c1.getInt(1), c1.getLong(0), c1.getString(2),c1.getString(3),c1.getString(4),c1.getString(5),c1.getString(6));
			typesList.add(types);
			
			count++;
			// Counts every types row as it is read, including those that typeInfoToItemInfo later
			// drops.
			callBack.didChangeStates(count);
		}
		c1.close();
		
		List<ItemInfo> itemList = typeInfoToItemInfo(iosList, typesList);
		
		writeItemInfo(itemList);
		
	}
	
	// MARK: - Item書き出し
	public void writeItemInfo(List<ItemInfo> _itemList){
		
		// Joins importIOSDB's transaction as a nested one. If it ends without
		// setTransactionSuccessful, Android marks the outer transaction to roll back as well.
		currentDB.beginTransaction(); // トランザクション開始

		// Parameter 1 (id) is never bound, so NULL goes in and SQLite assigns the next
		// AUTOINCREMENT id, which executeInsert returns. Parameters 2 to 9 follow the items
		// columns: dataType, name, unit, icon, activeDay, extra, inUse, pos.
		SQLiteStatement st1 = currentDB.compileStatement("INSERT INTO items VALUES(?,?,?,?,?,?,?,?,?);");
		try {
			// Android用DB作成
			for (ItemInfo item: _itemList) {
				st1.bindLong(2, item.dataType);
				
				if(item.name != null){
					st1.bindString(3, item.name);
				}else{
					st1.bindNull(3);
				}

				if(item.unit != null){
					st1.bindString(4, item.unit);
				}else{
					st1.bindNull(4);
				}

				if (item.icon != null) {
					st1.bindString(5, item.icon);
				}

				if (item.activeDay != null) {
					st1.bindString(6, item.activeDay);
				}else{
					st1.bindNull(6);
				}

				if (item.extra != null) {
					st1.bindString(7, item.extra);
				}else{
					st1.bindNull(7);
				}

				st1.bindLong(8, ((item.inUse) ? 1:0));
				st1.bindLong(9, item.pos);

				// レコード挿入
				long androidDataTypeID = st1.executeInsert();

				// IosとAndroidのデータ型IDの紐付けを保存
				long iosDataTypeID = item.id;
				// The id is overwritten in place, from the iOS idNum to the new row id, and the
				// item is then stored under the old id. For example, iOS type 7 inserted as row 42
				// gives the itemDic entry 7 → item with id 42.
				item.id = androidDataTypeID;
				itemDic.put(iosDataTypeID, item);
				
				
				count++;
				callBack.didChangeStates(count);
			}
			currentDB.setTransactionSuccessful();

		} finally {
			if(st1 != null){
				st1.close();
			}
			currentDB.endTransaction();
		}
	}

	
	// MARK: - 記録処理
	/*----------------------------------------------
	 * 	Records
	 * 
	 ----------------------------------------------*/
	private void makeRecords() {

		// iOS;数値処理
		List<RC_Data> iosRecordList = new ArrayList<RC_Data>();
		
		// データ取得
		String sql = "SELECT * FROM records;";
		Cursor c = iOSdb.rawQuery(sql, null);
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
			
			// Yields null when the record's type was dropped as unmapped or is absent; the write
			// pass then skips the row.
			ItemInfo item = itemDic.get(c.getLong(1));
			
			Date date = Utility.getDateFromText(c.getString(2));	// 日付
			
			Number value;
			// Values are text in the export. A null stays null; any other string must parse as a
			// double, or NumberFormatException ends the import and importIOSDB's transaction rolls
			// back.
			if(c.getString(3) == null){
				value = null;
			}else{
				value = Double.parseDouble(c.getString(3));		// 値1
			}
			
			Double subValue;
			if(c.getString(4) == null){
				subValue = null;
			}else{
				subValue = Double.parseDouble(c.getString(4));	// サブ値
			}
			
			// Column 0 is the iOS record id, column 1 the type id and column 2 the date text;
			// columns 5 and 6 pass through unchanged.
			RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
			
			iosRecordList.add(data);
			
			count++;
			callBack.didChangeStates(count);
			
		}
		c.close();
		
		writeRecords(iosRecordList);

	}
	
	// MARK: - Record書き出し
	public void writeRecords(List<RC_Data> _recordList){

		currentDB.beginTransaction(); // トランザクション開始

		// The statement is reused for every row, and bindings persist between executions, so each
		// nullable parameter is bound to NULL explicitly when absent. Parameter 1 (id) stays
		// unbound, so SQLite assigns it.
		SQLiteStatement st1 = currentDB.compileStatement("INSERT INTO records VALUES(?,?,?,?,?,?,?);");
		try {
			
			// Android用DB作成
			for (RC_Data data: _recordList) {
				
				// A record of a type skipped as unmapped has no item and is not written.
				if (data.item == null) continue;

				// IDはAutoIncrement
				st1.bindLong(2, data.item.id);

				// 日付
				st1.bindString(3, Utility.getDateStr(data.date));
				
				// 記録値
				if(data.value != null){
					// Integer-type items store String.valueOf of the parsed value. Other items get
					// two decimals, with Locale.JAPAN fixing a period as the separator, so 72.456
					// becomes "72.46".
					st1.bindString(4, (data.item.isInteger())?String.valueOf(data.value):String.format(Locale.JAPAN, "%4.2f", data.value.doubleValue()));
				}else{
					st1.bindNull(4);
				}

				// サブ記録値
				if(data.subValue != null){
					st1.bindString(5, (data.item.isInteger())?String.valueOf(data.subValue):String.format(Locale.JAPAN, "%4.2f", data.subValue.doubleValue()));
				}else{
					st1.bindNull(5);
				}

				// テキスト
				if(data.textValue != null){
					st1.bindString(6, data.textValue);
				}else{
					st1.bindNull(6);
				}

				// Extra
				if(data.extra != null){
					st1.bindString(7, data.extra);
				}else{
					st1.bindNull(7);
				}

				// レコード挿入
				st1.executeInsert();

				count++;
				callBack.didChangeStates(count);

			}
			
			currentDB.setTransactionSuccessful();

		} finally {
			if(st1 != null){
				st1.close();
			}
			currentDB.endTransaction();
		}

	}
	

	// MARK: - 記録,サブ処理
	/*----------------------------------------------
	 * 	Records
	 * 
	 ----------------------------------------------*/
	private void makeChildRecords() {

		// iOS;数値処理
		List<RC_Data> iosChildRecordList = new ArrayList<RC_Data>();
		
		// データ取得
		String sql = "SELECT * FROM subRecords;";
		// Same column layout and parsing as makeRecords; only the source and target tables differ.
		Cursor c = iOSdb.rawQuery(sql, null);
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
			
			ItemInfo item = itemDic.get(c.getLong(1));
			
			Date date = Utility.getDateFromText(c.getString(2));	// 日付
			
			Number value;
			if(c.getString(3) == null){
				value = null;
			}else{
				value = Double.parseDouble(c.getString(3));		// 値1
			}
			
			Double subValue;
			if(c.getString(4) == null){
				subValue = null;
			}else{
				subValue = Double.parseDouble(c.getString(4));	// サブ値
			}

			RC_Data data = new RC_Data(item, c.getLong(0), date, value, subValue, c.getString(5), c.getString(6));
			
			iosChildRecordList.add(data);
			
			count++;
			callBack.didChangeStates(count);
			
		}
		c.close();
		
		writeChildRecords(iosChildRecordList);
		
	}

	// MARK: - Sub-Record書き出し
	public void writeChildRecords(List<RC_Data> _childRecordList){

		currentDB.beginTransaction(); // トランザクション開始

		// recordsとchildRecordsのテーブル名だけが異なる
		SQLiteStatement st1 = currentDB.compileStatement("INSERT INTO child_records VALUES(?,?,?,?,?,?,?);");
		try {
			
			// Android用DB作成
			for (RC_Data data: _childRecordList) {
				
				// A record of a type skipped as unmapped has no item and is not written.
				if (data.item == null) continue;

				// IDはAutoIncrement
				st1.bindLong(2, data.item.id);

				// 日付
				st1.bindString(3, Utility.getDateStr(data.date));
				
				// 記録値
				if(data.value != null){
					st1.bindString(4, (data.item.isInteger())?String.valueOf(data.value):String.format(Locale.JAPAN, "%4.2f", data.value.doubleValue()));
				}else{
					st1.bindNull(4);
				}

				// サブ記録値
				if(data.subValue != null){
					st1.bindString(5, (data.item.isInteger())?String.valueOf(data.subValue):String.format(Locale.JAPAN, "%4.2f", data.subValue.doubleValue()));
				}else{
					st1.bindNull(5);
				}

				// テキスト
				if(data.textValue != null){
					st1.bindString(6, data.textValue);
				}else{
					st1.bindNull(6);
				}

				// Extra
				if(data.extra != null){
					st1.bindString(7, data.extra);
				}else{
					st1.bindNull(7);
				}

				// レコード挿入
				st1.executeInsert();

				count++;
				callBack.didChangeStates(count);

			}
			
			currentDB.setTransactionSuccessful();

		} finally {
			if(st1 != null){
				st1.close();
			}
			currentDB.endTransaction();
		}

		long recodeCount = DatabaseUtils.queryNumEntries(currentDB ,"records");
		Log.d(">>>", "+++ post child_recodeCount : "+ recodeCount);
	}

	
	
	// MARK: - Convert処理
	/**
	 * iPhoneのデータ型IDから、AndroidのデータIDに変換する。
	 */
	public int convertDataType(int _iosDataTypeID){

		// Returns -1 for a code with no entry. For example, code 11 is absent, so that type gets
		// -1 and typeInfoToItemInfo drops it.
		Integer convertedDataType = getDataTypeConverter().get(_iosDataTypeID);
		if(convertedDataType == null){
			return -1;
		}else{
			return convertedDataType;
		}
	}

	/**
	 * Built once per instance on first use, without synchronization; codes 1–10, 12–17, 50 and 51
	 * are mapped.
	 */
	public HashMap<Integer, Integer> getDataTypeConverter() {
		if (mConverter == null) {
			mConverter = new HashMap<Integer, Integer>();

			mConverter.put(1, ItemInfo.DT_INT_SINGLE);
			mConverter.put(2, ItemInfo.DT_INT_DUAL);
			mConverter.put(3, ItemInfo.DT_INT_100);
			mConverter.put(4, ItemInfo.DT_DCM_SINGLE);
			mConverter.put(5, ItemInfo.DT_DCM_DUAL);
			mConverter.put(6, ItemInfo.DT_DCM_100);

			mConverter.put(7, ItemInfo.DT_TIME_HM);
			mConverter.put(8, ItemInfo.DT_TIME_HMS);
			mConverter.put(9, ItemInfo.DT_TIME_ZONE_HM);
			mConverter.put(10, ItemInfo.DT_CHECK_BOX);

			mConverter.put(12, ItemInfo.DT_FIVE_STARS);
			mConverter.put(13, ItemInfo.DT_COUNTER);
			mConverter.put(14, ItemInfo.DT_TEXT);
			mConverter.put(15, ItemInfo.DT_INT_MULTI_VALUE);

			mConverter.put(16, ItemInfo.DT_DCM_MULTI_VALUE);
			mConverter.put(17, ItemInfo.DT_TIME_MULTI_VALUE_HMS);

			mConverter.put(50, ItemInfo.DT_GRAPH_VIEWER);	// Graph
			mConverter.put(51, ItemInfo.DT_SEPARATOR);
		}
		return mConverter;
	}
	
	// iOS;dataItems情報
	public class iosData {
		long typeId;
		long idNum;
		String value;
		String subValue;
		String textValue;
		String date;
		String extra;
		
		public iosData(long _typeId, long _idNum, String _val, String _subVal, String _textVal, String _date, String _extra) {

			typeId = _typeId;
			idNum = _idNum;
			value = _val;
			subValue = _subVal;
			textValue = _textVal;
			date = _date;
			extra = _extra;			
		}
	}
	
	// iOS;types
	public class TypeInfo {
		long idNum;		// idNum
		int dataType;	// dataType
		String title;	// title
		String unitName;// unitName
		String imgName;	// imgName
		String activeDay;	// activeDays
		String extra;	// etc

		public TypeInfo(int dtType, long id, String dtTitle, String dtUnit, String img, String activeD, String ext) {

			dataType = dtType;
			idNum = id;
			title = dtTitle;
			unitName = dtUnit;
			imgName = img;
			activeDay = activeD;
			extra = ext;
		}
	}

	
	/**
	 * Turns types rows into ItemInfo objects in types order and drops those whose dataType has no
	 * mapping. A type listed in displist takes its list index as pos and is in use; an unlisted
	 * type is not in use and gets the next position after the list. Example: displist [7, 3] with
	 * types 3, 7 and 9 gives pos 1, 0 and 2, and type 9 is not in use.
	 */
	public List<ItemInfo> typeInfoToItemInfo(List<Long> _iosList, List<TypeInfo> _typesList){
		
		// iPhoneは表示順でid参照となっているが、Androidはitemのpos項目で保持する。
		HashMap<Long, Integer> dispIdAndPosDic = new HashMap<Long, Integer>();	// key:idNum value:pos

		for(int i=0;i<_iosList.size();i++){
			
			Long dispId = _iosList.get(i);
			// A duplicate id keeps its last index, which leaves the map with fewer entries than
			// the list, so index below starts at the distinct count.
			dispIdAndPosDic.put(dispId, i);
		}
		
		List<ItemInfo> convertedList = new ArrayList<ItemInfo>();

		// 前回のindexのmax値を+1
		int index = dispIdAndPosDic.size();
		
		for (TypeInfo type : _typesList) {

			// 対象IDのキーを取得、なければスキップ
			int androidDataTypeID = convertDataType(type.dataType);

			// A dropped type still holds its displist slot, so the kept positions can have gaps.
			if (androidDataTypeID < 0) {
				continue;
			}

			// 表示する、どの順番か
			Integer convertedPos = dispIdAndPosDic.get(type.idNum);

			long idNum = type.idNum;
			String name = type.title;
			String unit = type.unitName;
			// Every item gets an icon name, even when imgName is null, in which case it becomes
			// "icon_null".
			String icon = "icon_" + type.imgName;
			String activeDay = type.activeDay;
			String extra = type.extra;

			boolean inUse = (convertedPos != null);

			
			
			if (convertedPos == null) {
				convertedPos = index;
				index++;
			}

			ItemInfo newItem = new ItemInfo(idNum, androidDataTypeID, name, unit, icon, activeDay, extra, inUse, convertedPos);

			convertedList.add(newItem);
		}

		return convertedList;
	}
}
