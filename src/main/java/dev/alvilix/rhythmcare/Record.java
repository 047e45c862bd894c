/*
 * Keeps one item's records in maps keyed by day text and turns them into day-by-day lists for
 * display, along with the start and end dates of the same range. makeDataDic must run before
 * getDataList, getDataListForLatest or the update methods, because they all read dataDic and
 * childDic. existingDic reports whether that load has happened. clearData drops the maps again.
 * Each list has one entry per calendar day, using a placeholder where a day has no stored record,
 * and each day's child records follow right after it when asked for. A period of 0 selects the
 * latest 56 days; any other value selects whole months.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Record {

	Context context = null;
	public ItemInfo item = null;
	/**
	 * One record per day, keyed by day text; childDic holds the extra records for the same key.
	 */
	public HashMap<String, RC_Data> dataDic = null;
	public HashMap<String, List<RC_Data>> childDic = null;
	public List<RC_Data> dataList = null;

	Model model = null;
	public int pos;
	
	public Record(Context context, ItemInfo item) {
		this.context = context;
		this.item = item;
		model = new Model(context);
	}

	/**
	 * Both maps are required because getDataList reads dataDic always and childDic when children
	 * are wanted.
	 */
	public boolean existingDic() {
		return dataDic != null && childDic != null;
	}

	/**
	 * Reloads both maps from Model for this item, replacing any earlier contents.
	 */
	public void makeDataDic() {
		dataDic = model.getDataDic(item);
		childDic = model.getChildDataDic(item);
	}

	// -----------------------------------------------------
	// make List
	//
	public List<RC_Data> getDataList(int period, Date date, boolean needsChilds) {

		// Only 0 takes the latest-days path; any other value counts months back.
		if (period != 0) {
			// .... for Custom: every day of the last "period" months ....
			List<Date> monthDates = new ArrayList<Date>();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Backing up period-1 months gives a range that ends in date's own month: period 3
			// starts two months earlier, and the loop then adds months 0, 1 and 2 to that start.
			calendar.add(Calendar.MONTH, -(period-1));
			Date monthsAgoDate = calendar.getTime();
			
			for (int i=0; i<period; i++){
				// The calendar is reset to the start before each add, so the offsets do not
				// accumulate.
				calendar.setTime(monthsAgoDate);
				calendar.add(Calendar.MONTH, i);
				Date d = calendar.getTime();
				monthDates.add(d);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
			List<RC_Data> resultList = new ArrayList<RC_Data>();
			
			for (Date d : monthDates) {
				calendar.setTime(d);
				// getActualMaximum gives the true length of that month, including a 29-day leap
				// February.
				int days = calendar.getActualMaximum(Calendar.DATE);
				String monthTxt = sdf.format(d);
				for (int i = 0; i < days; i++) {				
					String dateTxt = String.format(Locale.JAPAN, "%s-%02d", monthTxt, (i+1));
					RC_Data data = dataDic.get(dateTxt);
					// A day with no record gets a placeholder with id -1 and null values, so the
					// list still has one entry per day.
					if (data == null){
						calendar.setTime(Utility.getDateFromText(dateTxt));
						calendar.set(Calendar.DATE, (i+1));
						data = new RC_Data(item, -1L, calendar.getTime(), null, null, null, null);
					}
					resultList.add(data);
					if (needsChilds) {
						List<RC_Data> childList = childDic.get(dateTxt);
						if (childList != null){
							for (RC_Data cd : childList) {
								resultList.add(cd);
							}
						}
					}
				}
			}	
			return resultList;

		} else {
			return getDataListForLatest(date, needsChilds);
		}
	}	
	
	// .... for Latest: the last 56 days ..............................................
	public List<RC_Data> getDataListForLatest(Date date, boolean needsChilds) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);		
		// Going back 55 days and then taking offsets 0 to 55 gives 56 days, the last of which is
		// date itself.
		calendar.add(Calendar.DATE, -55);
		Date daysAgoDate = calendar.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		ArrayList<RC_Data> resultList = new ArrayList<RC_Data>();

		for (int i = 0; i < 56 ; i++) {
			calendar.setTime(daysAgoDate);
			calendar.add(Calendar.DATE, i);
			Date d = calendar.getTime();
			String dateStr = sdf.format(d);
			RC_Data data = dataDic.get(dateStr);
			if (data == null){
				calendar.setTime(Utility.getDateFromText(dateStr));
				calendar.set(Calendar.DATE, (i+1));
				data = new RC_Data(item, -1L, d, null, null, null, null);
			}
			resultList.add(data);
			if (needsChilds) {
				List<RC_Data> childList = childDic.get(dateStr);
				if (childList != null){
					for (RC_Data cd : childList) {
						resultList.add(cd);
					}
				}
			}
		}
		
		return resultList;
	}

	// ..............................................
	public Date makeStartDate(Date date, int period) {
		Calendar calendar = Calendar.getInstance();
		Date startDate = null;
		if (period == 0) {
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -55);
		} else {
			calendar.setTime(date);
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, -(period - 1));
		}
		startDate = calendar.getTime();

		return startDate;
	}

	// .............................................
	public Date makeEndDate(Date date, int period) {
		Date endDate = null;
		if (period == 0) {
			endDate = new Date();
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// The end is the last day of date's month and keeps date's time of day.
			calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
			endDate = calendar.getTime();
		}
		return endDate;
	}

	// ................update Utility Methods.....................................
	public void addToDataDic(Date date, RC_Data data) {
		String dateTxt = Utility.getDateStr(date);
		dataDic.put(dateTxt, data);
	}

	public void deleteFromDataDic(Date date) {
		String dateTxt = Utility.getDateStr(date);
		dataDic.remove(dateTxt);
	}

	/**
	 * childDic must already hold a list for this day, or the removal loop throws a
	 * NullPointerException; each target is removed by equals.
	 */
	public void deleteFromChildDic(Date date, List<RC_Data> deleteTargets) {
		String dateTxt = Utility.getDateStr(date);
		List<RC_Data> childList = childDic.get(dateTxt);
		for (RC_Data data : deleteTargets) {
			childList.remove(data);
		}
	}

	// ------------------------------------------------------------
	public void clearData() {
		dataDic = null;
		childDic = null;
		dataList = null;
	}

}
