package dev.alvilix.rhythmcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.lang.reflect.Proxy;

/**
 * The day list as a user meets it: first run and upgrades, a page a day, the calendar, recording
 * from each kind of row, the buttons to the other screens, categories, reordering and the review
 * request. A tall screen keeps every row of the day in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h880dp")
public class MainScreenTest {
    private MainActivity main;

    // 1 first run and upgrades

    @Test
    public void anUpgradeFromVersion11CleansUpUnderTheOverlayAndShowsTheUpdateBox() throws Exception {
        Screens.launch(true);
        twoMemos(-1, "first", "again");
        storeVersion(11);
        final boolean[] whileCleaning = new boolean[2];
        Screens.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, args) -> {
                    if (m.getName().equals("onActivityPostCreated") && args[0] instanceof MainActivity) {
                        whileCleaning[0] = content((Activity) args[0]).getChildCount() == 2;
                        whileCleaning[1] = back((Activity) args[0]);
                    }
                    return null;
                }));
        main = (MainActivity) Screens.launch(true);

        assertTrue("overlay over the list", whileCleaning[0]);
        assertFalse("back is held while cleaning", whileCleaning[1]);
        assertEquals(1, content(main).getChildCount());
        assertEquals("1", sql("SELECT COUNT(*) FROM records WHERE date = ?", date(-1)));
        assertEquals("again", record("textValue", "Diary", -1));
        assertEquals(MainActivity.VERSION_CODE, prefs().getInt("appVersion", 0));

        Activity box = Screens.next(main);
        assertEquals(2, box.getIntent().getIntExtra("msgType", 0));
        assertEquals("Information", text(box, R.id.tv_title));
        assertEquals(Screens.app().getDic().get("baseColor"),
                ((TextView) labelled(box, R.string.main_update_title)).getCurrentTextColor());
        Screens.click(box.findViewById(R.id.btn_close));
        assertTrue(box.isFinishing());

        Screens.click(labelled(main, R.string.main_info));
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("msgType", 0));
        assertTrue(back(main));
    }

    @Test
    public void theVersionCheckCleansUpOnlyBelow12AndShowsInfoOnlyBelow20() throws Exception {
        shadowOf(Screens.launch(true)).getNextStartedActivity();
        twoMemos(0, "a", "b");
        storeVersion(12);
        main = (MainActivity) Screens.launch(true);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("msgType", 0));
        assertEquals("2", sql("SELECT COUNT(*) FROM records WHERE date = ?", date(0)));

        main = (MainActivity) Screens.launch(true);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The info button shows the welcome while the stored version is 1 or less.
        storeVersion(1);
        Screens.click(labelled(main, R.string.main_info));
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("msgType", 0));
    }

    // 2 one page a day

    @Test
    public void swipingShowsTheDayBeforeAndAfterAndALongPressOnTheDateComesBackToToday() throws Exception {
        main = open();
        new Model(Screens.app()).writeRecord(new RC_Data(item("Weight"), -1, day(-1), 150.5, null, null, null));
        View pager = main.findViewById(R.id.my_viewpager);

        swipe(pager, -1);
        assertShows(1);
        swipe(pager, 1);
        swipe(pager, 1);
        assertShows(-1);
        assertEquals("150.50", val("Weight"));

        Screens.longClick(main.findViewById(R.id.layout_topbox));
        settle();
        assertShows(0);
        assertEquals("0.00", val("Weight"));
    }

    @Test
    public void aNewDayAtResumeKeepsTheDayShownAndMovesItOffToday() throws Exception {
        main = open();
        // As if the app had been left open on yesterday's today page.
        main.mDate = day(-1);
        main.currentDate = day(-1);
        Screens.idle();
        new android.app.Instrumentation().callActivityOnPause(main);
        new android.app.Instrumentation().callActivityOnResume(main);
        settle();

        assertShows(-1);
        assertEquals(main.START_PAGE - 1, main.viewPager.getCurrentItem());
        Screens.longClick(main.findViewById(R.id.layout_topbox));
        settle();
        assertShows(0);
    }

    // 3 calendar

    @Test
    public void theCalendarPicksADayOfTheWeekOfAMonthAndTodayAndASecondTapCloses() throws Exception {
        main = open();
        View topBox = main.findViewById(R.id.layout_topbox);
        ViewGroup calendarBox = main.findViewById(R.id.layout_calendar);
        Screens.click(topBox);
        settle();
        assertEquals(1, calendarBox.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dow_box).getVisibility());

        int picked = pickAnotherDayOfThisWeek();
        assertShows(picked);

        // To the month of that day, and its 15th.
        Screens.click(main.findViewById(R.id.btn_calendar));
        settle();
        Calendar c = Calendar.getInstance();
        c.setTime(day(picked));
        assertEquals(Utility.getMonthName(main, c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR),
                text(main, R.id.dateLbl));
        c.set(Calendar.DAY_OF_MONTH, 15);
        tapDayOfMonth(c.getTime());
        assertShows(Utility.getDayDiff(c.getTime(), day(0)));

        // To the year, March of it, and its 10th.
        Screens.click(main.findViewById(R.id.btn_calendar));
        settle();
        Screens.click(main.findViewById(R.id.btn_calendar));
        settle();
        assertEquals("" + c.get(Calendar.YEAR), text(main, R.id.dateLbl));
        Screens.click(((ViewGroup) calendarPage().getChildAt(0)).getChildAt(2));
        settle();
        c.set(Calendar.MONTH, Calendar.MARCH);
        c.set(Calendar.DAY_OF_MONTH, 10);
        tapDayOfMonth(c.getTime());
        assertShows(Utility.getDayDiff(c.getTime(), day(0)));

        Screens.click(main.findViewById(R.id.btn_today));
        settle();
        assertShows(0);

        Screens.click(topBox);
        settle();
        assertEquals(0, calendarBox.getChildCount());
        assertNull(main.myCalendar);
        assertEquals(calendarBox.getHeight(), main.viewPager.getHeight());
    }

    // 4 recording from each row kind

    @Test
    public void theCounterCountsUpAndDownAndHoldingPlusRepeats() throws Exception {
        main = open();
        plus();
        assertEquals("0", record("value", "Sit up", 0));
        plus();
        plus();
        assertEquals("2", val("Sit up"));
        assertEquals("2", record("value", "Sit up", 0));
        Screens.touch(row("Sit up").findViewById(R.id.btn_minus));
        assertEquals("1", val("Sit up"));
        assertEquals("1", record("value", "Sit up", 0));

        // Held: after a long press the button repeats until the finger is lifted.
        View plus = row("Sit up").findViewById(R.id.btn_plus);
        int[] at = new int[2];
        plus.getLocationInWindow(at);
        float x = at[0] + plus.getWidth() / 2f, y = at[1] + plus.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        Screens.idle(1000);
        // The repeats come from a java.util.Timer, which runs on the real clock.
        long until = System.currentTimeMillis() + 10000;
        while (Integer.parseInt(val("Sit up")) < 5 && System.currentTimeMillis() < until) {
            Thread.sleep(5);
            Screens.idle();
        }
        // Lifted while a repeat is already on its way to the screen.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < until) {
            Thread.sleep(1);
        }
        send(down, MotionEvent.ACTION_UP, x, y);
        Screens.idle(1000);
        int held = Integer.parseInt(val("Sit up"));
        assertTrue(held >= 5);
        assertEquals("" + held, record("value", "Sit up", 0));
    }

    @Test
    public void aCheckBoxRowTapTogglesDoneAndTheOptionButtonSetsNotDone() throws Exception {
        main = open();
        tap(row("Supplement"));
        assertEquals("DONE!", val("Supplement"));
        assertEquals("1", record("value", "Supplement", 0));
        tap(row("Supplement"));
        assertEquals("Not Yet.", val("Supplement"));
        assertNull(record("value", "Supplement", 0));

        Screens.click(row("Supplement").findViewById(R.id.btn_option));
        assertEquals("Not Done.", val("Supplement"));
        assertEquals("0", record("value", "Supplement", 0));
        assertEquals(View.INVISIBLE, row("Supplement").findViewById(R.id.btn_option).getVisibility());
    }

    @Test
    public void aStarTapRecordsThatManyStarsAndTappingTheSameStarLowersIt() throws Exception {
        main = open();
        Screens.click(star(3));
        assertEquals("3", record("value", "Bowel", 0));
        assertLitStars(3);
        Screens.click(star(3));
        assertEquals("2", record("value", "Bowel", 0));
        assertLitStars(2);
        // Lowered below one star, the rating is cleared.
        Screens.click(star(1));
        Screens.click(star(1));
        assertNull(record("value", "Bowel", 0));
        assertLitStars(0);
    }

    @Test
    public void aNumberAndATimeAreEnteredOnTheNumberPad() throws Exception {
        main = open();
        tap(row("Weight"));
        Activity pad = Screens.next(main);
        for (int key : new int[]{R.id.num_6, R.id.num_5, R.id.num_dot, R.id.num_5}) {
            Screens.touch(pad.findViewById(key));
        }
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        assertEquals("65.50", val("Weight"));
        assertEquals("65.50", record("value", "Weight", 0));

        tap(row("Sleep"));
        pad = Screens.next(main);
        Screens.click(pad.findViewById(R.id.btn_now));
        int start = pickedTime(pad);
        Screens.click(pad.findViewById(R.id.rightbox));
        Screens.click(pad.findViewById(R.id.btn_now));
        int end = pickedTime(pad);
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        assertEquals("" + start, record("value", "Sleep", 0));
        assertEquals("" + end, record("subValue", "Sleep", 0));
        assertTrue(val("Sleep").contains(Utility.getTimeText(end, false)));
    }

    @Test
    public void aMemoIsWrittenInTheTextEditor() throws Exception {
        main = open();
        tap(row("Diary"));
        Intent sent = shadowOf(main).peekNextStartedActivity();
        assertTrue(sent.getBooleanExtra("forTop", false));
        Activity editor = Screens.next(main);
        ((EditText) editor.findViewById(R.id.et_text)).setText("A quiet day");
        Screens.click(editor.findViewById(R.id.btn_ok));
        Screens.result(main, editor);
        assertEquals("A quiet day", val("Diary"));
        assertEquals("A quiet day", record("textValue", "Diary", 0));
    }

    @Test
    public void aMultiValueItemAddsChangesAndDeletesItsEntries() throws Exception {
        main = open();
        enter(row("Shopping"), R.id.num_2, R.id.num_5);
        enter(row("Shopping"), R.id.num_1, R.id.num_0);
        assertEquals(35, Double.parseDouble(record("value", "Shopping", 0)), 0);
        assertEquals("2", children("Shopping"));
        assertEquals("Total 35 (2)", val("Shopping"));

        add(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Nap", "Diary");
        throughSettings();
        // A start: a new entry waits for its end.
        Activity pad = open(row("Nap"));
        Screens.click(pad.findViewById(R.id.btn_now));
        int start = pickedTime(pad);
        done(pad);
        assertEquals("1", children("Nap"));
        String napEnd = "SELECT c.subValue FROM child_records c JOIN items i ON i.id = c.itemId WHERE i.name = 'Nap'";
        assertNull(sql(napEnd));
        // The end goes to the waiting entry.
        pad = open(row("Nap"));
        Screens.click(pad.findViewById(R.id.rightbox));
        Screens.click(pad.findViewById(R.id.btn_now));
        int end = pickedTime(pad);
        done(pad);
        assertEquals("1", children("Nap"));
        assertEquals("" + end, sql(napEnd));
        assertEquals(end - start, Double.parseDouble(record("value", "Nap", 0)), 0);
        // A second start, then deleted on the pad.
        pad = open(row("Nap"));
        Screens.click(pad.findViewById(R.id.btn_now));
        done(pad);
        assertEquals("2", children("Nap"));
        pad = open(row("Nap"));
        Screens.click(pad.findViewById(R.id.btn_del));
        Screens.result(main, pad);
        assertEquals("1", children("Nap"));
    }

    // 5 the other screens

    @Test
    public void theRowButtonsOpenDetailAndGraphViewerAndTheListReloadsWhenDetailChangedData() throws Exception {
        main = open();
        Screens.click(row("Weight").findViewById(R.id.btn_left));
        assertDetail(2, "Weight");
        Screens.click(row("Supplement").findViewById(R.id.btn_left));
        assertDetail(3, "Supplement");
        Screens.click(row("Supplement").findViewById(R.id.btn_right));
        Intent list = assertDetail(1, "Supplement");

        DetailActivity detail = Screens.start(DetailActivity.class, list);
        ListView days = detail.pagerAdapter.getCurrentView();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        days.performItemClick(days.getChildAt(today - days.getFirstVisiblePosition()), today, today);
        Screens.click(labelled(detail, R.string.back));
        Screens.result(main, detail);
        assertEquals("DONE!", val("Supplement"));

        tap(row("Graph Viewer"));
        IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GraphViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACT_GRAPHVIEWER, viewer.requestCode);
        assertEquals(item("Graph Viewer").id, ((ItemInfo) viewer.intent.getSerializableExtra("item")).id);
        assertEquals(day(0), viewer.intent.getSerializableExtra("date"));
    }

    // 6 categories

    @Test
    public void aSeparatorTapShowsOnlyTheCategoriesWithCountsAndATapOnOneShowsAllAgain() throws Exception {
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Habits", "Supplement");
        throughSettings();
        assertEquals(11, list().getCount());
        tap(row("Supplement"));
        // Started again, each page loads its own day.
        main = open();

        tap(row("Body"));
        assertEquals(Arrays.asList("Body", "Habits"), names(list()));
        assertEquals("0 / 3", count("Body"));
        assertEquals("1 / 5", count("Habits"));
        assertTrue(main.viewPager.swipeLock);

        tap(row("Habits"));
        assertEquals(11, list().getCount());
        assertFalse(main.viewPager.swipeLock);

        tap(row("Body"));
        assertFalse(back(main));
        Screens.idle();
        assertEquals(11, list().getCount());
        tap(row("Body"));
        Screens.click(main.findViewById(R.id.layout_topbox));
        assertEquals(11, list().getCount());
        assertNull(main.myCalendar);
    }

    // 7 reorder

    @Test
    public void aLongPressAndADragMoveARowAndEveryPageShowsTheNewOrder() throws Exception {
        main = open();
        View weight = row("Weight");
        finger(weight, weight.getWidth() / 3f, weight.getHeight() / 2f, 1000, 0, 2.2f * weight.getHeight());

        List<String> order = Arrays.asList("Graph Viewer", "Bowel", "BP (mmHg)", "Weight (lbs)", "Supplement",
                "Sit up", "Sleep", "Shopping ($)", "Diary");
        assertEquals(3, main.viewPager.getChildListViews().size());
        for (SortableListView page : main.viewPager.getChildListViews()) {
            assertEquals(order, names(page));
        }
        assertEquals("1", sql("SELECT pos FROM items WHERE name = 'Bowel'"));
        assertEquals("3", sql("SELECT pos FROM items WHERE name = 'Weight'"));
    }

    // 8 review request

    @Test
    public void theReviewRequestComesWhenItsConditionsHoldAndEachAnswerIsStored() throws Exception {
        main = open();
        Model model = new Model(Screens.app());
        for (int i = 1; i <= 100; i++) {
            model.writeRecord(new RC_Data(item("Weight"), -1, day(-i), 150, null, null, null));
        }
        main = open();
        backFromDetail();
        assertNull("not at an open that is a multiple of 5", shadowOf(main).getNextStartedActivity());

        Activity review = askForReview();
        Screens.click(labelled(review, R.string.main_review_write));
        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=dev.alvilix.rhythmcare", store.getDataString());
        Screens.result(main, review);
        assertEquals("1", sql("SELECT value FROM dic WHERE key = 'review'"));

        review = askForReview();
        Screens.click(labelled(review, R.string.main_review_no));
        Screens.result(main, review);
        assertEquals("-1", sql("SELECT value FROM dic WHERE key = 'review'"));

        review = askForReview();
        Screens.click(labelled(review, R.string.main_review_later));
        Screens.result(main, review);
        assertEquals("0", sql("SELECT value FROM dic WHERE key = 'review'"));
        backFromDetail();
        assertNull("later: not again in this session", shadowOf(main).getNextStartedActivity());

        review = askForReview();
        back(review);
        Screens.result(main, review);
        assertEquals("0", sql("SELECT value FROM dic WHERE key = 'review'"));
        backFromDetail();
        assertNull("cancelled: not again in this session", shadowOf(main).getNextStartedActivity());
    }

    // rules

    @Test
    public void theCounterStopsAtItsMaximumAndMinusBelowZeroClearsIt() throws Exception {
        main = open();
        plus();
        Screens.touch(row("Sit up").findViewById(R.id.btn_minus));
        assertNull(record("value", "Sit up", 0));
        assertEquals("0", val("Sit up"));
        assertEquals(Color.LTGRAY, ((TextView) row("Sit up").findViewById(R.id.tv_val)).getCurrentTextColor());

        new Model(Screens.app()).writeRecord(new RC_Data(item("Sit up"), -1, day(0), 9999, null, null, null));
        main = open();
        plus();
        assertEquals("9999", val("Sit up"));
        assertEquals("9999", record("value", "Sit up", 0));
    }

    @Test
    public void theTodayButtonOnThisWeekFirstPicksTodayThenCloses() throws Exception {
        main = open();
        Screens.click(main.findViewById(R.id.layout_topbox));
        settle();
        assertShows(pickAnotherDayOfThisWeek());

        Screens.click(main.findViewById(R.id.btn_today));
        settle();
        assertShows(0);
        assertNotNull(main.myCalendar);
        Screens.click(main.findViewById(R.id.btn_today));
        settle();
        assertShows(0);
        assertNull(main.myCalendar);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_calendar)).getChildCount());
    }

    @Test
    public void categoryCountsOnAnotherPageUseThatPagesOwnEntries() throws Exception {
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Rest", "Diary");
        ItemInfo nap = add(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Nap", "Diary");
        Model model = new Model(Screens.app());
        writeChild(model, nap, -1, 3600, 7200);
        writeChild(model, nap, 0, 3600, null);
        throughSettings();
        assertEquals("0 / 2", count("Rest"));

        swipe(main.findViewById(R.id.my_viewpager), 1);
        assertShows(-1);
        assertEquals("1 / 2", count("Rest"));
    }

    @Test
    public void draggingACategoryInCategoryViewMovesItWithItsItems() throws Exception {
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Habits", "Supplement");
        throughSettings();
        tap(row("Body"));
        View habits = row("Habits");
        finger(habits, habits.getWidth() / 3f, habits.getHeight() / 2f, 1000, 0, -1.2f * habits.getHeight());
        assertEquals(Arrays.asList("Habits", "Body"), names(list()));

        tap(row("Body"));
        assertEquals(Arrays.asList("Graph Viewer", "Habits", "Supplement", "Sit up", "Sleep",
                "Shopping ($)", "Diary", "Body", "Weight (lbs)", "Bowel", "BP (mmHg)"), names(list()));
        assertEquals("1", sql("SELECT pos FROM items WHERE name = 'Habits'"));
        assertEquals("7", sql("SELECT pos FROM items WHERE name = 'Body'"));
    }

    // helpers

    private static MainActivity open() throws Exception {
        return (MainActivity) Screens.launch(false);
    }

    /** The list of the day on screen. */
    private ListView list() {
        return main.pagerAdapter.getCurrentView();
    }

    /** The row of the day on screen whose name starts with the given text. */
    private View row(String name) {
        ListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = lv.getChildAt(i).findViewById(R.id.tv_name);
            if (tv.getText().toString().startsWith(name)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(lv));
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private String val(String name) {
        return ((TextView) row(name).findViewById(R.id.tv_val)).getText().toString();
    }

    private String count(String name) {
        return ((TextView) row(name).findViewById(R.id.tv_count)).getText().toString();
    }

    /** A tap on the row, as the list hands it on. */
    private void tap(View row) {
        ListView lv = list();
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        Screens.idle(1000);
    }

    /** Taps the row and opens the number pad it starts. */
    private Activity open(View row) throws Exception {
        tap(row);
        return Screens.next(main);
    }

    private void done(Activity pad) {
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
    }

    private void enter(View row, int... keys) throws Exception {
        Activity pad = open(row);
        for (int key : keys) {
            Screens.touch(pad.findViewById(key));
        }
        done(pad);
    }

    private static int pickedTime(Activity pad) {
        return ((NumberPicker) pad.findViewById(R.id.hour_picker)).getValue() * 3600
                + ((NumberPicker) pad.findViewById(R.id.minute_picker)).getValue() * 60;
    }

    private void plus() {
        Screens.touch(row("Sit up").findViewById(R.id.btn_plus));
    }

    private View star(int n) {
        return ((ViewGroup) row("Bowel").findViewById(R.id.dots_box)).getChildAt(n - 1);
    }

    private void assertLitStars(int lit) {
        ViewGroup dots = row("Bowel").findViewById(R.id.dots_box);
        for (int i = 0; i < 5; i++) {
            assertEquals("star " + (i + 1), i < lit, ((ImageView) dots.getChildAt(i)).getColorFilter() != null);
        }
    }

    private Intent assertDetail(int viewType, String name) {
        IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), f.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACT_DETAIL, f.requestCode);
        assertEquals(viewType, f.intent.getIntExtra("viewType", 0));
        assertEquals(item(name).id, f.intent.getLongExtra("itemId", 0));
        assertEquals(day(0), f.intent.getSerializableExtra("date"));
        return f.intent;
    }

    /** The Weight row's list button, and back from Detail with nothing changed. */
    private void backFromDetail() {
        Screens.click(row("Weight").findViewById(R.id.btn_right));
        Intent detail = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, null);
        Screens.idle();
    }

    /** Opens the app again at an open count that is a multiple of 5, with no answer stored yet. */
    private Activity askForReview() throws Exception {
        new UserInfo(Screens.app()).setReview(0, true);
        while (new UserInfo(Screens.app()).getCountOfOpen() % 5 != 4) {
            // each UserInfo counts one open, as MainActivity's does
        }
        main = open();
        backFromDetail();
        IntentForResult f = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), f.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACT_REVIEW, f.requestCode);
        return Screens.next(main);
    }

    /** The shown day, offset from today: header, its colours and the list's day. */
    private void assertShows(int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(offset));
        assertEquals("" + c.get(Calendar.DAY_OF_MONTH), text(main, R.id.tv_day));
        assertEquals(Utility.getWeekdayName(main, c.get(Calendar.DAY_OF_WEEK), true), text(main, R.id.tv_dow));
        boolean today = offset == 0;
        int box = ((ColorDrawable) main.findViewById(R.id.layout_topbox).getBackground()).getColor();
        assertEquals(Screens.app().getDic().get(today ? "baseColorBright" : "baseColor"), box);
        assertEquals(today ? Color.WHITE : Color.argb(128, 255, 255, 255),
                ((TextView) main.findViewById(R.id.tv_day)).getCurrentTextColor());
        assertEquals(Utility.getDateStr(day(offset)),
                Utility.getDateStr(((MainActivity.ListAdapter) list().getAdapter()).pageDate));
    }

    /** A finger across the pager: -1 towards the left (the next day), 1 towards the right. */
    private void swipe(View pager, int direction) {
        float w = pager.getWidth();
        finger(pager, direction < 0 ? w * 0.8f : w * 0.2f, pager.getHeight() / 2f, 0, direction * w * 0.6f, 0);
    }

    /**
     * A finger put on the view at (x, y) of it, held for holdMs, moved by (dx, dy) in ten steps
     * and lifted, sent to the window as Android does.
     */
    private void finger(View v, float x, float y, long holdMs, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        Screens.idle(holdMs);
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            Screens.idle(16);
            send(down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        send(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    /**
     * Lets the clock run by a second, frame by frame, moving the pagers' scrolls on at each frame
     * as drawing the screen does.
     */
    private void settle() {
        for (int t = 0; t < 1000; t += 16) {
            Screens.idle(16);
            main.viewPager.computeScroll();
            if (main.myCalendar != null) {
                main.myCalendar.viewPager.computeScroll();
            }
        }
    }

    /** Draws the view, as the screen does, so that it knows where it drew what. */
    private static View drawn(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    private void send(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        main.dispatchTouchEvent(e);
        e.recycle();
    }

    private ViewGroup calendarPage() {
        return main.myCalendar.getCurrentCalendar();
    }

    /**
     * Taps a day of the week strip, which runs Sunday to Saturday, other than today; returns its
     * offset from today.
     */
    private int pickAnotherDayOfThisWeek() {
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int cell = weekday == 0 ? 1 : 0;
        View week = drawn(calendarPage().getChildAt(0));
        finger(week, (cell + 0.5f) * week.getWidth() / 7, week.getHeight() / 2f, 0, 0, 0);
        return cell - weekday;
    }

    /** Taps the day on the month page of the open calendar, where MonthBox draws it. */
    private void tapDayOfMonth(Date date) {
        View box = drawn(calendarPage().getChildAt(0));
        float m = Utility.dpToPx(main, 3);
        float bw = (box.getWidth() - m * 2) / 7f;
        float bh = (box.getHeight() - m * 2) / 7f;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int d = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        int i = c.get(Calendar.DAY_OF_WEEK) - 1 + d - 1;
        finger(box, m + (i % 7 + 0.5f) * bw, m + Utility.dpToPx(main, 12) + (i / 7 + 0.5f) * bh, 0, 0, 0);
    }

    /**
     * Adds an item through the app's Model as Settings does for a new one, placed before the
     * item named, and refreshes the app's items.
     */
    private static ItemInfo add(int dataType, String name, String before) {
        Model model = new Model(Screens.app());
        String icon = dataType == ItemInfo.DT_SEPARATOR ? "separator_triangle" : "icon_default";
        ItemInfo item = new ItemInfo(-1, dataType, name, null, icon, null, null, true, 0);
        item.id = model.addNewItem(item);
        List<ItemInfo> items = model.getItemList(true);
        items.add(items.indexOf(item(before)), item);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).pos = i;
        }
        model.resetPosAndInUse(items);
        Screens.app().resetItemDic();
        return item;
    }

    /** To Settings and back, which reloads the day list. */
    private void throughSettings() throws Exception {
        Screens.click(labelled(main, R.string.main_settings));
        IntentForResult f = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), f.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACT_SETTING, f.requestCode);
        Activity settings = Screens.next(main);
        Screens.click(settings.findViewById(R.id.btn_back));
        Screens.result(main, settings);
        Screens.idle(1000);
    }

    private static void writeChild(Model model, ItemInfo item, int offset, Integer start, Integer end) {
        RC_Data child = new RC_Data(item, -1, day(offset), start, end, null, null);
        child.isChildData = true;
        model.writeChildRecords(new ArrayList<>(Collections.singletonList(child)),
                new RC_Data(item, -1, day(offset), null, null, null, null), new ArrayList<RC_Data>());
    }

    /** Two memos on one day, as older versions could store them. */
    private static void twoMemos(int offset, String first, String second) {
        Model model = new Model(Screens.app());
        model.writeRecord(new RC_Data(item("Diary"), -1, day(offset), null, null, first, null));
        model.writeRecord(new RC_Data(item("Diary"), -1, day(offset), null, null, second, null));
    }

    private static ItemInfo item(String name) {
        for (ItemInfo item : Screens.app().getItemDic().values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    private static String date(int offset) {
        return Utility.getDateStr(day(offset));
    }

    private static String sql(String query, String... args) {
        try (Cursor c = DBHelper.getInstance(Screens.app()).getReadableDatabase().rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the item's record on the day, offset from today. */
    private static String record(String column, String name, int offset) {
        return sql("SELECT r." + column + " FROM records r JOIN items i ON i.id = r.itemId"
                + " WHERE i.name = ? AND r.date = ?", name, date(offset));
    }

    private static String children(String name) {
        return sql("SELECT COUNT(*) FROM child_records c JOIN items i ON i.id = c.itemId WHERE i.name = ?", name);
    }

    private static android.content.SharedPreferences prefs() {
        return Screens.app().getSharedPreferences("CalorieNote", Context.MODE_PRIVATE);
    }

    private static void storeVersion(int version) {
        prefs().edit().putInt("appVersion", version).commit();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ViewGroup content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /** The back key pressed and let go; true when it closed the screen. */
    private static boolean back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return a.isFinishing();
    }

    /** The view a user finds by its label or description. */
    private static View labelled(Activity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        String text = a.getString(label);
        a.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (text.contentEquals(shown)) {
                return v;
            }
        }
        throw new AssertionError("nothing labelled " + text);
    }
}
