/*
 * Checks the text of the summary box that Summary builds for one item over a period. The summary
 * helper builds a Record for the item and lets Summary calculate and add its layout under the main
 * screen's content view. It then flattens the period label and each cell into one line and removes
 * the layout again. Each test stores entries of one data-type family with the Entries helpers and
 * compares the whole text, so the numbers in the expected strings follow from those entries.
 * Period 1 is a whole month, 3 is three whole months and 0 is the latest 56 days.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.hm;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.newItem;
import static dev.alvilix.rhythmcare.Entries.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * The numbers and labels of the summary box, per data-type family, over February 2024.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    /**
     * This is the period label of every February 2024 summary, with 29 days because 2024 is a leap
     * year.
     */
    private static final String FEB = "Feb.01,2024 - Feb.29,2024 (29days)\n";
    private Activity main;

    @Before
    public void launch() throws Exception {
        main = Screens.launch(false);
    }

    /**
     * Opens the summary as the detail screen does, and gives its period label and one
     * "key = value" line a cell. A value drawn in the previous or next day's colour gets back the
     * "$" or "#" that chose it.
     */
    private String summary(ItemInfo item, int period, String date) {
        Record rec = new Record(Screens.app(), item);
        rec.makeDataDic();
        ViewGroup parent = main.findViewById(android.R.id.content);
        // Passes the period, date and parent as the detail screen does.
        Summary summary = new Summary(Screens.app(), rec, period, day(date), parent);
        summary.calcAndMakeViews();
        Screens.idle();
        HashMap<String, Object> dic = Screens.app().getDic();
        StringBuilder sb = new StringBuilder();
        sb.append(((TextView) summary.summaryLayout.findViewById(R.id.tv_period)).getText());
        LinearLayout box = summary.summaryLayout.findViewById(R.id.contents_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View cell = box.getChildAt(i);
            sb.append('\n');
            if (cell instanceof TextView) {
                sb.append(((TextView) cell).getText());
                continue;
            }
            TextView value = cell.findViewById(R.id.tv_value);
            String text = value.getText().toString();
            int color = value.getCurrentTextColor();
            // Colours are compared with the app's prevDayColor and nextDayColor entries; a value
            // in the next-day colour that holds a minus sign gets no mark.
            String mark = color == (Integer) dic.get("prevDayColor") ? "$"
                    : color == (Integer) dic.get("nextDayColor") && !text.contains("-") ? "#" : "";
            sb.append(((TextView) cell.findViewById(R.id.tv_key)).getText()).append(" = ").append(mark).append(text);
        }
        // Removing the layout keeps summaries from piling up under the content view when one test
        // calls this helper several times.
        parent.removeView(summary.summaryLayout);
        return sb.toString();
    }

    @Test
    public void valuesAndSubValuesWithTheirDatesAndTies() {
        ItemInfo bp = item("BP");
        record(bp, "2024-02-01", 120.0, 80.0, null);
        record(bp, "2024-02-02", 130.0, 85.0, null);
        record(bp, "2024-02-03", 120.0, null, null);
        record(bp, "2024-02-04", 130.0, 85.0, null);
        // The A values 120, 130, 120, 130 average 125, and ties show as "...(2)". B has three
        // values averaging 83.33. B-A uses only the three days that have both values: -40, -45 and
        // -45, averaging -43.33.
        assertEquals(FEB
                + "Count = A : 4   B : 3\n = \n"
                + "(A) Average = 125.00\n(A) Min : 2/1...(2) =  120\n(A) Max : 2/2...(2) =  130\n = \n"
                + "(B) Average = 83.33\n(B) Min : 2/1 =   80\n(B) Max : 2/2...(2) =   85\n = \n"
                + "(B-A) Average = -43.33\n(B-A) Min : 2/2...(2) =  -45\n(B-A) Max : 2/1 =  -40",
                summary(bp, 1, "2024-02-15"));

        ItemInfo weight = item("Weight");
        record(weight, "2024-02-10", 70.5, null, null);
        record(weight, "2024-02-11", 70.0, null, null);
        record(weight, "2024-02-12", 71.0, null, null);
        // 70.5 + 70.0 + 71.0 = 211.50, and 211.5 / 3 = 70.50.
        assertEquals(FEB + "Count = 3\nTotal = 211.50\nAverage = 70.50\nMin : 2/11 = 70.00\nMax : 2/12 = 71.00",
                summary(weight, 1, "2024-02-15"));
        assertEquals("Jan.01,2024 - Jan.31,2024 (31days)\nNo data", summary(weight, 1, "2024-01-15"));
    }

    @Test
    public void multiValuesGiveDayTotalsAndEntries() {
        ItemInfo shop = item("Shopping");
        child(shop, "2024-02-03", 120.0, null, "milk");
        child(shop, "2024-02-03", 80.0, null, null);
        child(shop, "2024-02-05", 80.0, null, null);
        child(shop, "2024-02-07", 200.0, null, null);
        // Four entries over three days give 1.33 per day. The day totals are 200 on 2/3, 80 on 2/5
        // and 200 on 2/7, so the per-day average is 480 / 3 = 160 and the per-day maximum is a
        // tie.
        assertEquals(FEB
                + "Days = 3\nCount = 4\nCount per day (Average) = 1.33\nTotal =  480\n = \n"
                + "Average =  120\nMin : 2/3...(2) =   80\nMax : 2/7 =  200\n = \n"
                + "Average per day =  160\nMin per day : 2/5 =   80\nMax per day : 2/3...(2) =  200",
                summary(shop, 1, "2024-02-15"));
    }

    @Test
    public void multiTimesAndSpansCountTheirEntriesPerDay() {
        ItemInfo study = newItem(ItemInfo.DT_TIME_MULTI_VALUE_HM, "Study", null);
        child(study, "2024-02-03", hm(1, 30), null, null);
        child(study, "2024-02-03", hm(0, 45), null, null);
        child(study, "2024-02-04", hm(2, 0), null, null);
        // 2/3 holds 1:30 + 0:45 = 2:15 and 2/4 holds 2:00, so the total is 4:15. 255 minutes over
        // 3 entries averages 01:25, and over 2 days the 127.5 minutes show as 02:07.
        assertEquals(FEB
                + "Days = 2\nCount = 3\nCount per day (Average) = 1.50\n"
                + "Count Min : 2/4 = 1\nCount Max : 2/3 = 2\nTotal = 04:15\n = \n"
                + "Average = 01:25\nMin : 2/3 = 00:45\nMax : 2/4 = 02:00\n = \n"
                + "Average per day = 02:07\nMin per day : 2/4 = 02:00\nMax per day : 2/3 = 02:15",
                summary(study, 1, "2024-02-15"));
        // the latest 56 days ending with an entry: the last day is counted too
        assertTrue(summary(study, 0, "2024-02-04").contains("Count Min : 2/4 = 1\nCount Max : 2/3 = 2\n"));

        ItemInfo naps = newItem(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Naps", null);
        child(naps, "2024-02-03", hm(13, 0), hm(14, 0), null);
        child(naps, "2024-02-03", hm(23, 0), hm(1, 0), null);
        child(naps, "2024-02-04", hm(12, 0), null, null);
        child(naps, "2024-02-05", hm(14, 0), hm(15, 30), null);
        // The 2/4 nap has no end and is left out, and 23:00 to 1:00 crosses midnight and counts as
        // 2 hours. Spans of 1:00, 2:00 and 1:30 total 4:30; per day, 3:00 on 2/3 and 1:30 on 2/5
        // average 2:15.
        assertEquals(FEB
                + "Days = 2\nCount = 3\nCount per day (Average) = 1.50\n"
                + "Count Min : 2/5 = 1\nCount Max : 2/3 = 2\nTotal = 04:30\n = \n"
                + "Average = 01:30\nMin : 2/3 = 01:00\nMax : 2/3 = 02:00\n = \n"
                + "Average per day = 02:15\nMin per day : 2/5 = 01:30\nMax per day : 2/3 = 03:00",
                summary(naps, 1, "2024-02-15"));
    }

    @Test
    public void timesSpansAndStampsShowAsClockTimes() {
        ItemInfo run = newItem(ItemInfo.DT_TIME_HM, "Run", null);
        record(run, "2024-02-01", hm(0, 30), null, null);
        record(run, "2024-02-02", hm(1, 0), null, null);
        record(run, "2024-02-03", hm(24, 30), null, null);
        record(run, "2024-02-04", hm(0, 30), null, null);
        // 26.5 hours over four entries is 6 hours 37.5 minutes, shown as 06:37. The 24:30 maximum
        // shows as 00:30 in the next-day colour, marked "#".
        assertEquals(FEB + "Count = 4\nTotal = 26:30\nAverage = 06:37\nMin : 2/1...(2) = 00:30\nMax : 2/3 = #00:30",
                summary(run, 1, "2024-02-15"));

        // starts before midnight belong to the day before; the averages wrap into one day
        ItemInfo sleep = item("Sleep");
        record(sleep, "2024-02-01", hm(23, 0), hm(7, 0), null);
        record(sleep, "2024-02-02", hm(0, 30), hm(6, 30), null);
        record(sleep, "2024-02-03", hm(1, 0), hm(8, 0), null);
        record(sleep, "2024-02-05", hm(23, 30), null, null);
        // The 2/5 entry has no end and is left out, which leaves durations of 8, 6 and 7 hours.
        // Starts of 23:00 (an hour before the day), 0:30 and 1:00 average 30 / 3 = 00:10, and the
        // 23:00 minimum is drawn in the previous-day colour, marked "$". Ends average (7:00 + 6:30
        // + 8:00) / 3 = 07:10.
        assertEquals(FEB
                + "Count = 3\nTotal = 21:00\nAverage = 07:00\nMin : 2/2 = 06:00\nMax : 2/1 = 08:00\n = \n"
                + "START Average = 00:10\nSTART Min : 2/1 = $23:00\nSTART Max : 2/3 = 01:00\n = \n"
                + "END Average = 07:10\nEND Min : 2/2 = 06:30\nEND Max : 2/3 = 08:00",
                summary(sleep, 1, "2024-02-15"));

        ItemInfo meals = newItem(ItemInfo.DT_TIME_STAMP_HM, "Meals", null);
        for (int t : new int[]{hm(8, 0), hm(12, 30), hm(19, 0)}) {
            child(meals, "2024-02-01", t, null, null);
        }
        child(meals, "2024-02-02", hm(7, 30), null, null);
        child(meals, "2024-02-03", hm(20, 0), null, null);
        child(meals, "2024-02-03", hm(7, 30), null, null);
        // Time stamps show counts and the earliest and latest times but no total or average; 07:30
        // on 2/2 and on 2/3 is a tie.
        assertEquals(FEB
                + "Days = 3\nCount = 6\nCount per day (Average) = 2.00\n"
                + "Count Min : 2/2 = 1\nCount Max : 2/1 = 3\n = \n"
                + "Min : 2/2...(2) = 07:30\nMax : 2/3 = 20:00",
                summary(meals, 1, "2024-02-15"));
    }

    @Test
    public void starsCheckBoxAndTextAreCounted() {
        ItemInfo bowel = item("Bowel");
        int[] stars = {5, 3, 5, 1};
        for (int i = 0; i < stars.length; i++) {
            record(bowel, "2024-02-0" + (i + 1), stars[i], null, null);
        }
        // Stars of 5, 3, 5 and 1 average 3.50, followed by a count for each level from five stars
        // down.
        assertEquals(FEB + "Count = 4\nAverage = 3.50\n★★★★★ = 2\n★★★★ = 0\n★★★ = 1\n★★ = 0\n★ = 1",
                summary(bowel, 1, "2024-02-15"));

        ItemInfo supplement = item("Supplement");
        record(supplement, "2024-02-01", 1, null, null);
        record(supplement, "2024-02-02", 0, null, null);
        record(supplement, "2024-02-03", 1, null, null);
        // Only the two entries with value 1 are counted as done; the entry with 0 is not.
        assertEquals(FEB + "Done = 2", summary(supplement, 1, "2024-02-15"));

        ItemInfo diary = item("Diary");
        record(diary, "2024-02-01", null, null, "a");
        record(diary, "2024-02-02", null, null, "b");
        assertEquals(FEB + "Count = 2", summary(diary, 1, "2024-02-15"));
    }

    @Test
    public void periodLabelAndWindowOfLatestDaysAndOfWholeMonths() {
        ItemInfo weight = item("Weight");
        for (String d : new String[]{"2023-11-30", "2023-12-21", "2023-12-22", "2024-02-15", "2024-02-16"}) {
            record(weight, d, 70.0, null, null);
        }
        // Period 0 is the 56 days ending on 2/15, starting Dec.22, and of the five entries only
        // Dec 22 and Feb 15 fall inside. Splitting at "\nTotal" keeps just the label and the
        // count.
        assertEquals("Dec.22,2023 - Feb.15,2024 (56days)\nCount = 2",
                summary(weight, 0, "2024-02-15").split("\nTotal")[0]);
        // Three whole months ending with February make 31 + 31 + 29 = 91 days, holding the Dec 21,
        // Dec 22, Feb 15 and Feb 16 entries; Nov 30 is outside.
        assertEquals("Dec.01,2023 - Feb.29,2024 (91days)\nCount = 4",
                summary(weight, 3, "2024-02-15").split("\nTotal")[0]);

        // where the clocks go forward in March, the span still counts every day
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // February to April is 29 + 31 + 30 = 90 days, and only the two mid-February entries
            // fall inside.
            assertEquals("Feb.01,2024 - Apr.30,2024 (90days)\nCount = 2",
                    summary(weight, 3, "2024-04-15").split("\nTotal")[0]);
        } finally {
            // Restoring the default zone keeps the change from reaching later tests in the same
            // process.
            TimeZone.setDefault(zone);
        }

        // The summary is rebuilt with Japanese resources, which change the date format, the day
        // count and the labels; the split uses the Japanese label that follows the count.
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("2023.12/01 - 2024.02/29 (91日間)\n回数 = 4",
                summary(weight, 3, "2024-02-15").split("\n合計")[0]);
    }
}
