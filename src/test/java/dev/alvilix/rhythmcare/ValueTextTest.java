/*
 * Checks the display strings that rows build from stored values, and the date and time strings
 * that Utility builds. The first test stores values for several item types on day D through the
 * Entries helpers. It then reads the rows back both for D and for EMPTY, a day that never gets a
 * value, so real text and placeholders are both covered. Times are counted in seconds, as the
 * Utility checks show. The second test formats one fixed date in the default locale, then again
 * after switching to Japanese.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.children;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.hm;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.newItem;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Entries.row;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * The texts the rows show for stored values (RC_Data), and Utility's date and time texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueTextTest {
    private static final String D = "2024-02-03";
    private static final String EMPTY = "2024-02-10";

    @Before
    public void launch() throws Exception {
        Screens.launch(false);
    }

    /**
     * Joins the value, sub-value and span texts with " | " so one assertion covers all three.
     */
    private static String texts(RC_Data data) {
        return data.getValueText() + " | " + data.getSubValueText() + " | " + data.getTimeDiffText();
    }

    @Test
    public void rowTextsFollowTheDataTypeWithPlaceholdersForWhatIsMissing() {
        ItemInfo weight = item("Weight");
        record(weight, D, 70.456, null, null);
        // 70.456 is shown rounded to two decimals, and a day without a value shows 0.00 rather
        // than a blank.
        assertEquals("70.46", row(weight, D).getValueText());
        assertEquals("0.00", row(weight, EMPTY).getValueText());

        ItemInfo bp = item("BP");
        record(bp, D, 120.0, null, null);
        // Only the first number is stored, so the second slot shows xxx; on an empty day both
        // slots read 0.
        assertEquals("120 / xxx", row(bp, D).getChildValueText());
        assertEquals("0 / 0", row(bp, EMPTY).getChildValueText());

        ItemInfo supplement = item("Supplement");
        assertEquals("Not Yet.", row(supplement, EMPTY).getValueText());
        record(supplement, D, 0, null, null);
        assertEquals("Not Done.", row(supplement, D).getValueText());
        record(supplement, D, 1, null, null);
        assertEquals("DONE!", row(supplement, D).getValueText());

        // time spans are shifted so that one across midnight stays positive
        ItemInfo sleep = item("Sleep");
        record(sleep, "2024-02-01", hm(23, 0), hm(7, 0), null);
        // A null end shows xx:xx, but an end of 0 is midnight: 22:00 to 00:00 gives a span of
        // 02:00.
        record(sleep, "2024-02-02", hm(22, 0), 0, null);
        record(sleep, D, hm(23, 30), null, null);
        assertEquals("23:00 | 07:00 | 08:00", texts(row(sleep, "2024-02-01")));
        assertEquals("22:00 | 00:00 | 02:00", texts(row(sleep, "2024-02-02")));
        assertEquals("23:30 | xx:xx | xx:xx", texts(row(sleep, D)));
        assertEquals("00:00 | 00:00 | 00:00", texts(row(sleep, EMPTY)));
        ItemInfo fast = newItem(ItemInfo.DT_TIME_ZONE_HMS, "Fast", null);
        // hm(23, 59) + 30 shows as 23:59'30 and 15 as 00:00'15; the span wraps past midnight to 45
        // seconds.
        record(fast, D, hm(23, 59) + 30, 15, null);
        assertEquals("23:59'30 | 00:00'15 | 00:00'45", texts(row(fast, D)));

        // a day of time stamps shows its count, each stamp its time
        ItemInfo meals = newItem(ItemInfo.DT_TIME_STAMP_HM, "Meals", null);
        child(meals, D, hm(12, 30), null, null);
        child(meals, D, hm(8, 0), null, null);
        // Two stamps give a count of 2, and the 08:00 stamp is listed first even though it was
        // recorded second.
        assertEquals("2", row(meals, D).getValueText());
        assertEquals("0", row(meals, EMPTY).getValueText());
        assertEquals("08:00", children(meals, D).get(0).getValueText());

        ItemInfo naps = newItem(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Naps", null);
        child(naps, D, hm(23, 0), hm(1, 0), null);
        child(naps, D, hm(13, 0), null, null);
        assertEquals("23:00 - 01:00\n( 02:00 )", children(naps, D).get(0).getChildValueText());
        assertEquals("13:00 - xx:xx\n( xx:xx )", children(naps, D).get(1).getChildValueText());
    }

    @Test
    public void dateAndTimeTexts() {
        Context app = Screens.app();
        // 3725 is 1 h, 2 min and 5 s; 90000 is 25 h, shown as 25:00 without wrapping to 01:00.
        assertEquals("01:02'05", Utility.getTimeText(3725, true));
        assertEquals("25:00", Utility.getTimeText(90000, false));

        Date date = day("2024-03-05");
        assertEquals("2024-03-05", Utility.getDateStr(date));
        assertEquals("2024/03/05", Utility.getDateStrForCSV(date));
        assertEquals("Mar. 5, 2024", Utility.getYMDtext(app, date));
        assertEquals("Tuesday", Utility.getWeekdayName(app, Calendar.TUESDAY, true));
        assertEquals("Sat", Utility.getWeekdayName(app, Calendar.SATURDAY, false));

        // With the qualifiers switched to ja, the same date comes out in Japanese form.
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("2024年3月5日", Utility.getYMDtext(app, date));
    }
}
