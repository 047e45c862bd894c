/*
 * Robolectric tests that drive the item detail screen the way a user would, covering its list,
 * graph and chart pages, the summary and CSV export, text search and the back key. Before each
 * test, `launch` starts a fresh main screen and a `Model` on it. The `Entries` helpers store or
 * read entries directly, and the `Screens` helpers tap, press, swipe and hand a child screen's
 * result back to the screen that started it. The private helpers at the end find the page in
 * sight, finish the number pad or text editor, and check drawn bitmaps pixel by pixel.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.monthStart;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Entries.stored;
import static dev.alvilix.rhythmcare.Screens.back;
import static dev.alvilix.rhythmcare.Screens.image;
import static dev.alvilix.rhythmcare.Screens.labelled;
import static dev.alvilix.rhythmcare.Screens.monthLabel;
import static dev.alvilix.rhythmcare.Screens.openDetail;
import static dev.alvilix.rhythmcare.Screens.position;
import static dev.alvilix.rhythmcare.Screens.press;
import static dev.alvilix.rhythmcare.Screens.row;
import static dev.alvilix.rhythmcare.Screens.tap;
import static dev.alvilix.rhythmcare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The item detail screen, opened as a user opens it: from a day-list row's graph (or chart) button
 * or its list button. Older days are entered through the app's Model, the rest on the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {
    /**
     * Fixed once per test instance, so every row lookup and stored-entry check for "today" in a
     * test uses the same moment.
     */
    private final Date today = new Date();
    /**
     * The main screen that each detail screen is opened from, and that receives its result in the
     * back test.
     */
    private MainActivity main;
    /**
     * Reads and writes the stored data directly, e.g. the per-day child entries of a many-entry
     * item, and adds new items.
     */
    private Model model;

    /**
     * JUnit runs this before every test, so no test sees screens or a model left over from another
     * test.
     */
    @Before
    public void launch() throws Exception {
        main = (MainActivity) Screens.launch(false);
        model = new Model(main);
    }

    // 1 list view

    @Test
    public void listShowsAMonthAPageWithEachDaysEntryAndSwipesToTheMonthBefore() throws Exception {
        // The 10th of the month before. List pages begin at the 1st, so this day's row is at index
        // 9 below.
        Date day = lastMonth(10);
        record(item("Weight"), day, 61.5, null, "after a run");
        // With false the screen opens on its list pages, which `list(d)` reads. The graph and
        // chart tests pass true.
        DetailActivity d = openDetail(main, item("Weight"), false);
        // The first page shows the current month, with one row for each of its days.
        Calendar now = Calendar.getInstance();
        assertEquals(monthLabel(now.getTime()), d.tvDate.getText().toString());
        assertEquals(now.getActualMaximum(Calendar.DATE), list(d).getCount());

        // Swipes back until the page's month is that of the recorded day.
        ListView lv = page(d, day);
        assertEquals(monthLabel(day), d.tvDate.getText().toString());
        assertEquals(calendar(day).getActualMaximum(Calendar.DATE), lv.getCount());
        View row = row(lv, 9);
        assertEquals("10", text(row, R.id.tv_day));
        // The value is shown with two decimals: 61.5 appears as "61.50".
        assertEquals("61.50", text(row, R.id.tv_val));
        // The comment line is shown only for a day that has a comment.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_comment).getVisibility());
        assertEquals("after a run", text(row, R.id.tv_comment));
    }

    @Test
    public void rowTapEditsTheEntryOnTheNumberPad() throws Exception {
        // Weight keeps one value a day, so today's row index comes from the date alone.
        DetailActivity d = openDetail(main, item("Weight"), false);
        int pos = position(list(d), today);
        // Tapping the row opens the number pad. `pad` keys "62.5", presses OK and hands the result
        // back to this screen.
        tap(list(d), pos);
        pad(d, "62.5");
        assertEquals("62.50", text(row(list(d), pos), R.id.tv_val));
        assertEquals(62.5, value("Weight", today), 0.001);
        // The screen notes the edit, and this flag is what it returns on leaving.
        assertTrue(d.dataIsChanged);
    }

    @Test
    public void memoRowTapOpensTheTextEditor() throws Exception {
        // A text item's row opens the text editor instead of the number pad.
        DetailActivity d = openDetail(main, item("Diary"), false);
        int pos = position(list(d), today);
        tap(list(d), pos);
        editor(d, "Went swimming");
        assertEquals("Went swimming", text(row(list(d), pos), R.id.tv_val));
        assertEquals("Went swimming", stored(item("Diary"), today).textValue);
    }

    @Test
    public void starsSetTheRatingAndTheLitOneTappedAgainTakesAStarOff() throws Exception {
        DetailActivity d = openDetail(main, item("Bowel"), false);
        int pos = position(list(d), today);
        // The stars are the children of the dots box. Child 3 is the fourth star, so clicking it
        // sets the rating to 4.
        Screens.click(((ViewGroup) row(list(d), pos).findViewById(R.id.dots_box)).getChildAt(3));
        assertEquals(4, value("Bowel", today), 0);
        // A second click on the same star, now lit, lowers the rating by one star, from 4 to 3.
        Screens.click(((ViewGroup) row(list(d), pos).findViewById(R.id.dots_box)).getChildAt(3));
        assertEquals(3, value("Bowel", today), 0);
    }

    @Test
    public void dayRowOfAManyEntryItemAddsAnEntryWhoseRowEditsAndDeletesIt() throws Exception {
        // Shopping keeps many entries a day. Each entry gets its own row just below its day's row.
        DetailActivity d = openDetail(main, item("Shopping"), false);
        ListView lv = list(d);
        int pos = position(lv, today);
        // The child entries are stored under this date string, which is the key read below.
        String day = Utility.getDateStr(today);
        tap(lv, pos);
        // Tapping the day row opens the pad with a label field for the new entry. The label has to
        // be set before OK is pressed.
        NumbersActivity pad = (NumbersActivity) Screens.next(d);
        ((EditText) pad.findViewById(R.id.et_label)).setText("bread");
        keys(d, pad, "25");
        // The new entry's row appears right below the day row, at pos + 1.
        assertEquals("bread", text(row(lv, pos + 1), R.id.tv_label));
        assertEquals("25", text(row(lv, pos + 1), R.id.tv_val));
        assertEquals(25, model.getChildDataDic(item("Shopping")).get(day).get(0).value.intValue());
        // The day's own value is the total of its entries. With one entry of 25, it is 25.
        assertEquals(25, value("Shopping", today), 0);

        tap(lv, pos + 1);
        // These keys are typed over the stored 25, and they leave 30 as the value.
        pad(d, "<<30");
        assertEquals("30", text(row(lv, pos + 1), R.id.tv_val));
        assertEquals(30, model.getChildDataDic(item("Shopping")).get(day).get(0).value.intValue());
        assertEquals(30, value("Shopping", today), 0);

        // The row count is taken before the delete, so the drop by one row can be checked.
        int rows = lv.getCount();
        tap(lv, pos + 1);
        pad = (NumbersActivity) Screens.next(d);
        // Delete on the pad removes the entry rather than saving a value.
        Screens.click(pad.findViewById(R.id.btn_del));
        Screens.result(d, pad);
        Screens.idle(1000);
        assertEquals(rows - 1, lv.getCount());
        // Once the day's only entry is deleted, its date key is gone from the child dictionary
        // altogether, not left holding an empty list.
        assertNull(model.getChildDataDic(item("Shopping")).get(day));
    }

    @Test
    public void commentButtonEditsTheDaysComment() throws Exception {
        DetailActivity d = openDetail(main, item("Weight"), false);
        int pos = position(list(d), today);
        // The comment button starts the text editor with the "forComment" extra set to true. That
        // extra is read off the intent before `editor` finishes it.
        Screens.click(row(list(d), pos).findViewById(R.id.btn_comment));
        assertTrue(shadowOf(d).peekNextStartedActivity().getBooleanExtra("forComment", false));
        editor(d, "Felt light");
        View row = row(list(d), pos);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_comment).getVisibility());
        assertEquals("Felt light", text(row, R.id.tv_comment));
        // The comment is stored as the day's entry text.
        assertEquals("Felt light", stored(item("Weight"), today).textValue);
    }

    @Test
    public void longPressCopiesOrMovesAnEntryToAnotherDay() throws Exception {
        // Day 10 of last month, at row 9. The copy goes to row 19 (day 20), and the move to row 24
        // (day 25).
        Date from = lastMonth(10);
        record(item("Weight"), from, 61.5, null, "after a run");
        DetailActivity d = openDetail(main, item("Weight"), false);
        ListView lv = page(d, from);
        // A long press opens the copy, cut and paste bar for the pressed row.
        press(lv, 9);
        Screens.click(d.findViewById(R.id.btn_copy));
        // Copy keeps the copied value, so pressing another day and pasting writes it there.
        press(lv, 19);
        Screens.click(d.findViewById(R.id.btn_paste));
        assertEquals("61.50", text(row(lv, 19), R.id.tv_val));
        assertEquals(61.5, value("Weight", lastMonth(20)), 0.001);
        // After a copy the source day keeps its value.
        assertEquals(61.5, value("Weight", from), 0.001);

        press(lv, 9);
        // A cut followed by a paste clears the source day, both in the shown row and in storage.
        Screens.click(d.findViewById(R.id.btn_cut));
        press(lv, 24);
        Screens.click(d.findViewById(R.id.btn_paste));
        assertNull(((RC_Data) lv.getItemAtPosition(9)).value);
        assertNull(stored(item("Weight"), from));
        assertEquals("61.50", text(row(lv, 24), R.id.tv_val));
        assertEquals(61.5, value("Weight", lastMonth(25)), 0.001);
        // The comment moves along with the value.
        assertEquals("after a run", stored(item("Weight"), lastMonth(25)).textValue);
    }

    @Test
    public void calendarGoesToAnotherMonthAndTheDateLabelBackToTodaysRow() throws Exception {
        // Many entries on the 1st push today's row far below the day of the month.
        Calendar first = monthStart(0);
        // Twelve entries on the 1st each add a row below that day, so today's row index no longer
        // matches its day of the month.
        for (int i = 0; i < 12; i++) {
            child(item("Shopping"), first.getTime(), 10 + i, null, null);
        }
        DetailActivity d = openDetail(main, item("Shopping"), false);
        // The calendar is opened, then left time to appear before its month cells are clicked.
        Screens.click(d.findViewById(R.id.btn_calendar));
        Screens.idle(1000);
        // The month six away, wrapped into 0 to 11. For example, from March (2) this gives
        // September (8). Each month cell is tagged with its month index.
        int other = (first.get(Calendar.MONTH) + 6) % 12;
        Screens.click(d.myCalendar.getCurrentCalendar().findViewWithTag(other));
        Screens.idle(1000);
        // Choosing a month closes the calendar.
        assertNull(d.myCalendar);
        // The year is left as it is: the label is expected to show the chosen month in the current
        // year.
        first.set(Calendar.MONTH, other);
        assertEquals(monthLabel(first.getTime()), d.tvDate.getText().toString());
        // The page's first row must now be a day of the chosen month.
        assertEquals(other, calendar(((RC_Data) list(d).getItemAtPosition(0)).date).get(Calendar.MONTH));

        // Tapping the date label returns to today's month. Then `frames` lets the list lay out and
        // scroll before its visible range is read.
        Screens.click(d.tvDate);
        Screens.frames(d);
        assertEquals(monthLabel(new Date()), d.tvDate.getText().toString());
        ListView lv = list(d);
        int pos = position(lv, today);
        // Today's row has to land between the first and last visible rows, even though it sits far
        // down the page.
        assertTrue("today's row " + pos + " in sight", lv.getFirstVisiblePosition() <= pos && pos <= lv.getLastVisiblePosition());
    }

    // 2 graph view

    @Test
    public void periodButtonsShowAGraphPageOfTheirDaysAndTheItemKeepsTheChoice() throws Exception {
        DetailActivity d = openDetail(main, item("Weight"), true);
        // The graph starts with one point per day of the current month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DATE), graph(d).dfd.dataList.size());
        Screens.swipe(d.viewPager, true);
        Calendar before = monthStart(-1);
        // Swiping back shows the month before, starting on its 1st.
        assertTrue(Utility.isSameDay(before.getTime(), graph(d).dfd.dataList.get(0).date));
        assertEquals(before.getActualMaximum(Calendar.DATE), graph(d).dfd.dataList.size());

        Screens.click(d.findViewById(R.id.btn_latest));
        List<RC_Data> latest = graph(d).dfd.dataList;
        // The latest view shows a fixed 56 days, with today last at index 55.
        assertEquals(56, latest.size());
        assertTrue(Utility.isSameDay(today, latest.get(55).date));
        // The calendar button is hidden, and swiping is locked, while the latest view is shown.
        assertEquals(View.GONE, d.findViewById(R.id.btn_calendar).getVisibility());
        assertTrue(d.viewPager.swipeLock);

        for (int months : new int[]{3, 12}) {
            // Period buttons are tagged with their month count as a string.
            Screens.click(d.findViewById(R.id.period_btnbox).findViewWithTag(String.valueOf(months)));
            List<RC_Data> days = graph(d).dfd.dataList;
            // A period of n months starts at the 1st of the month n - 1 before this one. For
            // example, "3" starts two months back, and the period ends at the 1st of next month.
            Calendar start = monthStart(1 - months);
            assertTrue(Utility.isSameDay(start.getTime(), days.get(0).date));
            long span = monthStart(1).getTimeInMillis() - start.getTimeInMillis();
            // The day count is the span in milliseconds over one day's length, rounded. Rounding
            // absorbs a span that a daylight-saving shift makes an hour short or long.
            assertEquals(Math.round(span / 86400000.0), days.size());
            assertFalse(d.viewPager.swipeLock);
        }
        // Reloading the items shows that the last chosen period was stored with the item, here 12.
        Screens.app().resetItemDic();
        assertEquals(12, item("Weight").getDefaultPeriod());
    }

    @Test
    public void graphTypeButtonsAreTheItemsOwnAndTheChoiceIsStored() throws Exception {
        // BP is recorded with two values, 80 and 120, the day before.
        record(item("BP"), day(-1), 80, 120, null);
        DetailActivity d = openDetail(main, item("BP"), true);
        // BP offers three type buttons, tagged 4, 2 and 3 from right to left.
        assertEquals(Arrays.asList(4, 2, 3), Arrays.asList(d.findViewById(R.id.btn_graph_type_right).getTag(),
                d.findViewById(R.id.btn_graph_type_center).getTag(), d.findViewById(R.id.btn_graph_type_left).getTag()));
        // The graph opens on type 3, the item's stored type here.
        assertEquals(3, graph(d).dfd.graphType);
        Screens.click(d.findViewById(R.id.btn_graph_type_center));
        // A type change applies to every page the pager holds, not only the one in sight.
        for (int i = 0; i < d.viewPager.getChildCount(); i++) {
            assertEquals(2, ((GraphView) d.viewPager.getChildAt(i)).dfd.graphType);
        }
        Screens.app().resetItemDic();
        // After the items are reloaded, the choice is still there as the item's default.
        assertEquals(2, item("BP").getDefaultGraphType());

        DetailActivity weight = openDetail(main, item("Weight"), true);
        // Weight offers only two types, so its left button is hidden.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(weight.findViewById(R.id.btn_graph_type_right).getTag(),
                weight.findViewById(R.id.btn_graph_type_center).getTag()));
        assertEquals(View.GONE, weight.findViewById(R.id.btn_graph_type_left).getVisibility());
    }

    @Test
    public void columnTapOpensTheInfoBoxWhoseArrowsInputAndCloseWork() throws Exception {
        record(item("Weight"), day(-2), 62.0, null, null);
        record(item("Weight"), day(-1), 61.5, null, "after a run");
        DetailActivity d = openDetail(main, item("Weight"), true);
        // In the latest view, column 55 is today, 54 yesterday and 53 the day before.
        Screens.click(d.findViewById(R.id.btn_latest));
        GraphView g = graph(d);
        // Tapping yesterday's column opens the info box for that day.
        tapColumn(d, 54);
        GraphInfoBox box = d.graphInfoBox;
        assertTrue(g.showingGraphInfoBox);
        assertEquals(dayText(day(-1)), text(box, R.id.tv_date));
        assertEquals("61.50", text(box, R.id.tv_value));
        assertEquals("after a run", text(box, R.id.tv_comment));

        // The right arrow steps one day forward to today, which has no entry yet.
        Screens.touch(box.findViewById(R.id.btn_right));
        assertEquals(dayText(today), text(box, R.id.tv_date));
        assertEquals("NO DATA", text(box, R.id.tv_value));
        // The box's input button opens the number pad for the shown day. The new value appears in
        // the box and in storage.
        Screens.click(box.findViewById(R.id.btn_input));
        pad(d, "63");
        assertEquals("63.00", text(box, R.id.tv_value));
        assertEquals(63.0, value("Weight", today), 0.001);
        // The graph's point for today, index 55, exists once the value is entered.
        assertNotNull(g.dfd.valuePoints.get(55));

        // Two steps left go from column 55 to 53, which is two days back.
        Screens.touch(box.findViewById(R.id.btn_left));
        Screens.touch(box.findViewById(R.id.btn_left));
        assertEquals(dayText(day(-2)), text(box, R.id.tv_date));
        assertEquals("62.00", text(box, R.id.tv_value));

        // A held arrow whose gesture is taken away stops stepping.
        View left = box.findViewById(R.id.btn_left);
        // A long click starts the arrow stepping on its own. The cancel event then takes the
        // gesture away.
        left.performLongClick();
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(100);
        Screens.idle();
        // The date is read once the cancel has taken effect, and read again 300 ms later. Equal
        // labels show that the stepping stopped.
        String held = text(box, R.id.tv_date);
        Thread.sleep(300);
        Screens.idle();
        assertEquals(held, text(box, R.id.tv_date));

        // Closing removes the box from its parent, clears the screen's reference to it, and clears
        // the graph's flag.
        Screens.click(box.findViewById(R.id.btn_close));
        Screens.idle(1000);
        assertNull(d.graphInfoBox);
        assertNull(box.getParent());
        assertFalse(g.showingGraphInfoBox);
    }

    // 3 chart view

    @Test
    public void chartButtonShowsACheckBoxItemsMonthsWithItsDoneDays() throws Exception {
        // Two done days, the 10th and 11th of last month. The current month has none.
        record(item("Supplement"), lastMonth(10), 1, null, null);
        record(item("Supplement"), lastMonth(11), 1, null, null);
        DetailActivity d = openDetail(main, item("Supplement"), true);
        // A check-box item shows a chart, and the latest view is not offered for it.
        assertEquals(View.GONE, d.findViewById(R.id.btn_latest).getVisibility());
        // The app's bright base colour is the colour that done days are drawn in. `pixels` counts
        // near matches of it.
        int on = (Integer) Screens.app().getDic().get("baseColorBright");
        assertEquals(0, pixels(chart(d), on));
        Screens.swipe(d.viewPager, true);
        Bitmap monthBefore = chart(d);
        // The month before holds the two done days, so some of its pixels have that colour.
        assertTrue(pixels(monthBefore, on) > 0);

        // Three months two to a row, the done days of the last one among them.
        Screens.click(d.findViewById(R.id.period_btnbox).findViewWithTag("3"));
        Bitmap threeMonths = chart(d);
        // The three-month chart differs from the one-month chart, and it still shows the done
        // days.
        assertFalse(threeMonths.sameAs(monthBefore));
        assertTrue(pixels(threeMonths, on) > 0);

        // Drawn a second time, the months stay on their rows.
        Record rec = new Record(Screens.app(), item("Supplement"));
        rec.makeDataDic();
        ChartView again = new ChartView(Screens.app());
        again.setData(new Rect(0, 0, 320, 400), rec.getDataList(3, new Date(), true), 3, false);
        // Two drawings of one chart must be identical, pixel for pixel.
        assertTrue(again.createBitmap().sameAs(again.createBitmap()));
    }

    // 4 summary and export

    @Test
    public void summaryOpensItsCellsAndItsExportSharesTheItemsCsv() throws Exception {
        Date day = lastMonth(10);
        record(item("Weight"), day, 61.5, null, "after a run");
        DetailActivity d = openDetail(main, item("Weight"), false);
        // The summary is opened on last month's page, which holds the recorded day.
        page(d, day);
        Screens.click(labelled(d, R.string.detail_summary));
        // Each summary cell has a key and a value text, and both must be filled.
        ViewGroup cells = d.summary.summaryLayout.findViewById(R.id.contents_box);
        assertTrue(cells.getChildCount() > 0);
        assertFalse(text(cells.getChildAt(0), R.id.tv_key).isEmpty());
        assertFalse(text(cells.getChildAt(0), R.id.tv_value).isEmpty());

        // Export closes the summary and shares the item's data as plain text.
        Screens.click(d.summary.summaryLayout.findViewById(R.id.btn_export));
        assertNull(d.summary);
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is shared through the app's file provider as a content URI, not as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("dev.alvilix.rhythmcare.fileprovider", uri.getAuthority());
        // Read as the receiving app reads it. (Closing the provider's stream fails on this JVM.)
        InputStream in = d.getContentResolver().openInputStream(uri);
        String csv = new String(in.readAllBytes(), "UTF-8");
        // A day's CSV line is its date, the value with two decimals, and the comment in quotes.
        assertTrue(csv, csv.contains(Utility.getDateStrForCSV(day) + ",61.50,\"after a run\""));
    }

    // 5 search

    @Test
    public void searchButtonOpensTheItemsTextSearchWhoseEditsReloadTheList() throws Exception {
        Date day = lastMonth(10);
        // A check-box entry with value 0 and a comment, so the text search can find it.
        record(item("Supplement"), day, 0, null, "with lunch");
        DetailActivity d = openDetail(main, item("Supplement"), false);
        page(d, day);
        Screens.click(d.findViewById(R.id.btn_loupe));
        // The search screen receives the item as a serializable extra, and it is compared by id.
        assertEquals(item("Supplement").id, ((ItemInfo) shadowOf(d).peekNextStartedActivity().getSerializableExtra("item")).id);
        TextSearchActivity search = (TextSearchActivity) Screens.next(d);
        // Show-all lists the item's entries. The short idle lets the result rows fill in before
        // the first one is clicked.
        Screens.click(search.findViewById(R.id.btn_showall));
        ListView results = search.findViewById(R.id.lv_results);
        Screens.idle(100);
        // Clicking the result's check box marks that entry done. Closing the search hands the
        // result back to the detail screen.
        Screens.click(results.getChildAt(0).findViewById(R.id.checkbox));
        Screens.click(labelled(search, R.string.close));
        Screens.result(d, search);

        // The detail screen counts the search's edit as a change, and reloads row 9 (day 10) as
        // done.
        assertTrue(d.dataIsChanged);
        assertEquals(1, ((RC_Data) list(d).getItemAtPosition(9)).value.intValue());
        assertEquals(R.drawable.done, image(row(list(d), 9).findViewById(R.id.checkbox)));
    }

    // 6 back

    @Test
    public void backClosesCalendarSummaryAndMenuFirstThenReturnsTheChange() throws Exception {
        DetailActivity d = openDetail(main, item("Supplement"), false);
        // The calendar, the summary and the long-press bar are each opened and then closed by one
        // back press, in turn.
        Screens.click(d.findViewById(R.id.btn_calendar));
        Screens.idle(1000);
        back(d);
        assertNull(d.myCalendar);
        Screens.click(labelled(d, R.string.detail_summary));
        back(d);
        assertNull(d.summary);
        press(list(d), position(list(d), today));
        back(d);
        assertNull(d.ccp);
        assertNull(d.findViewById(R.id.btn_copy));
        // While any of these is open, back only closes it. The screen finishes only on the next
        // press.
        assertFalse(d.isFinishing());
        back(d);
        assertTrue(d.isFinishing());
        // The extra is read with true as its default, so false means the screen really returned
        // "unchanged".
        assertFalse(shadowOf(d).getResultIntent().getBooleanExtra("dataIsChanged", true));

        DetailActivity changed = openDetail(main, item("Supplement"), false);
        // A row tap on an empty check-box day stores it as done, value 1.
        tap(list(changed), position(list(changed), today));
        // The screen's own back button finishes the screen the same way as the back key, and
        // returns the change.
        Screens.click(labelled(changed, R.string.back));
        assertTrue(changed.isFinishing());
        assertTrue(shadowOf(changed).getResultIntent().getBooleanExtra("dataIsChanged", false));
        // The result is handed to the main screen, which reloads its records. Today's Supplement
        // record there shows the new value.
        Screens.result(main, changed);
        RC_Data shown = null;
        for (RC_Data r : main.pagerAdapter.getCurrentRecords()) {
            if (r.item.name.equals("Supplement")) shown = r;
        }
        assertEquals(1, shown.value.intValue());
    }

    // pictures: target/detail-<item>-<graph type>.png

    @Test
    public void eachGraphTypeAnItemOffersIsDrawnFromItsPoints() throws Exception {
        // Two more items are added, one of time stamps and one of time spans. Then the item list
        // and main lists are reloaded so the items can be opened.
        model.addNewItem(new ItemInfo(-1, ItemInfo.DT_TIME_STAMP_HM, "Coffee", null, "icon_cart", null, null, true, 20));
        model.addNewItem(new ItemInfo(-1, ItemInfo.DT_MULTI_TIME_ZONE_HM, "Naps", null, "icon_moon", null, null, true, 21));
        Screens.app().resetItemDic();
        main.reloadAllList();
        Screens.idle();
        // Forty days of entries, so each graph has at least 40 points.
        for (int i = 1; i <= 40; i++) {
            Date day = day(-i);
            record(item("Weight"), day, 60 + (i % 7) * 0.5, null, null);
            record(item("BP"), day, 75 + (i % 5) * 3, 118 + (i % 4) * 4, null);
            // From the evening before past midnight, and now and then from the early morning.
            record(item("Sleep"), day, i % 6 == 0 ? 3600 : (22 + i % 3) * 3600, (6 + i % 2) * 3600, null);
            // Coffee gets two stamps a day, one in the morning (07 to 09) and one in the afternoon
            // (13 to 16).
            child(item("Coffee"), day, (7 + i % 3) * 3600, null, null);
            child(item("Coffee"), day, (13 + i % 4) * 3600, null, null);
            // Naps run from 13:00 to somewhere between 13:30 and 15:30.
            child(item("Naps"), day, 13 * 3600, (13 + i % 3) * 3600 + 1800, null);
        }
        for (String name : new String[]{"Weight", "BP", "Sleep", "Coffee", "Naps"}) {
            DetailActivity d = openDetail(main, item(name), true);
            Screens.click(d.findViewById(R.id.btn_latest));
            // Each type button the item offers is tried, and each drawing is saved as a picture
            // under target.
            for (int type : item(name).getGraphBtnType()) {
                Screens.click(d.findViewById(R.id.graph_type_box).findViewWithTag(type));
                GraphView g = graph(d);
                assertEquals(type, g.dfd.graphType);
                Screens.picture(new File("target/detail-" + name.toLowerCase(Locale.ROOT) + "-" + type + ".png"), d);
                // The graph is drawn into its own bitmap of the view's size, so that pixels can be
                // checked at its computed points.
                Bitmap drawn = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
                g.draw(new Canvas(drawn));
                // The points from all three sources are gathered: main values, sub-values, and the
                // nested per-day, per-entry lists. Null lists and null points are skipped.
                List<PointF> points = new ArrayList<>(g.dfd.valuePoints);
                points.addAll(g.dfd.subValuePoints);
                for (List<List<PointF>> day : g.dfd.mapList == null ? new ArrayList<List<List<PointF>>>() : g.dfd.mapList) {
                    for (List<PointF> entry : day == null ? new ArrayList<List<PointF>>() : day) {
                        points.addAll(entry);
                    }
                }
                int real = 0;
                for (PointF p : points) {
                    if (p != null) {
                        real++;
                        // Every real point must fall on a coloured pixel, or within one pixel of
                        // one.
                        assertTrue(name + " type " + type + " at " + p, coloured(drawn, p));
                    }
                }
                // At least 40 real points show that the seeded days were plotted.
                assertTrue(name + " type " + type, real >= 40);
            }
        }
    }

    // rules

    @Test
    public void selectedColumnStaysInsideTheGraphAndThroughATypeChange() throws Exception {
        record(item("BP"), day(-1), 80, 120, null);
        DetailActivity d = openDetail(main, item("BP"), true);
        Screens.click(d.findViewById(R.id.btn_latest));
        GraphView g = graph(d);
        // A touch at the right edge selects the last column, 55.
        Screens.finger(d.viewPager, g.getWidth() - 1, g.getHeight() / 2f, 50, 0, 0);
        assertEquals(55, g.getSelectedPos());
        GraphInfoBox box = d.graphInfoBox;
        Screens.touch(box.findViewById(R.id.btn_right));
        // At the last column the right arrow stays there, on today.
        assertEquals(55, g.getSelectedPos());
        assertEquals(dayText(today), text(box, R.id.tv_date));

        // With the box open a touch moves the selection, here past the left end.
        Screens.finger(d.viewPager, 1, g.getHeight() / 2f, 50, 0, 0);
        assertEquals(0, g.getSelectedPos());
        Screens.touch(box.findViewById(R.id.btn_left));
        assertEquals(0, g.getSelectedPos());
        assertEquals(dayText(day(-55)), text(box, R.id.tv_date));

        tapColumn(d, 54);
        assertEquals(54, g.getSelectedPos());
        // The type buttons stay within reach of a finger while the box is open.
        View center = d.findViewById(R.id.btn_graph_type_center);
        // A touch on the centre type button, made at screen level, reaches the button while the
        // box is open. It switches to type 2.
        Screens.fingerOnScreen(center, center.getWidth() / 2f, center.getHeight() / 2f, 50, 0, 0);
        assertEquals(2, g.dfd.graphType);
        // The type change keeps the selected column and leaves the box open.
        assertEquals(54, g.getSelectedPos());
        assertTrue(g.showingGraphInfoBox);
        // Under type 2 the box shows 40 for yesterday's entry.
        assertEquals("40", text(box, R.id.tv_value).trim());
    }

    @Test
    public void scaleAndZonesFollowValuesBelowZeroAndTimeSpansPastMidnight() throws Exception {
        // Two days of values below zero, -12 and -87. The scale bottom rounds down to -90.
        DataForDraw minus = draw("Sit up", 1, new Number[]{-12, null}, new Number[]{-87, null});
        assertEquals(DataForDraw.ZONE_MINUS, minus.zone);
        assertEquals(-90, minus.bottomValue, 0);
        // One step of room towards zero: the zero line is the top of the plot.
        assertEquals(0, minus.topValue, 0);
        assertEquals(minus.topMargin, minus.posZero, 0.5);

        // -5 and 20 stride zero: the scale runs from -10 to 20. Zero is 10 of that 30, so it sits
        // a third of the height above the bottom.
        DataForDraw striding = draw("Sit up", 2, new Number[]{-5, null}, new Number[]{20, null});
        assertEquals(DataForDraw.ZONE_STRIDING, striding.zone);
        assertEquals(-10, striding.bottomValue, 0);
        assertEquals(20, striding.topValue, 0);
        assertEquals(striding.graphBottom - striding.graphHeight / 3, striding.posZero, 0.5);

        // 23:00 to 06:00 starts the evening before: the range strides the midnight line.
        DataForDraw night = draw("Sleep", 3, new Number[]{23 * 3600, 6 * 3600}, new Number[]{22 * 3600 + 1800, 7 * 3600});
        assertEquals(DataForDraw.ZONE_STRIDING, night.zone);
        assertEquals(3600, night.baseValue, 0);
        assertEquals(22 * 3600, night.bottomValue, 0);
        assertEquals(31 * 3600, night.topValue, 0);
        assertTrue(night.pos24h > night.topMargin && night.pos24h < night.graphBottom);
        // A point's y is the graph bottom minus its value above the scale bottom, times the ratio.
        // The 06:00 end is plotted as 30 h.
        assertEquals(night.graphBottom - (23 * 3600 - night.bottomValue) * night.ratio, night.valuePoints.get(0).y, 0.5);
        assertEquals(night.graphBottom - (30 * 3600 - night.bottomValue) * night.ratio, night.subValuePoints.get(0).y, 0.5);

        // Their lengths, 7 h and 8.5 h, with one step of room below.
        DataForDraw lengths = draw("Sleep", 2, new Number[]{23 * 3600, 6 * 3600}, new Number[]{22 * 3600 + 1800, 7 * 3600});
        assertEquals(DataForDraw.ZONE_PLUS, lengths.zone);
        assertEquals(6 * 3600, lengths.bottomValue, 0);
        assertEquals(9 * 3600, lengths.topValue, 0);

        // Within the day after, 01:00 to 07:00.
        DataForDraw morning = draw("Sleep", 3, new Number[]{3600, 7 * 3600}, new Number[]{2 * 3600, 6 * 3600});
        assertEquals(DataForDraw.ZONE_PLUS, morning.zone);
        assertEquals(25 * 3600, morning.bottomValue, 0);

        // Spans over days without entries keep a plain scale from zero.
        DataForDraw none = draw("Shopping", 5, new Number[]{null, null});
        assertEquals(0, none.bottomValue, 0);
        assertTrue(none.topValue > 0 && none.ratio > 0);
    }

    @Test
    public void checkBoxCyclesItsThreeStatesAndARowTapTogglesDone() throws Exception {
        DetailActivity d = openDetail(main, item("Supplement"), false);
        int pos = position(list(d), today);
        // From an empty day, clicks step through 0 (not done), 1 (done), and no entry, then 0
        // again. Each state has its own image.
        Integer[] states = {0, 1, null, 0};
        int[] images = {R.drawable.notdone, R.drawable.done, R.drawable.dot_gray, R.drawable.notdone};
        for (int i = 0; i < states.length; i++) {
            View box = row(list(d), pos).findViewById(R.id.checkbox);
            Screens.click(box);
            RC_Data saved = stored(item("Supplement"), today);
            assertEquals(states[i], saved == null ? null : saved.value.intValue());
            assertEquals(images[i], image(box));
        }
        // A row tap makes "not done" done, and done empty again.
        tap(list(d), pos);
        assertEquals(1, value("Supplement", today), 0);
        assertEquals(R.drawable.done, image(row(list(d), pos).findViewById(R.id.checkbox)));
        tap(list(d), pos);
        assertNull(stored(item("Supplement"), today));
        assertEquals(R.drawable.dot_gray, image(row(list(d), pos).findViewById(R.id.checkbox)));
    }

    @Test
    public void copyCutAndPasteAreOfferedOnlyWhereTheyCanWork() throws Exception {
        Date day = lastMonth(10);
        record(item("Weight"), day, 61.5, null, null);
        // Shopping gets two entries, 12 and 30, on the same day as the Weight entry.
        child(item("Shopping"), day, 12, null, null);
        child(item("Shopping"), day, 30, null, null);
        DetailActivity d = openDetail(main, item("Weight"), false);
        ListView lv = page(d, day);
        // Row 11 is day 12, which is empty. A click returns false when no listener is set, so
        // copy, cut and paste must all be switched off here.
        press(lv, 11);
        assertFalse(d.findViewById(R.id.btn_copy).performClick());
        assertFalse(d.findViewById(R.id.btn_cut).performClick());
        assertFalse(d.findViewById(R.id.btn_paste).performClick());
        // Cancel closes the bar, and its buttons leave the view tree.
        Screens.click(d.findViewById(R.id.btn_cancel));
        assertNull(d.findViewById(R.id.btn_copy));

        press(lv, 9);
        // With nothing copied yet, paste is refused even on a day with an entry.
        assertFalse(d.findViewById(R.id.btn_paste).performClick());
        Screens.click(d.findViewById(R.id.btn_copy));
        press(lv, 11);
        // On an empty day, copy is refused once something is held, but paste is offered.
        assertFalse(d.findViewById(R.id.btn_copy).performClick());
        assertTrue(d.findViewById(R.id.btn_paste).hasOnClickListeners());
        Screens.click(d.findViewById(R.id.btn_cancel));

        // A day of several entries copies them all, as new entries of the day pasted on.
        DetailActivity shop = openDetail(main, item("Shopping"), false);
        ListView sl = page(shop, day);
        // On the Shopping list, rows for entries sit under their day, so the day's row index comes
        // from `position`.
        press(sl, position(sl, day));
        Screens.click(shop.findViewById(R.id.btn_copy));
        press(sl, position(sl, lastMonth(12)));
        Screens.click(shop.findViewById(R.id.btn_paste));
        // Pasting adds both entries to the target day, for a total of 42. The source day keeps its
        // two entries.
        assertEquals(2, model.getChildDataDic(item("Shopping")).get(Utility.getDateStr(lastMonth(12))).size());
        assertEquals(42, value("Shopping", lastMonth(12)), 0);
        assertEquals(2, model.getChildDataDic(item("Shopping")).get(Utility.getDateStr(day)).size());
    }

    // helpers

    private static Calendar calendar(Date date) {
        // A default-locale Calendar set to the date, for reading its fields.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date lastMonth(int day) {
        // The given day of the month before this one.
        Calendar c = monthStart(-1);
        c.set(Calendar.DATE, day);
        return c.getTime();
    }

    /** As the info box shows a day, e.g. "3/7 Sat". */
    private static String dayText(Date date) {
        // Calendar months count from 0, so 1 is added. For example, March 7 is "3/7", followed by
        // the weekday name.
        Calendar c = calendar(date);
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + " "
                + Utility.getWeekdayName(Screens.app(), c.get(Calendar.DAY_OF_WEEK), false);
    }

    private double value(String name, Date date) {
        // Only for a date holding an entry. When nothing is stored there, the null from `stored`
        // ends in a NullPointerException.
        return stored(item(name), date).value.doubleValue();
    }

    /** Keys on the number pad the screen opened, then OK; the result goes back. */
    private static void pad(DetailActivity d, String keys) throws Exception {
        // Takes the number pad that the detail screen started last.
        keys(d, (NumbersActivity) Screens.next(d), keys);
    }

    private static void keys(DetailActivity d, NumbersActivity pad, String keys) {
        // OK must come after the keys, and the result is handed back only after that, so the
        // detail screen receives the finished value.
        Screens.keys(pad, keys);
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(d, pad);
    }

    private static void editor(DetailActivity d, String text) throws Exception {
        // Takes the text editor that the detail screen started last, and writes the text into it.
        Screens.write(d, (TextEditorActivity) Screens.next(d), text);
    }

    private static ListView list(DetailActivity d) {
        // The list page currently in sight, from the pager's adapter.
        return d.pagerAdapter.getCurrentView();
    }

    /** Swipes back month by month to the list page of the date's month. */
    private static ListView page(DetailActivity d, Date date) {
        // Only swipes back, so the date must be in the shown month or an earlier one. Otherwise
        // the loop never ends.
        while (!Utility.isSameMonth(d.currentDate, date)) {
            Screens.swipe(d.viewPager, true);
        }
        return list(d);
    }

    private static void tapColumn(DetailActivity d, int column) {
        GraphView g = graph(d);
        // The column's x is the graph's start plus column times cell width, taken at half height.
        Screens.finger(d.viewPager, g.dfd.startX + column * g.dfd.cellWidth, g.getHeight() / 2f, 50, 0, 0);
    }

    private static GraphView graph(DetailActivity d) {
        return d.graphPagerAdapter.getCurrentView();
    }

    /** The chart image of the page in sight. */
    private static Bitmap chart(DetailActivity d) {
        // Lets the pages lay out before their positions are read.
        Screens.frames(d);
        for (int i = 0; i < d.viewPager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) d.viewPager.getChildAt(i);
            // The page in sight is the one whose left edge equals the pager's scroll offset.
            if (page.getLeft() == d.viewPager.getScrollX()) {
                // The chart image is two layouts deep: the first child of the page's first child
                // holds the image.
                ViewGroup content = (ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
                return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
            }
        }
        // Thrown when no page lines up with the scroll offset.
        throw new AssertionError("no chart page in sight");
    }

    /** Pixels of about the given colour. */
    private static int pixels(Bitmap b, int color) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // A pixel counts when each of red, green and blue is less than 10 away from the
                // colour's value.
                if (Math.abs(Color.red(p) - Color.red(color)) < 10 && Math.abs(Color.green(p) - Color.green(color)) < 10
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 10) n++;
            }
        }
        return n;
    }

    /** Whether the graph painted a colour (not the white ground or grey lines) at the point. */
    private static boolean coloured(Bitmap b, PointF p) {
        // Checks the 3 by 3 pixels around the rounded point, so drawing that is one pixel off
        // still counts.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int c = b.getPixel(Math.round(p.x) + dx, Math.round(p.y) + dy);
                int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
                int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
                // White and greys have nearly equal channels. A spread over 60, such as 255 red
                // against 0 blue, means a real colour was painted.
                if (max - min > 60) return true;
            }
        }
        return false;
    }

    /** The graph of the given entries, one a day up to yesterday, as the detail screen makes it. */
    private DataForDraw draw(String name, int graphType, Number[]... entries) {
        ItemInfo item = item(name);
        Record rec = new Record(Screens.app(), item);
        rec.makeDataDic();
        List<RC_Data> list = new ArrayList<>();
        // With n entries, entry i is dated day(i - n). For two entries these are day -2 and day
        // -1, ending yesterday.
        for (int i = 0; i < entries.length; i++) {
            list.add(new RC_Data(item, -1, day(i - entries.length), entries[i][0], entries[i][1], null, null));
        }
        // The drawing data is built on the same 320 by 400 area used for the chart above.
        return new DataForDraw(Screens.app(), rec, list, graphType, new Rect(0, 0, 320, 400), false);
    }
}
