/*
 * Builds a summary panel of one recorded item's values over a date range and fills it off the UI
 * thread. The constructor inflates the panel into the given parent, reads colors from the
 * application's shared dictionary, and takes the item with its per-day and child record maps from
 * the Record. It shows a loading image while the main box stays hidden. calcAndMakeViews gathers
 * one row per calendar day, each followed by that day's child rows for multi-value items, and
 * picks a routine by data type that reduces the rows to a flat list of alternating label and value
 * strings. Back on the UI thread the list becomes two-column cells, colored by a leading "$" or
 * "#" or any "-", and a listener must be set first because closing and exporting both call it.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Summary{

    /**
     * Root of the inflated panel. The constructor attaches it to the parent and close() detaches
     * it again.
     */
    public ViewGroup summaryLayout;
    Context context;
    SummaryListener summaryListener;
    /**
     * Rows built by the background task: one per day of the range in date order, each followed by
     * that day's children when they are needed. Every summary routine reads it, and so does
     * getPeriodText.
     */
    List<RC_Data> datas;
    Date date;
    ItemInfo item;
    LayoutInflater inflater;
    /**
     * Lookups into both maps use day text in "yyyy-MM-dd" form, as built in getDataListForLatest
     * and getDataList.
     */
    HashMap<String, RC_Data> dataDic;
    HashMap<String, List<RC_Data>> childDic;
    TextView tvPeriod;
    LinearLayout mainbox, contentsBox;
    ImageView loading;
    Resources res;
    /**
     * period 0 selects the latest 56 days; a positive period selects that many whole calendar
     * months ending with the month of date. The colors are applied to the value column in
     * onPostExecute.
     */
    int textColor, minusColor, prevDayColor, nextDayColor, period;
    /**
     * Alternating label and value strings from one summary routine, or null when no row had usable
     * data.
     */
    ArrayList<String> textList;
    /**
     * Sentinels for the min/max scans: the first real value always beats them and replaces them.
     */
    private final int MIN_VALUE = -999999999, MAX_VALUE = 999999999;
    /**
     * Seconds in a day. Time values are reduced modulo this and compared with one and two days to
     * choose the previous-day or next-day marker.
     */
    private final int SEC_DAY = 86400;
    /**
     * Placeholder shown for a statistic with no samples. It contains "-", so onPostExecute draws
     * it in minusColor.
     */
    String pending = "-----";

    /**
     * Requires the application dictionary to hold Integer entries for minusColor, prevDayColor,
     * nextDayColor and baseColor, because a missing entry fails when it is unboxed. The panel is
     * added to parent at once, so the loading image shows before any data exists.
     */
    public Summary(Context context, Record record, int period, Date date, ViewGroup parent) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        summaryLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.summary, parent, false);
        parent.addView(summaryLayout);
        HashMap<String, Object> dic = ((MyApplication) context.getApplicationContext()).getDic();
        res = context.getResources();
        textColor = Color.DKGRAY;
        minusColor = (Integer) dic.get("minusColor");
        prevDayColor = (Integer) dic.get("prevDayColor");
        nextDayColor = (Integer) dic.get("nextDayColor");
        int baseColor = (Integer) dic.get("baseColor");
        // Tapping the panel background closes it. The export button has its own listener below.
        summaryLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });

        ImageButton exportBtn = (ImageButton)summaryLayout.findViewById(R.id.btn_export);
        // Tinted with baseColor, the same as the icon and the title.
        exportBtn.setColorFilter(baseColor);
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickExport(v);
            }
        });

        // Only references are kept here; the background task reads the item and both maps later on
        // another thread.
        this.item = record.item;
        this.dataDic = record.dataDic;
        this.childDic = record.childDic;
        this.period = period;
        this.date = date;

        /* アイテムタイトルなど */
        ImageView icon = (ImageView) summaryLayout.findViewById(R.id.icon);
        // Resolves the icon by the drawable resource name stored in item.icon. getIdentifier
        // returns 0 when no drawable of that name exists.
        int resId = context.getResources().getIdentifier(item.icon, "drawable", context.getPackageName());
        icon.setImageResource(resId);
        icon.setColorFilter(baseColor);
        TextView tvTitle = (TextView) summaryLayout.findViewById(R.id.tv_title);
        tvTitle.setTextColor(baseColor);
        tvTitle.setText(item.name);
        tvPeriod = (TextView) summaryLayout.findViewById(R.id.tv_period);
        tvPeriod.setTextColor(textColor);

        /* メインボックス */
        mainbox = (LinearLayout) summaryLayout.findViewById(R.id.mainbox);
        contentsBox = (LinearLayout) summaryLayout.findViewById(R.id.contents_box);
        // Stays hidden until onPostExecute fills it and fades it in.
        mainbox.setVisibility(View.GONE);

        // ローディング
        loading = new ImageView(context);
        loading.setImageResource(R.drawable.loading);
        loading.setColorFilter(Color.WHITE);
        summaryLayout.addView(loading);
    }

    /**
     * Must be called before the panel can be tapped, because close() and clickExport() call the
     * listener without a null check.
     */
    public void setSummaryListener(SummaryListener listener) {
        this.summaryListener = listener;
    }

    public void clickClose(View view) {}

    /**
     * Detaches the panel from its current parent and then notifies the listener. getParent() is
     * used directly, so this relies on the panel still being attached when it is called.
     */
    public void close() {
        if (summaryLayout != null) {
            ViewGroup parent = (ViewGroup) summaryLayout.getParent();
            parent.removeView(summaryLayout);
            summaryListener.didCloseSummary();
        }
    }

    /**
     * Closes first, so the listener always receives didCloseSummary before export.
     */
    public void clickExport(View view) {
        close();
        summaryListener.export();
    }

    /**
     * Starts the computation; call it once after construction. THREAD_POOL_EXECUTOR lets the task
     * run in parallel rather than queue behind other AsyncTasks on the default serial executor.
     */
    public void calcAndMakeViews(){

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // get data
                boolean needsChilds = item.hasMultiValue();
                if (Summary.this.period == 0) {
                    datas = getDataListForLatest(date, needsChilds);
                } else {
                    datas = getDataList(date, needsChilds);
                }
                // datas and textList are written here on the worker thread. AsyncTask makes these
                // writes visible to onPostExecute, which reads them on the UI thread.
                textList = getTextList();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // loading remove
                summaryLayout.removeView(loading);
                mainbox.setVisibility(View.VISIBLE);
                // text 設定
                tvPeriod.setText(getPeriodText());
                // A second loading view, declared inside the contents box layout, is removed as
                // well.
                ImageView loading = (ImageView) contentsBox.findViewById(R.id.loading);
                contentsBox.removeView(loading);

                // null means the chosen routine found no usable value, so a fixed-height no-data
                // label replaces the cells.
                if (textList == null) {
                    // Nodata の場合のラベル
                    TextView tv = new TextView(context);
                    tv.setText(res.getString(R.string.summary_nodata));
                    tv.setTextSize(13.6f);
                    tv.setTextColor(textColor);
                    tv.setGravity(Gravity.CENTER);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.dpToPx(context, 100.0f));
                    tv.setLayoutParams(lp);
                    contentsBox.addView(tv);
                } else {
                    // Even indices are labels and start a new cell; odd indices fill the value of
                    // the cell just made. Every routine must therefore add strings in pairs, and
                    // an empty pair gives a blank separator row. For example, six strings give
                    // three cells.
                    LinearLayout cell = null;
                    for (int i=0; i<textList.size(); i++) {
                        if (i % 2 == 0) {
                            cell = (LinearLayout) inflater.inflate(R.layout.summary_cell, contentsBox, false);
                            contentsBox.addView(cell);
                            TextView keyView = (TextView) cell.findViewById(R.id.tv_key);
                            keyView.setTextColor(textColor);
                            keyView.setText(textList.get(i));
                        } else {
                            TextView valView = (TextView) cell.findViewById(R.id.tv_value);
                            String text = textList.get(i);
                            // The "-" test comes first, so negative numbers and the pending
                            // placeholder always use minusColor. A leading "$" (previous day) or
                            // "#" (next day) comes from getTimeTextForZone or getResultText; it is
                            // stripped before display and only selects the color.
                            if (text.contains("-")) {
                                valView.setTextColor(minusColor);
                            } else if (text.startsWith("$")) {
                                text = text.substring(1);
                                valView.setTextColor(prevDayColor);
                            } else if (text.startsWith("#")) {
                                text = text.substring(1);
                                valView.setTextColor(nextDayColor);
                            } else {
                                valView.setTextColor(textColor);
                            }
                            valView.setText(text);
                        }
                    }
                }
                // Fades the filled main box in over 150 ms.
                Animation alpha = new AlphaAnimation(0,1);
                alpha.setDuration(150);
                mainbox.startAnimation(alpha);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Latest mode: startDate is date minus 55 days and i runs from 0 to 55, so the list covers 56
     * consecutive days ending on date itself, oldest first.
     */
    private List<RC_Data> getDataListForLatest(Date date, boolean needsChilds) {
        // 直近の場合
        // 直近8週間のリストを古い順に作る
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -55);
        Date startDate = cal.getTime();

        // Keys use the default locale, matching the "yyyy-MM-dd" text that dataDic and childDic
        // are looked up by.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ArrayList<RC_Data> ary = new ArrayList<RC_Data>();
        for (int i=0; i<56; i++) {
            // cal is reset from startDate on each pass, so adding i days always counts from the
            // first day of the range.
            cal.setTime(startDate);
            cal.add(Calendar.DAY_OF_MONTH, i);
            Date d = cal.getTime();
            String key = sdf.format(d);
            RC_Data data = dataDic.get(key);
            // A day with no record gets a placeholder row built from the item, -1 and that day's
            // date, so every day of the range appears in datas.
            if (data == null) {
                cal.setTime(Utility.getDateFromText(key));
                cal.set(Calendar.DATE, i+1);
                data = new RC_Data(item, -1L, d, null, null, null, null);
            }
            ary.add(data);
            // Children are added directly after their day's row. The per-day child counts in
            // multiTimeValSumally and multiTimeZoneSumally depend on this order.
            if (needsChilds) {
                List<RC_Data> children = childDic.get(key);
                if (children != null) {
                    for (RC_Data child : children) {
                        ary.add(child);
                    }
                }
            }
        }
        return ary;
    }

    /**
     * Month mode: the start is date moved back period−1 months, so period 3 covers the month two
     * before date's month, the month before, and date's own month. Every day of each month is
     * included, including days after date in the last month.
     */
    private List<RC_Data> getDataList(Date date, boolean needsChilds) {

        List<Date> dateList = new ArrayList<Date>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add clamps the day of month when the target month is shorter. Only year and
        // month are read from these dates afterwards, so the clamping never changes which months
        // are covered.
        cal.add(Calendar.MONTH, -(period - 1));
        Date startDate = cal.getTime();
        for (int i=0; i<period; i++) {
            cal.setTime(startDate);
            cal.add(Calendar.MONTH, i);
            dateList.add(cal.getTime());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        ArrayList<RC_Data> ary = new ArrayList<RC_Data>();
        Calendar calendar = Calendar.getInstance();
        for (Date monthDate : dateList) {
            calendar.setTime(monthDate);
            // Gives 28 to 31 depending on the month and on leap years, so each month contributes
            // exactly its own days.
            int daysOfThisMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            String yearMonth = sdf.format(monthDate);
            for (int i=0; i<daysOfThisMonth; i++) {
                // Builds the day key from the month text and a two-digit day, for example day 5
                // gives "-05". Locale.JAPAN keeps the digits ASCII whatever the device locale is.
                String key = String.format(Locale.JAPAN, "%s-%02d", yearMonth, i+1);
                RC_Data data = dataDic.get(key);
                // The placeholder is dated on day i+1 of that month, parsed from the key itself.
                if (data == null) {
                    calendar.setTime(Utility.getDateFromText(key));
                    calendar.set(Calendar.DATE, i+1);
                    data = new RC_Data(item, -1L, calendar.getTime(), null, null, null, null);
                }
                ary.add(data);
                // children をセットする
                if (needsChilds) {
                    List<RC_Data> children = childDic.get(key);
                    if (children != null) {
                        for (RC_Data child : children) {
                            ary.add(child);
                        }
                    }
                }
            }
        }
        return ary;
    }

    /**
     * Chooses the routine by data type, and the order of the checks matters. The multi-value time
     * types are matched before the generic hasMultiValue test. The text and plain numeric routines
     * are reached only when hasMultiValue() is false.
     */
    private ArrayList<String> getTextList() {

        // 平均値、最大値、最小値、合計値、数をセットになってるリストを返す
        if (item.dataType == ItemInfo.DT_FIVE_STARS) {
            // 星の場合
            return starsSumally();
        }
        if (item.dataType == ItemInfo.DT_TIME_HM || item.dataType == ItemInfo.DT_TIME_HMS) {
            // 時間/時刻
            return timeSumally();
        }
        if (item.dataType == ItemInfo.DT_TIME_ZONE_HM || item.dataType == ItemInfo.DT_TIME_ZONE_HMS) {
            return timeZoneSumally();
        }
        if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
            return timeStampSumally();
        }
        if (item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HM || item.dataType == ItemInfo.DT_TIME_MULTI_VALUE_HMS) {
            return multiTimeValSumally();
        }
        if (item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HM || item.dataType == ItemInfo.DT_MULTI_TIME_ZONE_HMS) {
            return this.multiTimeZoneSumally();
        }
        if (item.dataType == ItemInfo.DT_CHECK_BOX) {
            // チェックボックスの場合は、0より大きい日付を数えるだけ
            return checkBoxSumally();
        }
        if (item.hasMultiValue()) {
            return multiValSumally();
        }
        if (item.dataType == ItemInfo.DT_TEXT) {
            return textSummary();
        }
        return normalSumally();
    }

    /**
     * Builds the range label from the dates of the first and last rows of datas. Adding 1 to
     * Utility.getDayDiff's result counts both end days.
     */
    private String getPeriodText() {
        // 期間のテキストを作る
        Date startDate = datas.get(0).date;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        int startYear = cal.get(Calendar.YEAR);
        int startMonth = cal.get(Calendar.MONTH) + 1;
        int startDay = cal.get(Calendar.DATE);

        Date lastDate = datas.get(datas.size() - 1).date;
        cal.setTime(lastDate);
        int lastYear = cal.get(Calendar.YEAR);
        int lastMonth = cal.get(Calendar.MONTH) + 1;
        int lastDay = cal.get(Calendar.DATE);
        long dayDiff = Utility.getDayDiff(lastDate, startDate) + 1;

        String text;
        // Chooses the format by the "language" string resource. The Japanese form is
        // year.month/day with a day-count suffix; any other value gives month name, day, year.
        if (res.getString(R.string.language).equals("japanese")) {
            text = String.format(Locale.JAPAN, "%d.%02d/%02d - %d.%02d/%02d (%d日間)", startYear, startMonth, startDay,
                    lastYear, lastMonth, lastDay, dayDiff);
        } else {
            text = String.format(Locale.JAPAN, "%s.%02d,%02d - %s.%02d,%02d (%ddays)",
                    Utility.getMonthName(context, startMonth), startDay, startYear,
                    Utility.getMonthName(context, lastMonth),lastDay, lastYear, dayDiff);
        }

        return text;
    }

    /**
     * Returns month/day without zero padding, for example month 3 day 7 gives "3/7". A null date
     * gives "", so the label of a statistic with no sample shows only its prefix.
     */
    private String mdTextFromDateText(Date date) {
        String text = "";
        if (date == null) {
            text = "";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            text = String.format(Locale.JAPAN, "%d/%d", month, day);
        }
        return text;
    }

    /**
     * Numeric summary of value (A) and, when the item has a sub value, of subValue (B) and of the
     * per-row difference B−A. Each min/max keeps the date of its first occurrence, and its
     * same-counter plus 1 is the number of rows sharing that extreme. Example: values 5,3,3,7,3
     * give min 3 at the first 3's date with sameMin 2, shown as "...(3)".
     */
    private ArrayList<String> normalSumally() {

        double sum = 0f, min = MAX_VALUE, max = MIN_VALUE, first = MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        // subVal についてのデータ
        double sum_subVal = 0f, min_subVal = MAX_VALUE, max_subVal = MIN_VALUE,
                first_subVal = MIN_VALUE;
        Date minDate_subVal = null, maxDate_subVal = null;
        int count_subVal = 0, sameMin_subVal = 0, sameMax_subVal = 0;

        // subVal と val の差分 についてのデータ
        double diffSum = 0f, diffMin = MAX_VALUE, diffMax = MIN_VALUE;
        Date diffMinDate = null, diffMaxDate = null;
        int hasTwoValueCount = 0; // val, subVal 両方に値があるカウント
        int sameDiffMin = 0, sameDiffMax = 0;

        boolean hasSubVal = item.hasSubValue();

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);

            if (data.value != null) {
                double val = data.value.doubleValue();
                sum += val;
                if (first == MIN_VALUE) {
                    first = val;
                }
                // Equality is tested before "less than", so a repeat of the current minimum raises
                // sameMin without moving minDate. A new, lower minimum resets the counter to 0.
                if (val == min) {
                    sameMin++;
                } else if (val < min) {
                    min = val;
                    minDate = data.date;
                    sameMin = 0;
                }
                if (val == max) {
                    sameMax++;
                } else if (val > max) {
                    max = val;
                    maxDate = data.date;
                    sameMax = 0;
                }
                count++;
            }
            // subValue is read only for items that have a sub value, so for other items the B
            // counters stay at their start values.
            if (hasSubVal && data.subValue != null) {
                double val = data.subValue.doubleValue();
                sum_subVal += val;
                if (first_subVal == MIN_VALUE) {
                    first_subVal = val;
                }
                if (val == min_subVal) {
                    sameMin_subVal++;
                } else if (val < min_subVal) {
                    min_subVal = val;
                    minDate_subVal = data.date;
                    sameMin_subVal = 0;
                }
                if (val == max_subVal) {
                    sameMax_subVal++;
                } else if (val > max_subVal) {
                    max_subVal = val;
                    maxDate_subVal = data.date;
                    sameMax_subVal = 0;
                }
                // The difference uses only rows that carry both values. hasTwoValueCount counts
                // those rows and is the divisor of the difference average.
                if (data.value != null) {
                    double diff = val - data.value.doubleValue();
                    diffSum += diff;
                    if (diff == diffMin) {
                        sameDiffMin++;
                    } else if (diff < diffMin) {
                        diffMin = diff;
                        diffMinDate = data.date;
                        sameDiffMin = 0;
                    }
                    if (diff == diffMax) {
                        sameDiffMax++;
                    } else if (diff > diffMax) {
                        diffMax = diff;
                        diffMaxDate = data.date;
                        sameDiffMax = 0;
                    }
                }
                count_subVal++;
            }
            if (data.value != null && data.subValue != null) {
                hasTwoValueCount++;
            }
        }
        // Returns null only when neither A nor B has any value. If only B has values, the A
        // statistics show the pending placeholder.
        if (count == 0 && count_subVal == 0) {
            return null;
        }

        String front = "", front1 = "";
        // "(A) " marks the value statistics and "(B) " the subValue ones, and these prefixes
        // appear only when a sub value exists.
        if (hasSubVal) {
            front1 = "(A) ";
            front = "(B) ";
        }
        String sameMinText = "", sameMaxText = "";
        // A counter of 0 means the extreme occurred once, so no "...(n)" suffix is added.
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        // The _A texts hold the ties of subValue and are shown in the (B) section.
        String sameMinText_A = "", sameMaxText_A = "", sameMinText_B = "", sameMaxText_B = "", sameMinText_Diff = "", sameMaxText_Diff = "";
        if (sameMin_subVal > 0) {
            sameMinText_A = String.format(Locale.JAPAN, "...(%d)", sameMin_subVal + 1);
        }
        if (sameMax_subVal > 0) {
            sameMaxText_A = String.format(Locale.JAPAN, "...(%d)", sameMax_subVal + 1);
        }
        if (sameDiffMin > 0) {
            sameMinText_Diff = String.format(Locale.JAPAN, "...(%d)", sameDiffMin + 1);
        }
        if (sameDiffMax > 0) {
            sameMaxText_Diff = String.format(Locale.JAPAN, "...(%d)", sameDiffMax + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // First pair: the count, or "A : n   B : m" when a sub value exists.
        arr.add(res.getString(R.string.summary_count));
        if (hasSubVal) {
            arr.add(String.format(Locale.JAPAN, "A : %d   B : %d", count, count_subVal));
        } else {
            arr.add(String.format(Locale.JAPAN, "%d", count));
        }
        // sum
        if (hasSubVal) {
            arr.add("");
            arr.add("");
        } else {
            arr.add(res.getString(R.string.summary_sum));
            arr.add(getResultText(sum));
        }
        // ave
        arr.add(String.format("%s%s", front1, res.getString(R.string.summary_ave)));
        // String.format without a locale uses the device's default locale, which decides the
        // decimal separator of the average.
        arr.add((count == 0) ? pending : String.format("%4.2f", sum * 1.0f / count));
        // min
        arr.add(String.format("%sMin : %s%s", front1, mdTextFromDateText(minDate), sameMinText));
        arr.add(count == 0 ? pending : getResultText(min));
        // max
        arr.add(String.format("%sMax : %s%s", front1, mdTextFromDateText(maxDate), sameMaxText));
        arr.add(count == 0 ? pending : getResultText(max));
        if (hasSubVal) {
            // sub val ave
            arr.add("");
            arr.add("");
            arr.add(front + res.getString(R.string.summary_ave));
            // The pending check guards the division by count_subVal.
            arr.add((count_subVal == 0) ? pending : String.format("%4.2f", sum_subVal * 1.0f / count_subVal));
            // min
            arr.add(String.format("%sMin : %s%s", front, mdTextFromDateText(minDate_subVal), sameMinText_A));
            arr.add(count_subVal == 0 ? pending : getResultText(min_subVal));
            // max
            arr.add(String.format("%sMax : %s%s", front, mdTextFromDateText(maxDate_subVal), sameMaxText_A));
            arr.add(count_subVal == 0 ? pending : getResultText(max_subVal));

            // B-A の差分のデータをセット
            arr.add("");
            arr.add("");
            arr.add(String.format("(B-A) %s", res.getString(R.string.summary_ave)));
            arr.add((hasTwoValueCount == 0) ? pending : String.format("%4.2f", diffSum * 1.0f / hasTwoValueCount));
            // min
            arr.add(String.format("(B-A) Min : %s%s", mdTextFromDateText(diffMinDate), sameMinText_Diff));
            arr.add(hasTwoValueCount == 0 ? pending : getResultText(diffMin));
            // max
            arr.add(String.format("(B-A) Max : %s%s", mdTextFromDateText(diffMaxDate), sameMaxText_Diff));
            arr.add(hasTwoValueCount == 0 ? pending : getResultText(diffMax));
        }
        return arr;
    }

    /**
     * Multi-value summary. Non-child rows (one per day) and child rows are tallied separately.
     * count counts days whose row has a value, and count_subVal counts child values. The output
     * gives days recorded, entries, entries per day, the sum of day values, then the average, min
     * and max of the children and of the day values.
     */
    private ArrayList<String> multiValSumally() {

        // val の平均、最大、最小、合計 だけ
        double sum = 0f, min = MAX_VALUE, max = MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        // child についてのデータ
        double sum_subVal = 0f, min_subVal = MAX_VALUE, max_subVal = MIN_VALUE;
        Date minDate_subVal = null, maxDate_subVal = null;
        int count_subVal = 0, sameMin_subVal = 0, sameMax_subVal = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);

            if (data.value != null) {
                double val = data.value.doubleValue();
                // child の場合
                if (data.isChildData) {
                    sum_subVal += val;
                    if (val == min_subVal) {
                        sameMin_subVal++;
                    } else if (val < min_subVal) {
                        Log.d("", ">>> min reset date" + data.date);
                        min_subVal = val;
                        minDate_subVal = data.date;
                        sameMin_subVal = 0;
                    }
                    if (val == max_subVal) {
                        sameMax_subVal++;
                    } else if (val > max_subVal) {
                        max_subVal = val;
                        maxDate_subVal = data.date;
                        sameMax_subVal = 0;
                    }
                    count_subVal++;
                } else {
                    sum += val;
                    if (val == min) {
                        sameMin++;
                    } else if (val < min) {
                        min = val;
                        minDate = data.date;
                        sameMin = 0;
                    }
                    if (val == max) {
                        sameMax++;
                    } else if (val > max) {
                        max = val;
                        maxDate = data.date;
                        sameMax = 0;
                    }
                    count++;
                }
            }
        }
        // null when no day row has a value, even if children exist.
        if (count == 0) {
            return null;
        }

        String sameMinText = "", sameMaxText = "", sameMinText_A = "", sameMaxText_A = "";
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        if (sameMin_subVal > 0) {
            sameMinText_A = String.format(Locale.JAPAN, "...(%d)", sameMin_subVal + 1);
        }
        if (sameMax_subVal > 0) {
            sameMaxText_A = String.format(Locale.JAPAN, "...(%d)", sameMax_subVal + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // 記録日数
        arr.add(res.getString(R.string.summary_count_day));
        arr.add(String.format("%d", count));

        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count_subVal));

        // 1日あたりの回数の平均
        arr.add(String.format("%s %s (%s)", res.getString(R.string.summary_count), res.getString(R.string.summary_per_day), res.getString(R.string.summary_ave)));
        // Entries per recorded day, for example 10 children over 4 recorded days gives "2.50".
        arr.add(String.format("%4.2f", 1.0 * count_subVal / count));

        // 合計
        arr.add(res.getString(R.string.summary_sum));
        arr.add(getResultText(sum));
        // Blank separator before the child statistics.
        arr.add("");
        arr.add("");
        // ave
        arr.add(res.getString(R.string.summary_ave));
        arr.add(getResultText(1.f * sum_subVal / count_subVal));
        // min
        arr.add(String.format("Min : %s%s", mdTextFromDateText(minDate_subVal), sameMinText_A));
        arr.add(getResultText(min_subVal));
        // max
        arr.add(String.format("Max : %s%s", mdTextFromDateText(maxDate_subVal), sameMaxText_A));
        arr.add(getResultText(max_subVal));

        // 日別
        arr.add("");
        arr.add("");
        arr.add(String.format("%s %s", res.getString(R.string.summary_ave), res.getString(R.string.summary_per_day)));
        arr.add(getResultText(sum * 1.f / count));
        // min/day
        arr.add(String.format("Min %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(minDate), sameMinText));
        arr.add(getResultText(min));
        // max/day
        arr.add(String.format("Max %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(maxDate), sameMaxText));
        arr.add(getResultText(max));
        return arr;
    }

    /**
     * Time variant of the multi-value summary that also tracks how many children each day has.
     * count_perDay counts children since the last parent row. It is folded into the per-day
     * min/max when the next parent row arrives, or at the final row when that row is a child.
     * Example: parent D1, two children, parent D2, one child at the end: D1 is folded with 2 at
     * D2's row and D2 with 1 at the end, giving min 1 on D2 and max 2 on D1.
     */
    private ArrayList<String> multiTimeValSumally() {
        // val の平均、最大、最小、合計 だけ
        double sum = 0.f;
        int min = MAX_VALUE, max = MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        // child についてのデータ
        int sum_subVal = 0, min_subVal = MAX_VALUE, max_subVal = MIN_VALUE;
        Date minDate_subVal = null, maxDate_subVal = null;
        int count_subVal = 0, sameMin_subVal = 0, sameMax_subVal = 0;

        // 一日の child の回数系
        Date targetDate = null;
        // max_perDay starts at 0 rather than at the sentinel because child counts are never
        // negative.
        int count_perDay = 0, min_perDay = MAX_VALUE, max_perDay = 0;
        Date minDate_perDay = null, maxDate_perDay = null;
        int sameMin_perDay = 0, sameMax_perDay = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);

            if (data.isChildData) {
                if (data.value != null) {
                    double val = data.value.doubleValue();
                    // Each addition is cast back to int, so fractional parts of child values are
                    // dropped step by step.
                    sum_subVal = (int) (sum_subVal + val);
                    if (val == min_subVal) {
                        sameMin_subVal++;
                    } else if (val < min_subVal) {
                        min_subVal = (int) val;
                        minDate_subVal = data.date;
                        sameMin_subVal = 0;
                    }
                    if (val == max_subVal) {
                        sameMax_subVal++;
                    } else if (val > max_subVal) {
                        max_subVal = (int) val;
                        maxDate_subVal = data.date;
                        sameMax_subVal = 0;
                    }
                    count_subVal++;
                    // 一日ごとのカウント
                    count_perDay++;
                    // Needed because no later parent row exists to trigger the fold for the last
                    // day.
                    if (i == datas.size() -1) {
                        // 最終リストの場合
                        if (count_perDay == min_perDay) {
                            sameMin_perDay++;
                        } else if (count_perDay < min_perDay) {
                            min_perDay = count_perDay;
                            minDate_perDay = targetDate;
                            sameMin_perDay = 0;
                        }
                        if (count_perDay == max_perDay) {
                            sameMax_perDay++;
                        } else if (count_perDay > max_perDay) {
                            max_perDay = count_perDay;
                            maxDate_perDay = targetDate;
                            sameMax_perDay = 0;
                        }
                    }
                }
            } else {
                // 親データに変わった場合に、前回の count_perDay を詰める
                if (count_perDay > 0) {
                    if (count_perDay == min_perDay) {
                        sameMin_perDay++;
                    } else if (count_perDay < min_perDay) {
                        min_perDay = count_perDay;
                        minDate_perDay = targetDate;
                        sameMin_perDay = 0;
                    }
                    if (count_perDay == max_perDay) {
                        sameMax_perDay++;
                    } else if (count_perDay > max_perDay) {
                        max_perDay = count_perDay;
                        maxDate_perDay = targetDate;
                        sameMax_perDay = 0;
                    }
                }
                // Remembers the parent's date, so the next fold credits its count to this day.
                targetDate = data.date;
                count_perDay = 0;
                if (data.value != null) {
                    int val = data.value.intValue();
                    sum += val;
                    if (val == min) {
                        sameMin++;
                    } else if (val < min) {
                        min = val;
                        minDate = data.date;
                        sameMin = 0;
                    }
                    if (val == max) {
                        sameMax++;
                    } else if (val > max) {
                        max = val;
                        maxDate = data.date;
                        sameMax = 0;
                    }
                    count++;
                }
            }
        }
        // null when no parent row has a value.
        if (count == 0) {
            return null;
        }

        String sameMinText = "", sameMaxText = "", sameMinText_A = "", sameMaxText_A = "";
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        if (sameMin_subVal > 0) {
            sameMinText_A = String.format(Locale.JAPAN, "...(%d)", sameMin_subVal + 1);
        }
        if (sameMax_subVal > 0) {
            sameMaxText_A = String.format(Locale.JAPAN, "...(%d)", sameMax_subVal + 1);
        }
        // 一日のカウント関連テキスト
        String sameMinText_perDay = "", sameMaxText_perDay = "";
        if (sameMin_perDay > 0) {
            sameMinText_perDay = String.format(Locale.JAPAN, "...(%d)", sameMin_perDay + 1);
        }
        if (sameMax_perDay > 0) {
            sameMaxText_perDay = String.format(Locale.JAPAN, "...(%d)", sameMax_perDay + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // 記録日数
        arr.add(res.getString(R.string.summary_count_day));
        arr.add(String.format("%d", count));

        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count_subVal));

        // 1日あたりの回数の平均
        arr.add(String.format("%s %s (%s)", res.getString(R.string.summary_count), res.getString(R.string.summary_per_day), res.getString(R.string.summary_ave)));
        // Divides by the days that have a parent value, not by the days that have children.
        arr.add(String.format("%4.2f", 1.0 * count_subVal / count));

        // 1日あたりの回数の最小、最大
        // min
        arr.add(String.format("%s Min : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(minDate_perDay), sameMinText_perDay));
        arr.add(min_perDay + "");
        // max
        arr.add(String.format("%s Max : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(maxDate_perDay), sameMaxText_perDay));
        arr.add(max_perDay + "");

        // 合計
        arr.add(res.getString(R.string.summary_sum));
        // Sums and times below are passed as integer seconds to Utility.getTimeText. Unlike
        // getResultText, this applies no "#" marker and no modulo.
        arr.add(Utility.getTimeText((int) sum, item.needsSec()));
        arr.add("");
        arr.add("");
        // ave
        arr.add(res.getString(R.string.summary_ave));
        // Integer division truncates, for example 3 entries totaling 100 give 33.
        arr.add(Utility.getTimeText(sum_subVal / count_subVal, item.needsSec()));
        // min
        arr.add(String.format("Min : %s%s", mdTextFromDateText(minDate_subVal), sameMinText_A));
        arr.add(Utility.getTimeText(min_subVal, item.needsSec()));
        // max
        arr.add(String.format("Max : %s%s", mdTextFromDateText(maxDate_subVal), sameMaxText_A));
        arr.add(Utility.getTimeText(max_subVal, item.needsSec()));

        // 日別
        arr.add("");
        arr.add("");
        arr.add(String.format("%s %s", res.getString(R.string.summary_ave), res.getString(R.string.summary_per_day)));
        // The cast truncates the day average toward zero.
        arr.add(Utility.getTimeText( (int) (sum / count), item.needsSec()));
        // min/day
        arr.add(String.format("Min %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(minDate), sameMinText));
        arr.add(Utility.getTimeText(min, item.needsSec()));
        // max/day
        arr.add(String.format("Max %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(maxDate), sameMaxText));
        arr.add(Utility.getTimeText(max, item.needsSec()));
        return arr;
    }

    /**
     * Same flow as multiTimeValSumally, but each child's statistic is data.getTimeDiff(). Only
     * children with both value and subValue count. A child missing either is neither summed nor
     * counted for its day.
     */
    private ArrayList<String> multiTimeZoneSumally() {
        // val の平均、最大、最小、合計 だけ
        double sum = 0.f;
        int min = MAX_VALUE, max = MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        // child についてのデータ
        int sum_subVal = 0, min_subVal = MAX_VALUE, max_subVal = MIN_VALUE;
        Date minDate_subVal = null, maxDate_subVal = null;
        int count_subVal = 0, sameMin_subVal = 0, sameMax_subVal = 0;

        // 一日の child の回数系
        Date targetDate = null;
        int count_perDay = 0, min_perDay = MAX_VALUE, max_perDay = 0;
        Date minDate_perDay = null, maxDate_perDay = null;
        int sameMin_perDay = 0, sameMax_perDay = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            // Children follow their parent row in datas, as built by the list methods.
            if (data.isChildData) {
                // child の data
                if (data.value != null && data.subValue != null) {
                    int val = data.getTimeDiff();
                    sum_subVal += val;
                    if (val == min_subVal) {
                        sameMin_subVal++;
                    } else if (val < min_subVal) {
                        min_subVal = val;
                        minDate_subVal = data.date;
                        sameMin_subVal = 0;
                    }
                    if (val == max_subVal) {
                        sameMax_subVal++;
                    } else if (val > max_subVal) {
                        max_subVal = val;
                        maxDate_subVal = data.date;
                        sameMax_subVal = 0;
                    }
                    count_subVal++;
                    // 一日ごとのカウント
                    count_perDay++;
                    if (i == datas.size() -1) {
                        // 最終リストの場合
                        if (count_perDay == min_perDay) {
                            sameMin_perDay++;
                        } else if (count_perDay < min_perDay) {
                            min_perDay = count_perDay;
                            minDate_perDay = targetDate;
                            sameMin_perDay = 0;
                        }
                        if (count_perDay == max_perDay) {
                            sameMax_perDay++;
                        } else if (count_perDay > max_perDay) {
                            max_perDay = count_perDay;
                            maxDate_perDay = targetDate;
                            sameMax_perDay = 0;
                        }
                    }
                }
            } else {
                // 親の場合
                // 親データに変わった場合に、前回の count_perDay を詰める
                if (count_perDay > 0) {
                    if (count_perDay == min_perDay) {
                        sameMin_perDay++;
                    } else if (count_perDay < min_perDay) {
                        min_perDay = count_perDay;
                        minDate_perDay = targetDate;
                        sameMin_perDay = 0;
                    }
                    if (count_perDay == max_perDay) {
                        sameMax_perDay++;
                    } else if (count_perDay > max_perDay) {
                        max_perDay = count_perDay;
                        maxDate_perDay = targetDate;
                        sameMax_perDay = 0;
                    }
                }
                targetDate = data.date;
                count_perDay = 0;
                if (data.value != null) {
                    int val = data.value.intValue();
                    sum += val;
                    if (val == min) {
                        sameMin++;
                    } else if (val < min) {
                        min = val;
                        minDate = data.date;
                        sameMin = 0;
                    }
                    if (val == max) {
                        sameMax++;
                    } else if (val > max) {
                        max = val;
                        maxDate = data.date;
                        sameMax = 0;
                    }
                    count++;
                }
            }
        }
        // null when no parent row has a value.
        if (count == 0) {
            return null;
        }

        String sameMinText = "", sameMaxText = "", sameMinText_A = "", sameMaxText_A = "";
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        if (sameMin_subVal > 0) {
            sameMinText_A = String.format(Locale.JAPAN, "...(%d)", sameMin_subVal + 1);
        }
        if (sameMax_subVal > 0) {
            sameMaxText_A = String.format(Locale.JAPAN, "...(%d)", sameMax_subVal + 1);
        }
        // 一日のカウント関連テキスト
        String sameMinText_perDay = "", sameMaxText_perDay = "";
        if (sameMin_perDay > 0) {
            sameMinText_perDay = String.format(Locale.JAPAN, "...(%d)", sameMin_perDay + 1);
        }
        if (sameMax_perDay > 0) {
            sameMaxText_perDay = String.format(Locale.JAPAN, "...(%d)", sameMax_perDay + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // 記録日数
        arr.add(res.getString(R.string.summary_count_day));
        arr.add(String.format("%d", count));

        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count_subVal));

        // 1日あたりの回数の平均
        arr.add(String.format("%s %s (%s)", res.getString(R.string.summary_count), res.getString(R.string.summary_per_day), res.getString(R.string.summary_ave)));
        // Entries per day, divided by the days that have a parent value.
        arr.add(String.format("%4.2f", 1.0 * count_subVal / count));

        // 1日あたりの回数の最小、最大
        // min
        arr.add(String.format("%s Min : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(minDate_perDay), sameMinText_perDay));
        arr.add(min_perDay + "");
        // max
        arr.add(String.format("%s Max : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(maxDate_perDay), sameMaxText_perDay));
        arr.add(max_perDay + "");

        // 合計
        arr.add(res.getString(R.string.summary_sum));
        arr.add(Utility.getTimeText((int) sum, item.needsSec()));
        arr.add("");
        arr.add("");
        // ave
        arr.add(res.getString(R.string.summary_ave));
        // Integer division truncates the child average.
        arr.add(Utility.getTimeText(sum_subVal / count_subVal, item.needsSec()));
        // min
        arr.add(String.format("Min : %s%s", mdTextFromDateText(minDate_subVal), sameMinText_A));
        arr.add(Utility.getTimeText(min_subVal, item.needsSec()));
        // max
        arr.add(String.format("Max : %s%s", mdTextFromDateText(maxDate_subVal), sameMaxText_A));
        arr.add(Utility.getTimeText(max_subVal, item.needsSec()));

        // 日別
        arr.add("");
        arr.add("");
        arr.add(String.format("%s %s", res.getString(R.string.summary_ave), res.getString(R.string.summary_per_day)));
        arr.add(Utility.getTimeText( (int) (sum / count), item.needsSec()));
        // min/day
        arr.add(String.format("Min %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(minDate), sameMinText));
        arr.add(Utility.getTimeText(min, item.needsSec()));
        // max/day
        arr.add(String.format("Max %s : %s%s", res.getString(R.string.summary_per_day), mdTextFromDateText(maxDate), sameMaxText));
        arr.add(Utility.getTimeText(max, item.needsSec()));
        return arr;
    }

    /**
     * Timestamp summary. The sum of parent values is shown under the count label, with its per-day
     * average, min and max. Children contribute only the min and max of their values, formatted by
     * getResultText.
     */
    private ArrayList<String> timeStampSumally() {

        int sum = 0, min = MAX_VALUE, max = MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        int min_child = MAX_VALUE, max_child = MIN_VALUE;
        Date minDate_child = null, maxDate_child = null;
        int sameMin_child = 0, sameMax_child = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            // Rows without a value are skipped for both parents and children.
            if (data.value == null) {
                continue;
            }
            int val = data.value.intValue();
            // Child values update only the _child min/max and are never summed or counted.
            if (data.isChildData) {
                if (val == min_child) {
                    sameMin_child++;
                } else if (val < min_child) {
                    min_child = val;
                    minDate_child = data.date;
                    sameMin_child = 0;
                }
                if (val == max_child) {
                    sameMax_child++;
                } else if (val > max_child) {
                    max_child = val;
                    maxDate_child = data.date;
                    sameMax_child = 0;
                }
            } else {
                sum += val;
                if (val == min) {
                    sameMin++;
                } else if (val < min) {
                    min = val;
                    minDate = data.date;
                    sameMin = 0;
                }
                if (val == max) {
                    sameMax++;
                } else if (val > max) {
                    max = val;
                    maxDate = data.date;
                    sameMax = 0;
                }
                count++;
            }
        }
        if (count == 0) {
            return null;
        }

        String sameMinText = "", sameMaxText = "", sameMinText_child = "", sameMaxText_child = "";
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        if (sameMin_child > 0) {
            sameMinText_child = String.format(Locale.JAPAN, "...(%d)", sameMin_child + 1);
        }
        if (sameMax_child > 0) {
            sameMaxText_child = String.format(Locale.JAPAN, "...(%d)", sameMax_child + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // 記録日数
        arr.add(res.getString(R.string.summary_count_day));
        // count is the number of parent rows with a value.
        arr.add(count + "");

        // 回数
        arr.add(res.getString(R.string.summary_count));
        arr.add(sum + "");
        arr.add(res.getString(R.string.summary_count) + " " + res.getString(R.string.summary_per_day) + " (" + res.getString(R.string.summary_ave) + ")");
        arr.add((count == 0) ? pending : String.format("%4.2f", sum * 1.0f / count));
        // min
        arr.add(String.format("%s Min : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(minDate), sameMinText));
        arr.add((count == 0) ? pending : min + "");
        // max
        arr.add(String.format("%s Max : %s%s", res.getString(R.string.summary_count), mdTextFromDateText(maxDate), sameMaxText));
        arr.add(count == 0 ? pending : max + "");

        // Child の値
        arr.add("");
        arr.add("");
        arr.add(String.format("Min : %s%s", mdTextFromDateText(minDate_child), sameMinText_child));
        arr.add(getResultText(min_child));
        // max
        arr.add(String.format("Max : %s%s", mdTextFromDateText(maxDate_child), sameMaxText_child));
        arr.add(getResultText(max_child));

        return arr;
    }

    /**
     * Summary of one time value per row: count, sum, average, min and max. Integer.MAX_VALUE and
     * MIN_VALUE are used as sentinels here.
     */
    private ArrayList<String> timeSumally() {

        int sum = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        Date minDate = null, maxDate = null;
        int count = 0, sameMin = 0, sameMax = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            if (data.value != null) {
                int val = data.value.intValue();
                sum += val;

                count++;
                // Ties raise the counters without moving the first-seen dates.
                if (val == min) {
                    sameMin++;
                } else if (val < min) {
                    min = val;
                    minDate = data.date;
                    sameMin = 0;
                }
                if (val == max) {
                    sameMax++;
                } else if (val > max) {
                    max = val;
                    maxDate = data.date;
                    sameMax = 0;
                }
            }
        }
        if (count == 0) {
            return null;
        }

        String sameMinText = "", sameMaxText = "";
        if (sameMin > 0) {
            sameMinText = String.format(Locale.JAPAN, "...(%d)", sameMin + 1);
        }
        if (sameMax > 0) {
            sameMaxText = String.format(Locale.JAPAN, "...(%d)", sameMax + 1);
        }
        ArrayList<String> arr = new ArrayList<String>();

        // 記録日数
        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count));

        // 合計
        arr.add(res.getString(R.string.summary_sum));
        // The sum goes straight to Utility.getTimeText, so it never gets the "#" marker. The
        // average, min and max go through getResultText, which marks values of a day or more.
        arr.add(Utility.getTimeText(sum, item.needsSec()));

        // 平均
        arr.add(res.getString(R.string.summary_ave));
        arr.add((count == 0) ? pending : getResultText(1.0 * sum / count));

        // min/day
        arr.add(String.format("Min : %s%s", mdTextFromDateText(minDate), sameMinText));
        arr.add(count == 0 ? pending : getResultText(min));
        // max/day
        arr.add(String.format("Max : %s%s", mdTextFromDateText(maxDate), sameMaxText));
        arr.add(count == 0 ? pending : getResultText(max));
        return arr;
    }


    /**
     * Time-zone summary. Each row with both value and subValue gives a start (makeStartValue) and
     * an end (makeEndValue). Statistics are kept for the duration end−start, for the starts and
     * for the ends. Rows missing either value are ignored, and count counts only complete rows.
     */
    private ArrayList<String> timeZoneSumally() {

        int sum_val = 0, min_val = Integer.MAX_VALUE, max_val = Integer.MIN_VALUE;
        Date minDate_val = null, maxDate_val = null;
        int sameMin_val = 0, sameMax_val = 0;
        int sum_subVal = 0, min_subVal = Integer.MAX_VALUE, max_subVal = Integer.MIN_VALUE;
        Date minDate_subVal = null, maxDate_subVal = null;
        int sameMin_subVal = 0, sameMax_subVal = 0;
        // 差分
        int diffSum = 0, diffMin = Integer.MAX_VALUE, diffMax = Integer.MIN_VALUE;
        Date diffMinDate = null, diffMaxDate = null;
        int sameDiffMin = 0, sameDiffMax = 0;
        int count = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            if (data.value != null && data.subValue != null) {
                int val = data.makeStartValue().intValue();
                int subVal = data.makeEndValue().intValue();
                sum_val += val;
                if (val == min_val) {
                    sameMin_val++;
                } else if (val < min_val) {
                    min_val = val;
                    minDate_val = data.date;
                    sameMin_val = 0;
                }
                if (val == max_val) {
                    sameMax_val++;
                } else if (val > max_val) {
                    max_val = val;
                    maxDate_val = data.date;
                    sameMax_val = 0;
                }

                sum_subVal += subVal;
                if (subVal == min_subVal) {
                    sameMin_subVal++;
                } else if (subVal < min_subVal) {
                    min_subVal = subVal;
                    minDate_subVal = data.date;
                    sameMin_subVal = 0;
                }
                if (subVal == max_subVal) {
                    sameMax_subVal++;
                } else if (subVal > max_subVal) {
                    max_subVal = subVal;
                    maxDate_subVal = data.date;
                    sameMax_subVal = 0;
                }
                // The duration is end minus start for the same row.
                int diff = subVal - val;
                diffSum += diff;
                if (diff == diffMin) {
                    sameDiffMin++;
                } else if (diff < diffMin) {
                    diffMin = diff;
                    diffMinDate = data.date;
                    sameDiffMin = 0;
                }
                if (diff == diffMax) {
                    sameDiffMax++;
                } else if (diff > diffMax) {
                    diffMax = diff;
                    diffMaxDate = data.date;
                    sameDiffMax = 0;
                }
                count++;
            }
        }
        if (count == 0) {
            return null;
        }

        // 同値の表示テキスト
        String sameMinText_val = "", sameMaxText_val = "";
        if (sameMin_val > 0) {
            sameMinText_val = String.format(Locale.JAPAN, "...(%d)", sameMin_val + 1);
        }
        if (sameMax_val > 0) {
            sameMaxText_val = String.format(Locale.JAPAN, "...(%d)", sameMax_val + 1);
        }
        String sameMinText_subVal = "", sameMaxText_subVal = "";
        if (sameMin_subVal > 0) {
            sameMinText_subVal = String.format(Locale.JAPAN, "...(%d)", sameMin_subVal + 1);
        }
        if (sameMax_subVal > 0) {
            sameMaxText_subVal = String.format(Locale.JAPAN, "...(%d)", sameMax_subVal + 1);
        }
        String sameMinText_Diff = "", sameMaxText_Diff = "";
        if (sameDiffMin > 0) {
            sameMinText_Diff = String.format(Locale.JAPAN, "...(%d)", sameDiffMin + 1);
        }
        if (sameDiffMax > 0) {
            sameMaxText_Diff = String.format(Locale.JAPAN, "...(%d)", sameDiffMax + 1);
        }

        ArrayList<String> arr = new ArrayList<String>();
        // 記録日数
        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count));

        // diff について
        // sum
        arr.add(res.getString(R.string.summary_sum));
        arr.add(Utility.getTimeText(diffSum, item.needsSec()));
        // ave
        arr.add(res.getString(R.string.summary_ave));
        // The cast truncates the average duration toward zero.
        arr.add(Utility.getTimeText((int) (1.0 * diffSum / count), item.needsSec()));
        // min
        arr.add(String.format("Min : %s%s", mdTextFromDateText(diffMinDate), sameMinText_Diff));
        arr.add(Utility.getTimeText(diffMin, item.needsSec()));
        // max
        arr.add(String.format("Max : %s%s", mdTextFromDateText(diffMaxDate), sameMaxText_Diff));
        arr.add(Utility.getTimeText(diffMax, item.needsSec()));

        // val について
        arr.add("");
        arr.add("");
        arr.add("START " + res.getString(R.string.summary_ave));
        // Integer division, then modulo a day: starts of 82800 and 90000 average 86400, which
        // becomes 0. getResultText therefore never sees a value of a day or more and adds no "#"
        // here, unlike min/max, which go through getTimeTextForZone.
        arr.add(getResultText(sum_val * 1 / count % SEC_DAY));
        arr.add(String.format("START Min : %s%s", mdTextFromDateText(minDate_val), sameMinText_val));
        // Min and max keep the day offset and are marked by getTimeTextForZone.
        arr.add(getTimeTextForZone(min_val));
        arr.add(String.format("START Max : %s%s", mdTextFromDateText(maxDate_val), sameMaxText_val));
        arr.add(getTimeTextForZone(max_val));

        // subVal について
        arr.add("");
        arr.add("");
        arr.add("END " + res.getString(R.string.summary_ave));
        // Same reduction as the START average.
        arr.add(getResultText(sum_subVal * 1 / count % SEC_DAY));
        arr.add(String.format("END Min : %s%s", mdTextFromDateText(minDate_subVal), sameMinText_subVal));
        arr.add(getTimeTextForZone(min_subVal));
        // Falls back to a bare label when no end date was recorded for the maximum.
        if (maxDate_subVal != null) {
            arr.add(String.format("END Max : %s%s", mdTextFromDateText(maxDate_subVal), sameMaxText_subVal));
        } else {
            arr.add("END Max :");
        }
        arr.add(getTimeTextForZone(max_subVal));

        return arr;
    }

    /**
     * Star ratings: count, mean, then how many rows had each level from five stars down to one.
     * Values must be 1 to 5, since stars[val − 1] puts one star in slot 0; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private ArrayList<String> starsSumally() {

        double sum = 0f;
        int count = 0;
        int[] stars = new int[5];

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            if (data.value != null) {
                int val = data.value.intValue();
                sum += val;
                count++;

                stars[val - 1]++;
            }
        }
        // null when no row has a rating.
        if (count == 0) {
            return null;
        }
        // 結果をセット
        ArrayList<String> arr = new ArrayList<String>();
        // 記録日数
        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count));
        // 平均
        arr.add(res.getString(R.string.summary_ave));
        // Mean rating, for example 5, 4 and 4 give 13/3, shown as "4.33".
        arr.add(String.format("%4.2f", sum * 1f / count));
        // 星の個数
        arr.add("★★★★★");
        arr.add(String.format("%d", stars[4]));
        arr.add("★★★★");
        arr.add(String.format("%d", stars[3]));
        arr.add("★★★");
        arr.add(String.format("%d", stars[2]));
        arr.add("★★");
        arr.add(String.format("%d", stars[1]));
        arr.add("★");
        arr.add(String.format("%d", stars[0]));
        return arr;
    }

    /**
     * Counts rows whose value is greater than 0; a null value counts as 0. Returns null when there
     * are none, so the no-data label appears.
     */
    private ArrayList<String> checkBoxSumally() {

        int count = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            int val = 0;
            if (data.value != null) {
                val = data.value.intValue();
            }
            if (val > 0) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        // 結果をセット
        ArrayList<String> arr = new ArrayList<String>();
        // 記録日数
        arr.add("Done");
        arr.add(String.format("%d", count));
        return arr;
    }

    /**
     * Counts rows whose text is neither null nor empty, and returns null when there are none.
     */
    private ArrayList<String> textSummary() {
        int count = 0;

        for (int i=0; i<datas.size(); i++) {
            RC_Data data = datas.get(i);
            if (data.textValue != null && !data.textValue.equals("")) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        // 結果をセット
        ArrayList<String> arr = new ArrayList<String>();
        // 記録日数
        arr.add(res.getString(R.string.summary_count));
        arr.add(String.format("%d", count));
        return arr;
    }

    /**
     * Formats one statistic by item kind. Time values are truncated to int, and at SEC_DAY or more
     * they are reduced modulo a day and prefixed "#" for nextDayColor: 90000 gives "#" plus the
     * text for 3600. Integer items use "%4.0f", which rounds and pads to width 4, for example 7.6
     * gives "   8". Any other item gets two decimals.
     */
    private String getResultText(double value) {
        String text;
        if (item.isTime()) {
            int val = (int) value;
            String front = "";
            // The test uses the double before truncation, so 86399.5 stays unmarked and 86400 is
            // marked.
            if (value >= SEC_DAY) {
                val = val % SEC_DAY;
                front = "#";
            }
            text = front + Utility.getTimeText(val, item.needsSec());
        } else if (item.isInteger()) {
            text = String.format(Locale.JAPAN, "%4.0f", value);
        } else {
            text = String.format(Locale.JAPAN, "%4.2f", value);
        }
        return text;
    }

    /**
     * Zone times carry a one-day offset. Below one day they get "$" (previous day), at two days or
     * more "#" (next day), and in between no marker. Examples: 82800 gives "$" plus the text for
     * 82800, 90000 gives the text for 3600, and 176400 gives "#" plus the text for 3600.
     */
    private String getTimeTextForZone(int val) {
        String text;

        if (val < SEC_DAY) {
            // 前日の日付
            text = "$" + Utility.getTimeText(val % SEC_DAY, item.needsSec());
        } else if (val >= SEC_DAY * 2) {
            text = "#" + Utility.getTimeText(val % SEC_DAY, item.needsSec());
        } else {
            text = Utility.getTimeText(val % SEC_DAY, item.needsSec());
        }
        return text;
    }

    /**
     * Host callbacks. didCloseSummary fires after the panel is detached, and export fires after
     * closing when the export button is tapped.
     */
    public interface SummaryListener {
        public void didCloseSummary();
        public void export();
    }
}
