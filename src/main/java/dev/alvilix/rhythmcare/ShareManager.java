/*
 * Exports data in one of three ways, with the constructor fixing which: it can save a JPEG
 * snapshot of a view, write a CSV of a given list of records for a single item, or write a CSV of
 * several items covering whole months. Every constructor calls commonInit, which creates a folder
 * under the app cache directory and reads the resources. doTask then runs the chosen job. For CSV
 * jobs, a make method first fills _csv and saveCSV then writes it to a fixed file name,
 * overwriting the previous file. Every CSV begins with a title row, then a row of item names, then
 * a row of units, and then one data row per date or per record.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ShareManager {

	/**
	 * Task codes set by the constructors and read by the switch in doTask.
	 */
	final int TASK_CAPTURE = 0;
	final int TASK_CSV_SINGLE = 1;
	final int TASK_CSV_MULTI = 2;

	Context _context = null;
	View _screen = null;
	Resources res = null;
	Model _model = null;
	int _task;

	/**
	 * Built by makeSingleCSV_data or makeMultiCSV_infoList, and stays null until one of them runs.
	 */
	StringBuffer _csv = null;
	/**
	 * The number of months before the current month that the multi-item CSV covers.
	 */
	int _period;
	List<ItemInfo> _infoList = null;
	List<RC_Data> _dataList = null;

	boolean isJapanese = false;

	// ------------------------------------------------------
	// path
	String path = null;
	String shareFolderName = "docs";

	String imgFileNmae = "capture.jpeg";
	String csvFileName = "rhythmcare.csv";

	/**
	 * The last file written, replaced on each save.
	 */
	File _file = null;

	// ------------------------------------------------------
	// constructor
	public ShareManager(Context context, View screen) {
		_task = TASK_CAPTURE;
		_context = context;
		_screen = screen;
		commonInit();
	}

	// -------------------------
	public ShareManager(Context context, Model model, List<ItemInfo> infoList,
			int period) {
		_task = TASK_CSV_MULTI;
		_context = context;
		_model = model;
		_infoList = infoList;
		_period = period;

		commonInit();
	}

	// -------------------------
	public ShareManager(Context context, List<RC_Data> dataList) {

		_task = TASK_CSV_SINGLE;
		_context = context;
		_dataList = dataList;

		commonInit();
	}

	// -------------------------------------
	private void commonInit() {

		// The path ends in a slash, so file names are appended to it directly.
		StringBuilder sb = new StringBuilder();
		path = sb.append(_context.getCacheDir().toString()).append("/")
				.append(shareFolderName).append("/").toString();

		File docFolder = new File(path);
		// mkdirs returns false without throwing when the folder already exists, so repeated
		// construction is harmless.
		docFolder.mkdirs();

		res = _context.getResources();
		isJapanese = res.getString(R.string.language).equals("japanese");
	}

	// ------------------------------------------------------------------
	public void doTask() throws FileNotFoundException, IOException {
		
		switch (_task) {
		case TASK_CAPTURE:
			// getViewCapture returns null when the view yields no drawing cache, and the capture
			// then fails as an IOException.
			Bitmap bmp = getViewCapture();
			if (bmp == null) {
				throw new IOException("no capture");
			}
			saveCapture(bmp);
			break;

		case TASK_CSV_SINGLE:
			// The CSV text is built before it is saved, because saveCSV reads _csv.
			makeSingleCSV_data();
			saveCSV();
			break;

		case TASK_CSV_MULTI:
			makeMultiCSV_infoList();
			saveCSV();
			break;
		}
	}

	// ----------------------------------------------------------------------------
	// save capture .....................................................................................
	public void saveCapture(Bitmap capture) throws FileNotFoundException, IOException {

		// The stream is opened without append, so each capture overwrites the last; an error while
		// closing is only printed.
		_file = new File(path + imgFileNmae);
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(_file, false);
			capture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();

		} finally {
			if (fos != null) {
				try {
					fos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ................................................................................
	public Bitmap getViewCapture() {

		// Switching the cache off and on and then destroying it makes getDrawingCache render the
		// view as it is now.
		_screen.setDrawingCacheEnabled(false);
		_screen.setDrawingCacheEnabled(true);
		_screen.destroyDrawingCache();

		Bitmap orgCache = _screen.getDrawingCache();

		Bitmap cache = (orgCache == null) ? null : Bitmap
				.createBitmap(orgCache);

		// The cache is switched off only when a capture was produced.
		if (cache != null) {
			_screen.setDrawingCacheEnabled(false);
		}
		return cache;
	}

	// --------------------------------------------------------------------------
	// save CSV
	// -----------------------------------------

	public void saveCSV() throws FileNotFoundException, IOException {

		String data = this._csv.toString();

		_file = new File(path + csvFileName);
		FileOutputStream fos = null;

		PrintWriter writer = null;
		try {
			fos = new FileOutputStream(_file, false);
			// -----------------
			// Add a BOM code
			// ------------------

			fos.write(0xef);
			fos.write(0xbb);
			fos.write(0xbf);
			// ------------------
			writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			writer.append(data);
			// Closing the writer flushes its buffered text into fos.
			writer.close();

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// -----------------------------------------
	// make single CSV
	// -----------------------------------------
	public void makeSingleCSV_data() {

		MyApplication app = (MyApplication) _context.getApplicationContext();
		HashMap<Long, ItemInfo> itemDic = app.getItemDic();

		_csv = new StringBuffer();

		RC_Data topData = _dataList.get(0);
		// Column layout comes from the app's item table, looked up by the id of the first record's
		// item.
		ItemInfo info = itemDic.get(topData.item.id);
		StringBuilder sb = new StringBuilder();

		_csv.append("RhythmCare");
		_csv.append("\n");

		String datetxt = sb.append(res.getString(R.string.date)).append(",")
				.toString();
		sb = new StringBuilder();

		_csv.append(datetxt);

		// Items with multi or sub values get two title cells, both carrying the item name.
		if (info.hasMultiValue()) {
			sb = new StringBuilder();
			String format = sb.append("\"%s\"").append(",").append("\"%s\"")
					.toString();
			String text = String.format(Locale.JAPAN, format, info.name,
					info.name);
			_csv.append(text);

		} else if (info.hasSubValue()) {
			sb = new StringBuilder();
			String format = sb.append("\"%s\"").append(",").append("\"%s\"")
					.toString();
			String text = String.format(Locale.JAPAN, format, info.name,
					info.name);
			_csv.append(text);

		} else {
			String text = String.format(Locale.JAPAN, "\"%s\"", info.name);
			_csv.append(text);
		}

		if (info.canComment()) {
			String text = String.format(Locale.JAPAN, ",\"%s\"", info.name);
			_csv.append(text);
		}

		_csv.append("\n"); 
		// A unit such as kg becomes (kg); with no unit the cells hold empty quotes.
		String unitName = "";
		if (info.unit != null && !info.unit.equals("")) {
			unitName = "(" + info.unit + ")";
		}

		// For multi-value items the second cell holds the label heading instead of a second value.
		if (info.hasMultiValue()) {
			sb = new StringBuilder();
			String format = sb.append(",\"%s\",%s").toString();
			String text = String.format(Locale.JAPAN, format, unitName,
					res.getString(R.string.label));
			_csv.append(text);

		} else if (info.hasSubValue()) {
			sb = new StringBuilder();
			if (info.isTime()) {
				String format = sb.append(",\"START %s\",\"END %s\"")
						.toString();
				String text = String.format(Locale.JAPAN, format, unitName,
						unitName);
				_csv.append(text);

			} else {
				String format = sb.append(",\"A %s\",\"B %s\"").toString();
				String text = String.format(Locale.JAPAN, format, unitName,
						unitName);
				_csv.append(text);
			}

		} else {
			String format = sb.append(",\"%s\"").toString();
			String text = String.format(Locale.JAPAN, format, unitName);
			_csv.append(text);
		}

		if (info.canComment()) {
			sb = new StringBuilder();
			String format = sb.append(",").append(res.getString(R.string.comment)).toString();
			_csv.append(format);
		}

		_csv.append("\n");

		// ........ loop ......................................................
		for (RC_Data data : _dataList) {
			// For multi-value items only the child records become rows, so each labelled entry
			// gets its own line.
			if (info.hasMultiValue() && !data.isChildData) {
				continue;
			}
			String date = Utility.getDateStrForCSV(data.date);
			_csv.append(date);
			_csv.append(",");

			String valueText = getValueText(info, data);
			_csv.append(valueText);

			if (info.hasMultiValue() && data.textValue != null) { 
					
				// Quotes inside text are doubled, following the CSV convention: a"b becomes
				// "a""b".
				String textCell = String.format(",\"%s\"", data.textValue.replace("\"", "\"\""));
				_csv.append(textCell); 
				
			}

			if (info.canComment() && data.textValue != null) {
				_csv.append(String.format(",\"%s\"", data.textValue.replace("\"", "\"\"")));
			}

			_csv.append("\n");
		}

	}

	// .....................................
	private String getValueText(ItemInfo info, RC_Data data) {

		String result = "";

		// A missing record still fills two cells for sub-value items, so the columns stay aligned.
		if (data == null) {
			if (info.hasSubValue()) {
				result = ",";
			}
			return result;

		} else {

			// text items
			if (info.dataType == ItemInfo.DT_TEXT) {
				// String.valueOf turns a null into the text null, which is why a null is replaced
				// by an empty cell next.
				result = String.format("\"%s\"", String.valueOf(data.textValue).replace("\"", "\"\""));
				if (data.textValue == null) {
					result = "";
				}
				return result;

			} else {
				if (info.hasSubValue()) {

					String lowTxt = "";
					String highTxt = "";

					if (info.isTime()) {
						if (data.value != null) {
							lowTxt = timeValueText(data);
						}
						if (data.subValue != null) {
							highTxt = timeSubValueText(data);
						}
						result = String.format("%s,%s", lowTxt, highTxt);

					} else if (info.isInteger()) {
						if (data.value != null) {
							lowTxt = String.format(Locale.JAPAN, "%d",
									data.value.intValue());
						}
						if (data.subValue != null) {
							highTxt = String.format(Locale.JAPAN, "%d",
									data.subValue.intValue());
						}
						result = String.format("%s,%s", lowTxt, highTxt);

					} else {
						if (data.value != null) {
							// %4.2f with the JAPAN locale always uses a dot and two decimals: 3.5
							// becomes 3.50 and 12.345 becomes 12.35.
							lowTxt = String.format(Locale.JAPAN, "%4.2f",
									data.value.doubleValue());
						}
						if (data.subValue != null) {
							highTxt = String.format(Locale.JAPAN, "%4.2f",
									data.subValue.doubleValue());
						}
						result = String.format("%s,%s", lowTxt, highTxt);
					}

				} else {
					if (data.value == null) {
						return "";
					} else {
						if (info.isTime()) {
							result = timeValueText(data);

						} else if (info.isInteger()) {
							result = String.format(Locale.JAPAN, "%d",
									data.value.intValue());
						} else {
							result = String.format(Locale.JAPAN, "%4.2f",
									data.value.doubleValue());
						}
					}
				}
			}
		}
		return result;
	}

	// .............................................................
	private String timeValueText(RC_Data data) {

		// Any apostrophe in the time text from Utility.getTimeText becomes a colon.
		String text = Utility.getTimeText(data.value.intValue(), data.item.needsSec());
		return text.replace("'", ":");
	}

	// .........................................................
	private String timeSubValueText(RC_Data data) {
		String result = "";

		// an end time of 0 after a start within the day is shown as 24:00
		if (data.item.hasSubValue() && data.subValue != null
				&& data.subValue.intValue() == 0 && data.value != null
				&& data.value.intValue() < RC_Data.ONEDAY_SECONDS) {
			// needsSec chooses between the seconds form and the minutes form of 24:00.
			if (data.item.needsSec()) {
				result = "24:00:00";
			} else {
				result = "24:00";
			}

		} else {
			// Callers check that subValue is not null before calling this.
			result = Utility.getTimeText(data.subValue.intValue(), data.item.needsSec());
		}
		return result.replace("'", ":");
	}

	// ----------------------------------------------
	// Multi
	// ----------------------------------------------
	public void makeMultiCSV_infoList() {

		this._csv = new StringBuffer();

		List<HashMap<String, RC_Data>> dicList = dicListByinfoList(_infoList);
		StringBuilder sb = new StringBuilder();

		Date today = new Date();
		List<Date> dates = new ArrayList<Date>();
		// The loop takes _period+1 months, ending in the current month: _period 2 gives offsets
		// -2, -1 and 0.
		for (int i = 0; i < _period+1; i++) {
			Date d = Utility.moveMonth(today, -_period+i);
			dates.add(d);
		}

		this._csv.append("RhythmCare");
		this._csv.append("\n");

		String headerTitle = sb.append(res.getString(R.string.date))
				.append(",").toString();
		sb = new StringBuilder();

		this._csv.append(headerTitle);
		// .............
		for (int i = 0; i < _infoList.size(); i++) {
			ItemInfo info = _infoList.get(i);
			String title = titleByInfo(info);
			
			this._csv.append(title);
			if (i == this._infoList.size() - 1) {
				this._csv.append("\n");
			} else {
				this._csv.append(",");
			}
		}

		// This comma leaves the date column empty on the unit row.
		this._csv.append(",");

		// .............
		for (int i = 0; i < _infoList.size(); i++) {
		
			ItemInfo info = _infoList.get(i);
			String unit = unitText_info(info);
			
			this._csv.append(unit);
			if (i == this._infoList.size() - 1) {
				this._csv.append("\n");
			} else {
				this._csv.append(",");
			}
		}

		// .......................................................................

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM",
				Locale.getDefault());
		for (Date date : dates) {

			// Each day of each month becomes a row, whether or not any item has data for it.
			int days = Utility.getDays(date);
			for (int i = 0; i < days; i++) {
				String dateTxt = sdf.format(date);
				dateTxt = String.format(Locale.getDefault(), "%s-%02d", dateTxt,
						i + 1);

				// ---- Date Cell
				String dateCell = dateTxt.replace("-", "/");
				this._csv.append(dateCell);
				this._csv.append(",");

				// ---- value Cell
				for (int j = 0; j < dicList.size(); j++) {
					HashMap<String, RC_Data> dic = dicList.get(j);
					// Index j lines up with _infoList, because dicListByinfoList keeps its order;
					// a day with no record gives null and empty cells.
					RC_Data data = dic.get(dateTxt);

					ItemInfo info = this._infoList.get(j);

					String valueText = valueText_info(info, data);

					this._csv.append(valueText);
					// Commentable items take one more cell, which is empty when there is no text.
					if (info.canComment()) {
						String comment = "";
						if (data != null && data.textValue != null) {
							comment = String.format("\"%s\"", data.textValue.replace("\"", "\"\""));
						}
						this._csv.append(",");
						this._csv.append(comment);
					}

					if (j == dicList.size() - 1) {
						this._csv.append("\n");
					} else {
						this._csv.append(",");
					}
				}
			}
		}
	}

	// ---------------------------------------------------------
	public List<HashMap<String, RC_Data>> dicListByinfoList(
			List<ItemInfo> itemList) {
		// Loads one day-keyed map per item from Model, in the same order as itemList.
		HashMap<String, RC_Data> dic;

		List<HashMap<String, RC_Data>> resultList = new ArrayList<HashMap<String, RC_Data>>();
		for (int i = 0; i < itemList.size(); i++) {
			ItemInfo item = itemList.get(i);
			dic = _model.getDataDic(item);
			resultList.add(dic);
		}
		return resultList;
	}

	// ...................................
	public String titleByInfo(ItemInfo info) {
		String title = String.format("\"%s\"", info.name);

		// Multi-value items keep a single title cell; the others are doubled for a sub value and
		// get a comment column when commentable.
		if (!info.hasMultiValue()) {
			if (info.hasSubValue()) {
				title = String.format("%s,%s", title, title);
			}
			if (info.canComment()) {
				title = title + String.format(",\"%s\"", info.name);
			}
		}

		return title;
	}

	// ...................................
	public String unitText_info(ItemInfo info) {

		String unitText = "";
		// count items
		if (info.dataType == ItemInfo.DT_TIME_STAMP_HM
				|| info.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
			unitText = res.getString(R.string.summary_count);
		} else {
			if (info.unit != null && !info.unit.equals("")) {
				unitText = "(" + info.unit + ")";
			}
		}

		String result = unitText;

		if (info.hasMultiValue()) {
			result = String.format("\"%s\"", unitText);

		} else {
			if (info.hasSubValue()) {

				if (info.isTime()) {
					result = String.format("\"START %s\",\"END %s\"", unitText,
							unitText);

				} else {
					result = String.format("\"A %s\",\"B %s\"", unitText, unitText);
				}

			} else {
				result = String.format("\"%s\"", unitText);
			}
			if (info.canComment()) {
				result = result
						+ String.format(",%s", res.getString(R.string.comment));
			}
		}
		return result;
	}

	// ................................
	public String valueText_info(ItemInfo info, RC_Data data) {
		String result = "";

		// Missing data gives two empty cells only for items with a sub value but not a multi
		// value; every other item gets one empty cell.
		if (data == null) {
			if (info.hasMultiAndSubValue()) {
				return result;

			} else if (info.hasSubValue()) {
				result = ",";

			} else {
				return result;
			}

		} else {
			// text items
			if (info.dataType == ItemInfo.DT_TEXT) {
				result = String.format("\"%s\"", String.valueOf(data.textValue).replace("\"", "\"\""));
				if (data.textValue == null) {
					result = "";
				}
				return result;

			} else {
				// time items
				if (data.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM
						|| data.item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
					if (data.value != null) {
						result = timeValueText(data);
					}
					return result;

				// count items
				} else if (data.item.dataType == ItemInfo.DT_TIME_STAMP_HM
						|| data.item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
					if (data.value != null) {
						// Appending the int to the empty string writes the count as plain digits.
						result = result + data.value.intValue();
					}
					return result;

				} else {
				
					if (info.hasSubValue()) {

						String lowTxt = "";
						String highTxt = "";

						if (info.isTime()) {
							if (data.value != null) {
								lowTxt = timeValueText(data);
							}
							if (data.subValue != null) {
								highTxt = timeSubValueText(data);
							}
							result = String.format("%s,%s", lowTxt, highTxt);

						} else if (info.isInteger()) {
							if (data.value != null) {
								lowTxt = String.format(Locale.JAPAN, "%d",
										data.value.intValue());
							}
							if (data.subValue != null) {
								highTxt = String.format(Locale.JAPAN, "%d",
										data.subValue.intValue());
							}
							result = String.format("%s,%s", lowTxt, highTxt);

						} else {
							if (data.value != null) {
								lowTxt = String.format(Locale.JAPAN, "%4.2f",
										data.value.doubleValue());
							}
							if (data.subValue != null) {
								highTxt = String.format(Locale.JAPAN, "%4.2f",
										data.subValue.doubleValue());
							}
							result = String.format("%s,%s", lowTxt, highTxt);
						}
					} else {
						if (data.value == null) {
							return "";
						} else {
							if (info.isTime()) {
								result = timeValueText(data);

							} else if (info.isInteger()) {
								result = String.format(Locale.JAPAN, "%d",
										data.value.intValue());
							} else {
								result = String.format(Locale.JAPAN, "%4.2f",
										data.value.doubleValue());
							}
						}
					}
				}
			}
		}

		return result;
	}

}
