/*
 * Checks the CSV files that ShareManager writes by reading the bytes back after doTask runs.
 * Entries are stored with the Entries helpers. Either a Record's month of data for one item, or a
 * Model with a list of items, is handed to ShareManager, and the lines are compared as exact text.
 * The lines helper drops the three leading bytes and splits on newlines, so each expected size
 * counts three header lines, one line per day or entry, and one trailing empty string.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.hm;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.model;
import static dev.alvilix.rhythmcare.Entries.newItem;
import static dev.alvilix.rhythmcare.Entries.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The CSV text of the export: one item's rows as the detail screen exports them, and several
 * items over months as the CSV export screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {
    @Before
    public void launch() throws Exception {
        // Each test starts from a launched app, and Screens.app() then gives the context passed to
        // Record and ShareManager.
        Screens.launch(false);
    }

    /** Writes the file and gives its lines, after checking the UTF-8 byte order mark. */
    private static List<String> lines(ShareManager sm) throws Exception {
        sm.doTask();
        byte[] bytes = Files.readAllBytes(sm._file.toPath());
        // Arrays.copyOf pads with zeros when the file has fewer than three bytes, so a short file
        // fails this assertion instead of throwing.
        assertArrayEquals(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, Arrays.copyOf(bytes, 3));
        // The split limit of -1 keeps the empty string after the final newline, which is the extra
        // 1 in each expected line count.
        return Arrays.asList(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\n", -1));
    }

    /** February 2024 of one item, as the detail screen's graph exports it. */
    private static List<String> february(ItemInfo item) throws Exception {
        Record rec = new Record(Screens.app(), item);
        rec.makeDataDic();
        // Period 1 around 2024-02-15 gives February 1 to 29, so the export holds 29 day rows.
        return lines(new ShareManager(Screens.app(), rec.getDataList(1, day("2024-02-15"), item.hasMultiValue())));
    }

    private static String head(List<String> lines) {
        // These are the title line and the two header lines: first the item names, then the units
        // and the Comment or Label column.
        return String.join("\n", lines.subList(0, 3));
    }

    @Test
    public void singleItemCsvHasHeaderUnitsAndADayARow() throws Exception {
        ItemInfo weight = item("Weight");
        record(weight, "2024-02-03", 70.5, null, "after run");
        record(weight, "2024-02-04", 71.0, null, null);
        List<String> csv = february(weight);
        assertEquals("RhythmCare\nDate,\"Weight\",\"Weight\"\n,\"(lbs)\",Comment", head(csv));
        // The count is three header lines, one row for each of the 29 days of February 2024, and
        // the trailing empty string.
        assertEquals(3 + 29 + 1, csv.size());
        // Index 3 is February 1, which has no entry, so only the date and an empty value appear;
        // February 4 has a value but no comment, and its row has no comment field.
        assertEquals("2024/02/01,", csv.get(3));
        assertEquals("2024/02/03,70.50,\"after run\"", csv.get(5));
        assertEquals("2024/02/04,71.00", csv.get(6));

        ItemInfo bp = item("BP");
        record(bp, "2024-02-01", 120.0, 80.0, null);
        record(bp, "2024-02-02", 120.0, null, null);
        csv = february(bp);
        assertEquals("RhythmCare\nDate,\"BP\",\"BP\",\"BP\"\n,\"A (mmHg)\",\"B (mmHg)\",Comment", head(csv));
        // A missing second value leaves an empty field, and a day with nothing gets two empty
        // value fields.
        assertEquals(Arrays.asList("2024/02/01,120,80", "2024/02/02,120,", "2024/02/03,,"), csv.subList(3, 6));

        ItemInfo sleep = item("Sleep");
        record(sleep, "2024-02-01", hm(23, 0), hm(7, 0), null);
        record(sleep, "2024-02-02", hm(22, 0), 0, "late");
        csv = february(sleep);
        assertEquals("RhythmCare\nDate,\"Sleep\",\"Sleep\",\"Sleep\"\n,\"START (h:m)\",\"END (h:m)\",Comment", head(csv));
        // An end of 0 is written as 24:00, as the February 2 row shows.
        assertEquals(Arrays.asList("2024/02/01,23:00,07:00", "2024/02/02,22:00,24:00,\"late\""), csv.subList(3, 5));
        ItemInfo fast = newItem(ItemInfo.DT_TIME_ZONE_HMS, "Fast", null);
        record(fast, "2024-02-01", hm(20, 0) + 5, 0, null);
        // The seconds-format item writes seconds too: hm(20, 0) + 5 shows as 20:00:05, and an end
        // of 0 as 24:00:00.
        assertEquals("2024/02/01,20:00:05,24:00:00", february(fast).get(3));

        // a multi-value item: the entries only, with their labels
        ItemInfo shop = item("Shopping");
        child(shop, "2024-02-03", 120.0, null, "milk");
        child(shop, "2024-02-05", 80.0, null, null);
        csv = february(shop);
        assertEquals("RhythmCare\nDate,\"Shopping\",\"Shopping\"\n,\"($)\",Label", head(csv));
        // Only the days with entries get rows, and the list ends with the trailing empty string
        // instead of blank days.
        assertEquals(Arrays.asList("2024/02/03,120,\"milk\"", "2024/02/05,80", ""), csv.subList(3, csv.size()));

        ItemInfo diary = item("Diary");
        record(diary, "2024-02-01", null, null, "hello");
        csv = february(diary);
        // A text-only item has one data column, and its unit cell is an empty quoted string.
        assertEquals("RhythmCare\nDate,\"Diary\"\n,\"\"", head(csv));
        assertEquals(Arrays.asList("2024/02/01,\"hello\"", "2024/02/02,"), csv.subList(3, 5));
    }

    @Test
    public void aCaptureOfAViewWithNothingDrawnFailsAsAnIOException() throws Exception {
        try {
            new ShareManager(Screens.app(), new View(Screens.app())).doTask();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void multiItemCsvHasADayARowOverTheMonthsAndTheColumnsOfEachItem() throws Exception {
        Calendar cal = Calendar.getInstance();
        String today = Utility.getDateStr(cal.getTime());
        int todayRow = cal.get(Calendar.DAY_OF_MONTH);
        int daysThisMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Moving to day 1 before stepping back a month keeps Calendar.add from clamping to a
        // month's last day, so lastMonth is always the first of the previous month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        Date lastMonth = cal.getTime();
        int daysLastMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        ItemInfo weight = item("Weight");
        ItemInfo bp = item("BP");
        ItemInfo sleep = item("Sleep");
        ItemInfo shop = item("Shopping");
        ItemInfo diary = item("Diary");
        record(weight, today, 70.5, null, "after run, tired");
        record(bp, Utility.getDateStr(lastMonth), 120.0, 80.0, null);
        record(sleep, today, hm(23, 0), 0, null);
        child(shop, today, 120.0, null, "milk");
        child(shop, today, 80.0, null, null);
        record(diary, today, null, null, "hello");

        // Here period 1 spans last month and this month, as the size check below shows.
        List<String> csv = lines(new ShareManager(Screens.app(), model(),
                Arrays.asList(weight, bp, sleep, shop, diary), 1));
        assertEquals("RhythmCare\n"
                + "Date,\"Weight\",\"Weight\",\"BP\",\"BP\",\"BP\",\"Sleep\",\"Sleep\",\"Sleep\",\"Shopping\",\"Diary\"\n"
                + ",\"(lbs)\",Comment,\"A (mmHg)\",\"B (mmHg)\",Comment,\"START (h:m)\",\"END (h:m)\",Comment,\"($)\",\"\"",
                head(csv));
        // The count is one row for every day of both months, plus the three header lines and the
        // trailing empty string.
        assertEquals(3 + daysLastMonth + daysThisMonth + 1, csv.size());
        // Row 3 is the first of last month, the day the BP entry was stored on, so only the two BP
        // values are filled.
        assertEquals(Utility.getDateStrForCSV(lastMonth) + ",,,120,80,,,,,,", csv.get(3));
        // Today's row comes after the header and all of last month's days; on the 1st, for
        // example, it is index 3 + daysLastMonth. The two shopping entries of 120 and 80 are
        // summed to 200, and the comment containing a comma stays quoted.
        assertEquals(Utility.getDateStrForCSV(day(today)) + ",70.50,\"after run, tired\",,,,23:00,24:00,,200,\"hello\"",
                csv.get(2 + daysLastMonth + todayRow));
        for (String line : csv.subList(1, csv.size() - 1)) {
            // The lookahead splits only on commas followed by an even number of quotes, that is,
            // on commas outside quoted text. Every line from the column-name line to the last day
            // must have the 11 header columns.
            assertEquals(line, 11, line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1).length);
        }
    }
}
