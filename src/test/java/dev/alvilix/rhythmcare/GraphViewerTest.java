/*
 * Robolectric tests for the Graph Viewer screen. Each test launches the main activity, sometimes
 * writes records through Entries, and opens the viewer by tapping its row on the day list. It then
 * checks the per-row data lists, the grid drawn onto a recording canvas, the settings kept in the
 * items table's extra column, and the activity results. The Lines canvas records every drawLine
 * start x with its stroke width, and the left edge of the drawn path, so grid geometry can be
 * compared with a graph's startX and cellWidth. The row and graph helpers index the current page's
 * ListView relative to its first visible position, so they reach only rows on screen. main is set
 * by launch and must be set before any helper that reads it.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.monthStart;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Screens.back;
import static dev.alvilix.rhythmcare.Screens.labelled;
import static dev.alvilix.rhythmcare.Screens.monthLabel;
import static dev.alvilix.rhythmcare.Screens.position;
import static dev.alvilix.rhythmcare.Screens.press;
import static dev.alvilix.rhythmcare.Screens.swipe;
import static dev.alvilix.rhythmcare.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The Graph Viewer, opened from the day list's "Graph Viewer" row: a graph or chart row per item
 * over one day grid, its periods and months, graph types, summary, detail screen and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewerTest {
    private MainActivity main;

    // ---- jobs -----------------------------------------------------------------------------------

    @Test
    public void rowsShowEachItemsGraphOrChartOverTheDayGrid() throws Exception {
        // Every test calls launch first, because the helpers tap rows of main's day list.
        launch();
        enterToday("Weight", "62");
        ListView dayList = main.pagerAdapter.getCurrentView();
        // Entering 62 for Weight, then one tap on the Supplement row, gives a value of 1 for
        // Supplement today, as the chart check below expects.
        tap(dayList, position(main, item("Supplement")));
        GraphViewerActivity gv = openViewer();

        ListView rows = gv.pagerAdapter.getCurrentView();
        List<String> names = new ArrayList<>();
        // Names in adapter order: the in-use items of the fresh install, without the Graph Viewer
        // row itself.
        for (Record rec : ((GraphViewerActivity.ListAdapter) rows.getAdapter()).records) names.add(rec.item.name);
        assertEquals(Arrays.asList("Weight", "Bowel", "BP", "Supplement", "Sit up", "Sleep", "Shopping"), names);

        // Each month list starts at the 1st, so today's entry is at index day-of-month minus 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        GraphView weight = row(gv, 0).findViewById(R.id.gv_graphview);
        assertEquals("Weight", ((TextView) row(gv, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals(62, weight.dfd.dataList.get(today - 1).value.intValue());
        ChartView supplement = row(gv, 3).findViewById(R.id.gv_chartview);
        // A chart row carries a ChartView and no GraphView.
        assertNull(row(gv, 3).findViewById(R.id.gv_graphview));
        assertEquals(1, supplement.datas.get(today - 1).value.intValue());

        // The grid draws one line per day of the month, each under a column of the graphs.
        Lines grid = new Lines();
        gv.grid.draw(grid);
        // Both kinds of row have one slot per grid line, one per day of the shown month.
        assertEquals(weight.dfd.dataList.size(), grid.x.size());
        assertEquals(supplement.datas.size(), grid.x.size());
        for (int i = 0; i < grid.x.size(); i++) {
            // Line i sits at startX + i * cellWidth, so the grid's columns and the graph's cells
            // coincide.
            assertEquals(weight.dfd.startX + i * weight.dfd.cellWidth, grid.x.get(i), 0.01f);
        }
        // The dashed today line's left edge falls on today's cell.
        assertEquals(weight.dfd.startX + (today - 1) * weight.dfd.cellWidth, grid.today, 0.01f);
    }

    @Test
    public void periodButtonsSwipesAndTheDateLabelMoveAllRows() throws Exception {
        launch();
        // The 1st of the month two months back, where a three-month window ending this month
        // begins.
        Date monthStart = Utility.moveMonth(monthStart(0).getTime(), -2);
        record(item("Weight"), monthStart, 70, null, null);
        // The day before that window: it must stay out of the window now and show up once the
        // window moves a month earlier.
        record(item("Weight"), Utility.moveDay(monthStart, -1), 99, null, null);
        GraphViewerActivity gv = openViewer();
        TextView label = gv.findViewById(R.id.tv_date);
        assertEquals(monthLabel(new Date()), label.getText().toString());

        // Period buttons are found by tag: "3" means three months, "1" one, "12" a year, and "0"
        // the latest 56 days.
        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("3"));
        List<RC_Data> days = graph(gv, 0).dfd.dataList;
        // For example, a window ending in March 2025 holds 31 + 28 + 31 = 90 days.
        assertEquals(daysOf(new Date(), 3), days.size());
        assertEquals(70, days.get(0).value.intValue());
        // A multi-month period prefixes the date label with "> ".
        assertEquals("> " + monthLabel(new Date()), label.getText().toString());
        // The chosen period is stored in the extra of the Graph Viewer item's own row.
        assertEquals("3", stored("Graph Viewer", "graphPeriod"));

        // A swipe with true moves every row one month earlier, as the label check shows.
        swipe(gv.myViewPager, true);
        Date before = Utility.moveMonth(new Date(), -1);
        assertEquals("> " + monthLabel(before), label.getText().toString());
        days = graph(gv, 0).dfd.dataList;
        assertEquals(daysOf(before, 3), days.size());
        // The window is now before-2 to before, so the 99 on the last day of month before-2 sits
        // at that month's day count minus 1.
        assertEquals(99, days.get(Utility.getDays(Utility.moveMonth(before, -2)) - 1).value.intValue());
        swipe(gv.myViewPager, false);
        assertEquals("> " + monthLabel(new Date()), label.getText().toString());

        // The calendar picks a month of this year; a tap on the date label comes back.
        Screens.click(gv.findViewById(R.id.btn_calendar));
        Screens.idle(1000);
        // The calendar's month cells are tagged with their 0-based index. January is picked, or
        // February when it is January now, so the pick always differs from the current month.
        int month = Calendar.getInstance().get(Calendar.MONTH) == 0 ? 1 : 0;
        Screens.click(gv.myCalendar.getCurrentCalendar().findViewWithTag(month));
        Screens.idle(1000);
        Screens.frames(gv);
        // For example, with the current month March (2) and January picked, the date moves -2
        // months.
        Date picked = Utility.moveMonth(new Date(), month - Calendar.getInstance().get(Calendar.MONTH));
        assertEquals("> " + monthLabel(picked), label.getText().toString());
        // The window's last day is the last day of the picked month.
        assertEquals(Utility.getDays(picked), lastOf(graph(gv, 0).dfd.dataList).date.getDate());
        assertEquals(picked.getMonth(), lastOf(graph(gv, 0).dfd.dataList).date.getMonth());
        // A tap on the date label returns to the current month.
        Screens.click(label);
        Screens.frames(gv);
        assertEquals("> " + monthLabel(new Date()), label.getText().toString());

        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("0"));
        days = graph(gv, 0).dfd.dataList;
        // The latest period holds 56 days ending today, with the calendar hidden and the pager
        // locked.
        assertEquals(56, days.size());
        assertEquals(Utility.getDateStr(new Date()), Utility.getDateStr(lastOf(days).date));
        assertEquals(View.INVISIBLE, gv.findViewById(R.id.btn_calendar).getVisibility());
        assertTrue(gv.myViewPager.swipeLock);
        assertEquals("0", stored("Graph Viewer", "graphPeriod"));

        // The next visit opens on the stored period.
        tapBack(gv);
        // The viewer's result is handed to main before the viewer is opened again.
        Screens.result(main, gv);
        gv = openViewer();
        // The reopened viewer reads period 0 back from the items table.
        assertEquals(56, graph(gv, 0).dfd.dataList.size());
        assertEquals(View.INVISIBLE, gv.findViewById(R.id.btn_calendar).getVisibility());
    }

    @Test
    public void graphTypeButtonsSwitchAndStoreTheRowsType() throws Exception {
        launch();
        record(item("Weight"), new Date(), 62, null, null);
        GraphViewerActivity gv = openViewer();
        View weightRow = row(gv, 0);
        ImageButton bar = weightRow.findViewById(R.id.btn_graph_right);
        ImageButton line = weightRow.findViewById(R.id.btn_graph_center);
        // Weight starts as graph type 1. The right button sets type 2 and the centre button is the
        // line button.
        assertEquals(1, graph(gv, 0).dfd.graphType);

        Screens.click(bar);
        assertEquals(2, graph(gv, 0).dfd.graphType);
        int baseColor = (Integer) Screens.app().getDic().get("baseColor");
        // The active button gets a baseColor SRC_ATOP tint, and the other button does not.
        assertEquals(new PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP), bar.getColorFilter());
        assertFalse(new PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP).equals(line.getColorFilter()));
        // The type is stored in the Weight row's extra only. BP has no graphType of its own.
        assertEquals("2", stored("Weight", "graphType"));
        assertNull(stored("BP", "graphType"));
        // The neighbouring months show the new type too.
        for (int i = 0; i < gv.myViewPager.getChildCount(); i++) {
            ListView page = (ListView) gv.myViewPager.getChildAt(i);
            assertEquals(2, ((GraphView) page.getChildAt(0).findViewById(R.id.gv_graphview)).dfd.graphType);
        }
    }

    @Test
    public void aTapShowsTheSummaryWhoseExportSharesTheCsv() throws Exception {
        launch();
        record(item("Weight"), new Date(), 62.5, null, null);
        GraphViewerActivity gv = openViewer();
        // A tap on the Weight row opens its summary, added to the activity's content view.
        tap(gv.pagerAdapter.getCurrentView(), 0);

        assertNotNull(gv.summary);
        ViewGroup content = gv.findViewById(android.R.id.content);
        assertSame(content, gv.summary.summaryLayout.getParent());
        assertEquals("Weight", ((TextView) gv.summary.summaryLayout.findViewById(R.id.tv_title)).getText().toString());

        Screens.click(gv.summary.summaryLayout.findViewById(R.id.btn_export));
        // Export starts an ACTION_SEND intent carrying a content Uri.
        Intent share = shadowOf(gv).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        File csv = new File(gv.getCacheDir(), "docs/rhythmcare.csv");
        assertEquals(FileProvider.getUriForFile(gv, "dev.alvilix.rhythmcare.fileprovider", csv), uri);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(text, text.contains("62.5"));
    }

    @Test
    public void aLongPressOpensTheDetailAndTheRowReloadsOnReturn() throws Exception {
        launch();
        GraphViewerActivity gv = openViewer();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Row 1, Bowel, has no value today before the detail visit.
        assertNull(graph(gv, 1).dfd.dataList.get(today - 1).value);

        press(gv.pagerAdapter.getCurrentView(), 1);
        // Peeking leaves the intent queued, so rateToday's Screens.next can still start the detail
        // screen.
        Intent intent = shadowOf(gv).peekNextStartedActivity();
        assertEquals(item("Bowel").id, intent.getLongExtra("itemId", 0));
        assertEquals(2, intent.getIntExtra("viewType", 0));
        rateToday(gv, 4);

        // Once the detail result comes back, the Bowel row shows the new rating without reopening
        // the viewer.
        assertEquals(4, graph(gv, 1).dfd.dataList.get(today - 1).value.intValue());
    }

    @Test
    public void backReturnsDataIsChangedAndTheDayListReloads() throws Exception {
        launch();
        GraphViewerActivity gv = openViewer();
        // The first detail visit rates 3. The second changes nothing and is left by its back
        // arrow.
        press(gv.pagerAdapter.getCurrentView(), 1);
        rateToday(gv, 3);
        // A later visit that changes nothing keeps the change of the first.
        press(gv.pagerAdapter.getCurrentView(), 1);
        Activity detail = Screens.next(gv);
        tapBack(detail);
        Screens.result(gv, detail);

        // The day list still shows no Bowel value, because main has not yet received the viewer's
        // result.
        assertNull(dayData("Bowel").value);
        back(gv);
        assertTrue(gv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gv).getResultCode());
        // dataIsChanged stays true even though the later visit changed nothing.
        assertTrue(shadowOf(gv).getResultIntent().getBooleanExtra("dataIsChanged", false));
        Screens.result(main, gv);
        // Handing the result to main reloads its day list, which then shows 3.
        assertEquals(3, dayData("Bowel").value.intValue());
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void pictureOfTheRowsGraphsOnTheGrid() throws Exception {
        launch();
        // Fills the latest 56 days, i = 0 being today. Weight for i = 10 is 150 + 1 - 1.25 =
        // 149.75. Bowel is skipped when i % 3 == 1 and Supplement when i % 4 == 0. Sleep starts at
        // 82800 s (23:00) less quarter hours and ends at 23400 s (06:30) plus 20-minute steps.
        for (int i = 0; i < 56; i++) {
            Date day = Utility.moveDay(new Date(), -i);
            record(item("Weight"), day, 150 + (i % 9) - i / 8.0, null, null);
            if (i % 3 != 1) record(item("Bowel"), day, 1 + (i * 7) % 5, null, null);
            record(item("BP"), day, 75 + (i * 5) % 11, 120 + (i * 3) % 17, null);
            if (i % 4 != 0) record(item("Supplement"), day, 1, null, null);
            record(item("Sit up"), day, (i * 13) % 30, null, null);
            record(item("Sleep"), day, 82800 - (i % 5) * 900, 23400 + (i % 4) * 1200, null);
        }
        GraphViewerActivity gv = openViewer();
        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("0"));
        Screens.idle(1000);
        Screens.picture(new File("target/graph-viewer.png"), gv);
        // A count of 56 shows a Weight value on every day of the latest period.
        assertEquals(56, graph(gv, 0).dfd.count);
    }

    // ---- rules and branches ---------------------------------------------------------------------

    @Test
    public void aViewerWithoutRowsStillMovesByMonth() throws Exception {
        launch();
        // Takes every item but the Graph Viewer out of use. The item dictionary is then reset and
        // main relaunched, so the day list is rebuilt from the changed table.
        DBHelper.getInstance(Screens.app()).getWritableDatabase().execSQL("UPDATE items SET inUse = 0 WHERE name != 'Graph Viewer'");
        Screens.app().resetItemDic();
        launch();
        GraphViewerActivity gv = openViewer();
        // With no rows, a swipe still moves the date label back a month.
        assertEquals(0, gv.pagerAdapter.getCurrentView().getCount());
        swipe(gv.myViewPager, true);
        assertEquals(monthLabel(Utility.moveMonth(new Date(), -1)), ((TextView) gv.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theGridDrawsEachPeriodsLines() throws Exception {
        launch();
        GraphViewerActivity gv = openViewer();
        // restGrid takes a date and a period. February 2025 with period 1 draws 28 lines, 5 of
        // them at the largest stroke width.
        gv.grid.restGrid(date(2025, 2, 10), 1);
        Lines lines = new Lines();
        gv.grid.draw(lines);
        assertEquals(28, lines.x.size());
        assertEquals(5, lines.thick());
        // No path is drawn for a month that does not hold today, so today stays NaN.
        assertTrue(Float.isNaN(lines.today));

        // Three months ending in March 2025: 90 days, two month ends, thin lines every fifth day.
        gv.grid.restGrid(date(2025, 3, 1), 3);
        lines = new Lines();
        gv.grid.draw(lines);
        assertEquals(2, lines.thick());
        // The two thick month-end lines aside, 17 thin lines remain.
        assertEquals(17, lines.x.size() - 2);
        float cell = gv.grid._graphWidth / 90;
        // Lines sit at cell centres: the first thick one is at index 30, which is 31 January when
        // 1 January is index 0.
        assertEquals(gv.grid._sideMargin + cell / 2 + 30 * cell, lines.x.get(lines.thickIndex(0)), 0.01f);

        gv.grid.restGrid(date(2025, 12, 1), 12);
        lines = new Lines();
        gv.grid.draw(lines);
        assertEquals(11, lines.x.size());
        // A year has one line per month boundary, 11 in all, and all are thick.
        assertEquals(11, lines.thick());

        // The latest 56 days from Wednesday 8 January: a line on each Sunday, today on the last slot.
        gv.grid.restGrid(date(2025, 3, 4), 0);
        lines = new Lines();
        gv.grid.draw(lines);
        assertEquals(8, lines.x.size());
        // Period 0 always spans 56 cells. Here 8 January is index 0 and Sunday 12 January index 4.
        cell = gv.grid._graphWidth / 56;
        assertEquals(gv.grid._sideMargin + cell / 2 + 4 * cell, lines.x.get(0), 0.01f);
        // For period 0 the given end date takes the last slot, index 55, whether or not it is the
        // real today.
        assertEquals(gv.grid._sideMargin + cell / 2 + 55 * cell, lines.today, 0.01f);
    }

    @Test
    public void rowsHoldTheFirstAndLastDayOfEachPeriod() throws Exception {
        launch();
        // Marks the first and last day of this month, the first day of the twelve-month window and
        // the first day of the 56-day window. The 5s one day outside each edge must never appear
        // at an edge.
        Date first = monthStart(0).getTime();
        Date last = Utility.moveDay(Utility.moveMonth(first, 1), -1);
        Date yearStart = Utility.moveMonth(first, -11);
        for (Date d : Arrays.asList(first, last, yearStart, Utility.moveDay(new Date(), -55))) {
            record(item("Weight"), d, 10, null, null);
        }
        record(item("Weight"), Utility.moveDay(yearStart, -1), 5, null, null);
        record(item("Weight"), Utility.moveDay(new Date(), -56), 5, null, null);
        record(item("Weight"), Utility.moveDay(last, 1), 5, null, null);
        GraphViewerActivity gv = openViewer();

        List<RC_Data> days = graph(gv, 0).dfd.dataList;
        assertEquals(10, days.get(0).value.intValue());
        assertEquals(10, lastOf(days).value.intValue());
        // Only the first and last day of this month hold values in the month view. The 56-day
        // start lies at least 24 days before the 1st, and the day after the last falls in the next
        // month.
        assertEquals(2, graph(gv, 0).dfd.count);

        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("12"));
        days = graph(gv, 0).dfd.dataList;
        assertEquals(Utility.getDateStr(yearStart), Utility.getDateStr(days.get(0).date));
        assertEquals(10, days.get(0).value.intValue());
        assertEquals(Utility.getDateStr(last), Utility.getDateStr(lastOf(days).date));
        assertEquals(10, lastOf(days).value.intValue());

        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("0"));
        days = graph(gv, 0).dfd.dataList;
        assertEquals(10, days.get(0).value.intValue());
    }

    @Test
    public void theLatestPeriodFromAnotherMonthReturnsToThisMonth() throws Exception {
        launch();
        GraphViewerActivity gv = openViewer();
        TextView label = gv.findViewById(R.id.tv_date);
        swipe(gv.myViewPager, true);
        // The latest period is chosen while the viewer shows last month. It still ends at today,
        // as the first Sunday line shows.
        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("0"));
        Lines lines = new Lines();
        gv.grid.draw(lines);
        float cell = gv.grid._graphWidth / 56;
        Calendar c = Calendar.getInstance();
        c.setTime(Utility.moveDay(new Date(), -55));
        // DAY_OF_WEEK runs from Sunday = 1, so the offset of the first Sunday is (8 - dow) % 7.
        // For example, Sunday gives 0 and Wednesday (4) gives 4.
        int firstSunday = (8 - c.get(Calendar.DAY_OF_WEEK)) % 7;
        assertEquals(gv.grid._sideMargin + cell / 2 + firstSunday * cell, lines.x.get(0), 0.01f);

        Screens.click(gv.findViewById(R.id.period_btnbox).findViewWithTag("1"));
        // Going back to period 1 from the latest period shows the current month, not the month
        // swiped to before.
        assertEquals(monthLabel(new Date()), label.getText().toString());
        assertEquals(Utility.getDays(new Date()), graph(gv, 0).dfd.dataList.size());
    }

    @Test
    public void openedFromADayOfAnotherMonthTheRowsShowThatMonth() throws Exception {
        launch();
        // The last day of the previous month.
        Date lastMonth = Utility.moveDay(monthStart(0).getTime(), -1);
        record(item("Weight"), lastMonth, 64, null, null);
        MyViewPager days = main.findViewById(R.id.my_viewpager);
        // One swipe back per day of this month moves the day list to that last day of the previous
        // month.
        for (int i = Calendar.getInstance().get(Calendar.DAY_OF_MONTH); i > 0; i--) swipe(days, true);
        GraphViewerActivity gv = openViewer();

        // The viewer opens on the month of the day list's day.
        assertEquals(monthLabel(lastMonth), ((TextView) gv.findViewById(R.id.tv_date)).getText().toString());
        List<RC_Data> rows = graph(gv, 0).dfd.dataList;
        assertEquals(Utility.getDays(lastMonth), rows.size());
        assertEquals(64, lastOf(rows).value.intValue());
        Lines grid = new Lines();
        gv.grid.draw(grid);
        assertEquals(rows.size(), grid.x.size());
    }

    @Test
    public void recycledRowsNeverShowAnotherRowsGraph() throws Exception {
        launch();
        // Weight gets 60, 61 and 62 on the first three days of this month.
        for (int i = 0; i < 3; i++) record(item("Weight"), Utility.moveDay(monthStart(0).getTime(), i), 60 + i, null, null);
        GraphViewerActivity gv = openViewer();
        ListView rows = gv.pagerAdapter.getCurrentView();
        List<Record> records = ((GraphViewerActivity.ListAdapter) rows.getAdapter()).records;
        GraphView weight = graph(gv, 0);
        // The row's graph shares the record's own list object.
        assertSame(records.get(0).dataList, weight.dfd.dataList);

        // Scrolled down, the Weight row's view comes back for a row from below the screen: it
        // shows that row loading until its data is in, never Weight's graph.
        rows.scrollListBy(weight.getHeight() * 2);
        Record now = weight.rec;
        assertTrue(records.indexOf(now) > 3);
        // Until the new record's data loads, the graph has no list, so Weight's old list is never
        // drawn.
        assertNull(weight.dfd.dataList);
        // Idling lets the load finish, and the graph then takes the new record's list and item.
        Screens.idle();
        assertSame(now.dataList, weight.dfd.dataList);
        assertEquals(now.item, weight.dfd.item);
    }

    @Test
    public void backFirstClosesTheSummaryOrTheCalendar() throws Exception {
        launch();
        GraphViewerActivity gv = openViewer();
        ViewGroup content = gv.findViewById(android.R.id.content);
        // Counted before the summary is added, to see it added and removed.
        int views = content.getChildCount();
        tap(gv.pagerAdapter.getCurrentView(), 0);
        assertEquals(views + 1, content.getChildCount());
        // Back closes the summary first and leaves the viewer open.
        back(gv);
        assertNull(gv.summary);
        assertEquals(views, content.getChildCount());

        Screens.click(gv.findViewById(R.id.btn_calendar));
        assertNotNull(gv.myCalendar);
        back(gv);
        // After the idle, the calendar field is cleared and the viewer is still open.
        Screens.idle(1000);
        assertNull(gv.myCalendar);
        assertFalse(gv.isFinishing());

        // With nothing open, the back arrow leaves and reports no change.
        tapBack(gv);
        assertTrue(gv.isFinishing());
        // The default here is true, so this passes only if dataIsChanged was written as false.
        assertFalse(shadowOf(gv).getResultIntent().getBooleanExtra("dataIsChanged", true));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A canvas that keeps the lines drawn on it: x, thickness, and the dashed today line. */
    static class Lines extends Canvas {
        /**
         * The start x of each drawLine call, in call order.
         */
        final List<Float> x = new ArrayList<>();
        /**
         * Stroke widths, parallel to x.
         */
        final List<Float> width = new ArrayList<>();
        /**
         * Stays NaN unless a path, the dashed today line, is drawn.
         */
        float today = Float.NaN;

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            x.add(x0);
            width.add(paint.getStrokeWidth());
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            // Exact bounds of the path. The left edge gives today's x.
            path.computeBounds(r, true);
            today = r.left;
        }

        float max() {
            // Starts at 0, so an empty canvas gives 0.
            float m = 0;
            for (float w : width) m = Math.max(m, w);
            return m;
        }

        int thick() {
            int n = 0;
            // max() is recomputed for each width. For widths [1, 3, 1, 3] this gives 2.
            for (float w : width) if (w == max()) n++;
            return n;
        }

        int thickIndex(int k) {
            // k-- compares before it decrements, so k = 0 returns the first thick line's index.
            // Gives -1 when there are fewer than k + 1 thick lines.
            for (int i = 0; i < width.size(); i++) if (width.get(i) == max() && k-- == 0) return i;
            return -1;
        }
    }

    private void launch() throws Exception {
        // Replaces main, so later taps and results go to the fresh activity.
        main = (MainActivity) Screens.launch(false);
    }

    /** Taps the day list's "Graph Viewer" row and opens the screen it starts. */
    private GraphViewerActivity openViewer() throws Exception {
        // position gives the item's index in the current day list.
        tap(main.pagerAdapter.getCurrentView(), position(main, item("Graph Viewer")));
        // Starts the activity main asked for and returns it.
        return (GraphViewerActivity) Screens.next(main);
    }

    /** Types today's value into the item's day-list row through the number pad. */
    private void enterToday(String name, String digits) throws Exception {
        tap(main.pagerAdapter.getCurrentView(), position(main, item(name)));
        Activity pad = Screens.next(main);
        // The digits are typed on the pad's keys, then OK sends the value back.
        Screens.keys(pad, digits);
        Screens.click(pad.findViewById(R.id.btn_ok));
        // main only writes and reloads once it receives the pad's result.
        Screens.result(main, pad);
    }

    /** Rates today on the detail screen the viewer started: list view, then a star of today. */
    private void rateToday(GraphViewerActivity gv, int stars) throws Exception {
        DetailActivity detail = (DetailActivity) Screens.next(gv);
        // Switches the detail screen from its graph to its list of days.
        Screens.click(detail.findViewById(R.id.btn_list));
        ListView list = detail.pagerAdapter.getCurrentView();
        // The day list starts at the 1st, so today's row is day-of-month minus 1.
        View row = Screens.row(list, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
        // The dots box holds the stars, tagged "1" to "5".
        Screens.click(row.findViewById(R.id.dots_box).findViewWithTag(String.valueOf(stars)));
        tapBack(detail);
        // The viewer receives the detail's result and reloads the row.
        Screens.result(gv, detail);
    }

    /** Taps the screen's back arrow in its top box. */
    private static void tapBack(Activity screen) {
        Screens.click(labelled(screen, R.string.back));
    }

    private static View row(GraphViewerActivity gv, int position) {
        ListView rows = gv.pagerAdapter.getCurrentView();
        // Child views exist only for visible rows, so the index is shifted by the first visible
        // position.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    private static GraphView graph(GraphViewerActivity gv, int position) {
        return row(gv, position).findViewById(R.id.gv_graphview);
    }

    private RC_Data dayData(String name) {
        // The records list uses the same positions as the rows that are tapped.
        return main.pagerAdapter.getCurrentRecords().get(position(main, item(name)));
    }

    /** The value stored under key in the item's row of the items table. */
    private static String stored(String name, String key) {
        // Reads the item's extra column straight from the database. MyScript picks the key's value
        // out of it.
        String extra = Entries.sql("SELECT extra FROM items WHERE id = ?", "" + item(name).id);
        return extra == null ? null : MyScript.getValueFromScript(extra, key);
    }

    private static int daysOf(Date end, int months) {
        int n = 0;
        // For example, an end in March 2025 with 3 months adds 31 + 28 + 31 = 90.
        for (int i = 0; i < months; i++) n += Utility.getDays(Utility.moveMonth(end, -i));
        return n;
    }

    private static Date date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // The month is 1-based here. The time of day is kept from now.
        c.set(y, m - 1, d);
        return c.getTime();
    }

    private static <T> T lastOf(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }
}
