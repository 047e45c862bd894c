/*
 * Each test starts on a new database by launching the app through Screens. It builds items, day
 * records and entries with the Entries helpers, calls Model directly, and then reads the rows back
 * through stored, children or Model's own queries. The values and texts helpers flatten record
 * lists so they can be compared with plain expected lists.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.children;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.hm;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.model;
import static dev.alvilix.rhythmcare.Entries.newItem;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Entries.row;
import static dev.alvilix.rhythmcare.Entries.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The storage rules of Model, on the database of the launched app: day records, child entries and
 * their day total, memo clean-up, graph settings in items.extra and the memo search.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * The day most records go to; tests that need other days spell them out.
     */
    private static final String D = "2024-02-03";

    @Before
    public void launch() throws Exception {
        // launch(false) clears the statics left over from the last test and marks the app as
        // already at its version, so no welcome box opens.
        Screens.launch(false);
    }

    /**
     * Keeps null for a record without a value and truncates the rest to int, so lists compare with
     * Integer lists.
     */
    private static List<Object> values(List<RC_Data> list) {
        List<Object> values = new ArrayList<>();
        for (RC_Data data : list) {
            values.add(data.value == null ? null : data.value.intValue());
        }
        return values;
    }

    /**
     * The memo texts in list order, null where a record has none.
     */
    private static List<String> texts(List<RC_Data> list) {
        List<String> texts = new ArrayList<>();
        for (RC_Data data : list) {
            texts.add(data.textValue);
        }
        return texts;
    }

    @Test
    public void everyChildChangeRecomputesTheDayTotalUpToTheItemsMax() {
        ItemInfo shop = item("Shopping");
        child(shop, D, 120.0, null, "milk");
        child(shop, D, 80.0, null, null);
        // The day's own row holds the sum of its entries: 120 + 80 = 200.
        assertEquals(200.0, stored(shop, D).value.doubleValue(), 0);

        // edited in the detail list: the child together with the day's list
        List<RC_Data> list = children(shop, D);
        // Picks the 80 entry wherever the list puts it, so the test does not rely on the list
        // order.
        RC_Data eighty = list.get(0).value.intValue() == 80 ? list.get(0) : list.get(1);
        eighty.value = 30.0;
        // The day's list is passed along with the edited entry; the total then reads 120 + 30 =
        // 150.
        model().updateChildRecord(eighty, row(shop, D), list);
        assertEquals(150.0, stored(shop, D).value.doubleValue(), 0);

        child(shop, D, 9999990.0, null, null);
        // 120 + 30 + 9999990 would be 10000140, but the stored total stops at 10000000.
        assertEquals(10000000.0, stored(shop, D).value.doubleValue(), 0);

        // deleted from the text search: the parent read back, no cached list
        RC_Data milk = model().searchText(shop, "milk").get(0);
        // Here the parent comes from getParentRecord and no list is passed.
        model().deleteChildRecord(Arrays.asList(milk), model().getParentRecord(milk), null);
        assertEquals(Arrays.<Object>asList(30, 9999990), values(children(shop, D)));
        // 30 + 9999990 = 10000020, so the total stays at its cap.
        assertEquals(10000000.0, stored(shop, D).value.doubleValue(), 0);

        RC_Data parent = row(shop, D);
        list = children(shop, D);
        // A copy of the list is deleted while the day's own list goes along; with no entry left
        // the day row leaves storage and the parent's id drops back to -1.
        model().deleteChildRecord(new ArrayList<>(list), parent, list);
        assertNull(stored(shop, D));
        assertEquals(-1, parent.id);
        assertEquals(0, children(shop, D).size());
    }

    @Test
    public void timeStampsCountAndTimeSpansSumTheirDurationsInTimeOrder() {
        ItemInfo meals = newItem(ItemInfo.DT_TIME_STAMP_HM, "Meals", null);
        child(meals, D, hm(12, 30), null, null);
        child(meals, D, hm(8, 0), null, null);
        // Time stamps are counted, not summed: two stamps give 2.
        assertEquals(2, stored(meals, D).value.intValue());

        ItemInfo naps = newItem(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Naps", null);
        child(naps, D, hm(12, 0), null, null);
        // A span with only a start adds nothing, so the total stays null.
        assertNull(stored(naps, D).value);
        child(naps, D, hm(8, 0), hm(9, 30), null);
        child(naps, D, hm(23, 0), hm(1, 0), null);
        // 8:00 to 9:30 gives 5400 and 23:00 to 1:00 across midnight gives 7200; the open span adds
        // nothing.
        assertEquals(5400 + 7200, stored(naps, D).value.intValue());

        // the span begun the evening before comes first, the one still open last
        List<Object> order = Arrays.<Object>asList(hm(23, 0), hm(8, 0), hm(12, 0));
        assertEquals(order, values(children(naps, D)));
        // The day's entry list and the per-day dictionary give the same order.
        assertEquals(order, values(model().getChildDataDic(naps).get(D)));
    }

    /**
     * One list row as text: the date, the value or "-" when there is none, and " entry" for a
     * child row.
     */
    private static String show(RC_Data data) {
        return Utility.getDateStr(data.date) + " " + (data.value == null ? "-" : data.value.intValue())
                + (data.isChildData ? " entry" : "");
    }

    @Test
    public void recordListsHoldEveryDayOfTheWindowEachFollowedByItsEntries() {
        ItemInfo shop = item("Shopping");
        child(shop, "2023-12-01", 5.0, null, null);
        child(shop, "2024-02-29", 7.0, null, null);
        Record rec = new Record(Screens.app(), shop);
        rec.makeDataDic();
        Date date = day("2024-02-15");

        List<RC_Data> months = rec.getDataList(3, date, true);
        // Three months up to February: 31 + 31 + 29 (2024 is a leap year) = 91 day rows, plus the
        // 2 entries.
        assertEquals(31 + 31 + 29 + 2, months.size());
        assertEquals("2023-12-01 5|2023-12-01 5 entry|2023-12-02 -", show(months.get(0)) + "|"
                + show(months.get(1)) + "|" + show(months.get(2)));
        // Index 91 is February 29: 90 earlier day rows plus the December entry.
        assertEquals("2024-02-29 7|2024-02-29 7 entry", show(months.get(91)) + "|" + show(months.get(92)));
        // The window runs from the 1st of the month two before the date to the end of the date's
        // own month.
        assertEquals("2023-12-01", Utility.getDateStr(rec.makeStartDate(date, 3)));
        assertEquals("2024-02-29", Utility.getDateStr(rec.makeEndDate(date, 3)));

        List<RC_Data> latest = rec.getDataListForLatest(date, false);
        // December 22 to February 15 inclusive is 10 + 31 + 15 = 56 days, the last being the date
        // itself.
        assertEquals(56, latest.size());
        assertEquals("2023-12-22 -|2024-02-15 -", show(latest.get(0)) + "|" + show(latest.get(55)));
    }

    @Test
    public void writeRecordInsertsUpdatesAndDeletesTheEmptiedRecord() {
        ItemInfo weight = item("Weight");
        // With no value, number or text there is nothing to write, so no row is made and the id
        // stays -1.
        assertEquals(-1, record(weight, D, null, null, null).id);
        assertNull(stored(weight, D));

        long id = record(weight, D, 70.456, null, null).id;
        assertTrue(id > 0);
        // 70.456 is stored rounded to two places.
        assertEquals(70.46, stored(weight, D).value.doubleValue(), 0);

        // The same id means the row is updated in place; the value is cleared and the memo is
        // kept.
        assertEquals(id, record(weight, D, null, null, "after run").id);
        assertNull(stored(weight, D).value);
        assertEquals("after run", stored(weight, D).textValue);

        // An empty text with no value removes the row and sets the id back to -1.
        assertEquals(-1, record(weight, D, null, null, "").id);
        assertNull(stored(weight, D));

        // the check box hands over an Integer
        ItemInfo supplement = item("Supplement");
        record(supplement, D, 1, null, null);
        assertEquals(1.0, stored(supplement, D).value.doubleValue(), 0);
    }

    @Test
    public void deleteGarbageKeepsTheLaterOfTwoMemosOfADay() {
        ItemInfo diary = item("Diary");
        ItemInfo weight = item("Weight");
        // Two unsaved rows for the same day, each written separately, leave two Diary memos on D.
        RC_Data first = row(diary, D);
        RC_Data second = row(diary, D);
        first.textValue = "first";
        model().writeRecord(first);
        second.textValue = "second";
        model().writeRecord(second);
        record(diary, "2024-02-04", null, null, "next day");
        RC_Data w1 = row(weight, D);
        RC_Data w2 = row(weight, D);
        w1.textValue = "a";
        model().writeRecord(w1);
        w2.textValue = "b";
        model().writeRecord(w2);

        model().deleteGarbage();
        assertEquals(Arrays.asList("next day", "second"), texts(model().getDataHasText(diary)));
        // Weight's two memos of one day both survive the clean-up.
        assertEquals(2, model().getDataHasText(weight).size());
    }

    @Test
    public void graphTypeAndPeriodAreKeptInTheItemsExtra() {
        ItemInfo bp = item("BP");
        // Defaults before anything is stored in extra: BP draws a bar range over period 1, and
        // Weight and a time-span item draw a single line.
        assertEquals(ItemInfo.GRAPHTYPE_BAR_RANGE, bp.getDefaultGraphType());
        assertEquals(1, bp.getDefaultPeriod());
        assertEquals(ItemInfo.GRAPHTYPE_LINE_SINGLE, item("Weight").getDefaultGraphType());
        assertEquals(ItemInfo.GRAPHTYPE_LINE_SINGLE,
                newItem(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Naps", null).getDefaultGraphType());

        model().putGraohPeriod(bp, 3);
        // Reloading the items makes the checks read the stored extra rather than the cached
        // object.
        Screens.app().resetItemDic();
        bp = item("BP");
        assertEquals("<graphPeriod>3</graphPeriod>", bp.extra);
        assertEquals(ItemInfo.GRAPHTYPE_BAR_RANGE, bp.getDefaultGraphType());
        assertEquals(3, bp.getDefaultPeriod());

        model().putGraohType(bp, ItemInfo.GRAPHTYPE_LINE_DUAL);
        // The second type replaces the first, so extra keeps one graphType tag after the period.
        model().putGraohType(bp, ItemInfo.GRAPHTYPE_BAR_DIFF);
        Screens.app().resetItemDic();
        bp = item("BP");
        assertEquals("<graphPeriod>3</graphPeriod><graphType>2</graphType>", bp.extra);
        assertEquals(ItemInfo.GRAPHTYPE_BAR_DIFF, bp.getDefaultGraphType());
        assertEquals(3, bp.getDefaultPeriod());
    }

    @Test
    public void searchTextTakesPercentUnderscoreAndDollarLiterally() {
        ItemInfo diary = item("Diary");
        record(diary, "2024-02-01", null, null, "50% off");
        record(diary, "2024-02-02", null, null, "500 yen");
        record(diary, "2024-02-03", null, null, "a_b");
        record(diary, "2024-02-04", null, null, "axb");
        record(diary, "2024-02-05", null, null, "US$5%");
        // The "%" matches only itself: "500 yen" is not found.
        assertEquals(Arrays.asList("50% off"), texts(model().searchText(diary, "50%")));
        // Results come in later-date-first order.
        assertEquals(Arrays.asList("500 yen", "50% off"), texts(model().searchText(diary, "50")));
        assertEquals(Arrays.asList("a_b"), texts(model().searchText(diary, "a_b")));
        // "_" matches only an underscore, not the "x" in "axb".
        assertEquals(Arrays.asList("a_b"), texts(model().searchText(diary, "_")));
        assertEquals(Arrays.asList("US$5%"), texts(model().searchText(diary, "US$")));
        assertEquals(Arrays.asList("US$5%"), texts(model().searchText(diary, "$5")));

        ItemInfo shop = item("Shopping");
        child(shop, D, 3.0, null, "tea_bags");
        child(shop, D, 4.0, null, "teaxbags");
        // Entries' memos are searched with the same literal matching, and the hit is marked as a
        // child row.
        List<RC_Data> found = model().searchText(shop, "a_b");
        assertEquals(Arrays.asList("tea_bags"), texts(found));
        assertTrue(found.get(0).isChildData);
    }
}
