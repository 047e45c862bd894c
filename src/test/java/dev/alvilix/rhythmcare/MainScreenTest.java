/*
 * Drives the main day-list activity under Robolectric: launches it through the Screens helpers,
 * acts on its rows with simulated taps, drags and key presses, then checks what the views show and
 * what the app's tables hold via Entries.sql. Each test reassigns the field main after every
 * launch or recreate, because helpers such as row, val, tap and assertShows read the current page
 * of that activity. Data is seeded through Entries or the app's Model. Items added outside the
 * screen are brought onto it by throughSettings or by opening again. A trip to another screen is
 * done by starting the activity main asked for with Screens.next and handing its result back with
 * Screens.result.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.sql;
import static dev.alvilix.rhythmcare.Screens.back;
import static dev.alvilix.rhythmcare.Screens.backKey;
import static dev.alvilix.rhythmcare.Screens.labelled;
import static dev.alvilix.rhythmcare.Screens.monthLabel;
import static dev.alvilix.rhythmcare.Screens.swipe;
import static dev.alvilix.rhythmcare.Screens.text;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
    /**
     * The activity the helpers inspect; it must be reassigned after each launch or recreate, or
     * assertions run against a stale activity.
     */
    private MainActivity main;

    // 1 first run and upgrades

    @Test
    public void anUpgradeFromVersion11CleansUpUnderTheOverlayAndShowsTheUpdateBox() throws Exception {
        // The first launch only creates the app's data; the two memos and the old version are then
        // planted so the next launch sees an upgrade from 11.
        Screens.launch(true);
        twoMemos(-1, "first", "again");
        storeVersion(11);
        // Array slots because the lambda below can only write to effectively final locals; slot 0
        // is whether an overlay sits over the list, slot 1 is backKey's answer.
        final boolean[] whileCleaning = new boolean[2];
        // The dynamic proxy implements every lifecycle callback but acts only on
        // onActivityPostCreated for a MainActivity, catching the screen just after onCreate and
        // before cleaning finishes; returning null is fine because the callbacks return void.
        Screens.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, args) -> {
                    if (m.getName().equals("onActivityPostCreated") && args[0] instanceof MainActivity) {
                        whileCleaning[0] = content((Activity) args[0]).getChildCount() == 2;
                        whileCleaning[1] = backKey((Activity) args[0]);
                    }
                    return null;
                }));
        main = (MainActivity) Screens.launch(true);

        assertTrue("overlay over the list", whileCleaning[0]);
        assertFalse("back is held while cleaning", whileCleaning[1]);
        // Once cleaning is done the overlay is gone and only the list remains under the content
        // view.
        assertEquals(1, content(main).getChildCount());
        // Of the two memos on yesterday only one survives, and the later one, "again", is the one
        // kept.
        assertEquals("1", sql("SELECT COUNT(*) FROM records WHERE date = ?", date(-1)));
        assertEquals("again", record("textValue", "Diary", -1));
        assertEquals(MainActivity.VERSION_CODE, prefs().getInt("appVersion", 0));

        Activity box = Screens.next(main);
        assertEquals(2, box.getIntent().getIntExtra("msgType", 0));
        assertEquals("Information", text(box, R.id.tv_title));
        // The update title is drawn in the stored base colour.
        assertEquals(Screens.app().getDic().get("baseColor"),
                ((TextView) labelled(box, R.string.main_update_title)).getCurrentTextColor());
        Screens.click(box.findViewById(R.id.btn_close));
        assertTrue(box.isFinishing());

        Screens.click(labelled(main, R.string.main_info));
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("msgType", 0));
        assertTrue(back(main));
    }

    /**
     * Version 12 is past the clean-up threshold but below the info threshold, so the box appears
     * and both memos on today remain.
     */
    @Test
    public void theVersionCheckCleansUpOnlyBelow12AndShowsInfoOnlyBelow20() throws Exception {
        // Takes the screen the first launch started off the queue, so the next
        // getNextStartedActivity only sees what the second launch starts.
        shadowOf(Screens.launch(true)).getNextStartedActivity();
        twoMemos(0, "a", "b");
        storeVersion(12);
        main = (MainActivity) Screens.launch(true);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("msgType", 0));
        assertEquals("2", sql("SELECT COUNT(*) FROM records WHERE date = ?", date(0)));

        // The previous launch stored the current version, so a further launch starts nothing.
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
        // Swipes move one day per page: forward once to +1, then back twice to -1, where the
        // seeded 150.5 shows with two decimals.
        main = open();
        Entries.record(item("Weight"), day(-1), 150.5, null, null);
        MyViewPager pager = main.findViewById(R.id.my_viewpager);

        swipe(pager, false);
        assertShows(1);
        swipe(pager, true);
        swipe(pager, true);
        assertShows(-1);
        assertEquals("150.50", val("Weight"));
        // Made again, as on a turn of the device, the screen stays on that day.
        main = Screens.recreate(main);
        Screens.frames(main);
        assertShows(-1);

        Screens.longClick(main.findViewById(R.id.layout_topbox));
        Screens.frames(main);
        assertShows(0);
        // No Weight record exists for today, so the row shows the empty value 0.00.
        assertEquals("0.00", val("Weight"));
    }

    /**
     * The stored dates are moved to yesterday and the activity is paused and resumed, as a resume
     * after midnight would; the page stays on that day and its pager index falls one below
     * START_PAGE, leaving START_PAGE for the new today.
     */
    @Test
    public void aNewDayAtResumeKeepsTheDayShownAndMovesItOffToday() throws Exception {
        main = open();
        // As if the app had been left open on yesterday's today page.
        main.mDate = day(-1);
        main.currentDate = day(-1);
        Screens.idle();
        new android.app.Instrumentation().callActivityOnPause(main);
        new android.app.Instrumentation().callActivityOnResume(main);
        Screens.frames(main);

        assertShows(-1);
        assertEquals(main.START_PAGE - 1, main.viewPager.getCurrentItem());
        Screens.longClick(main.findViewById(R.id.layout_topbox));
        Screens.frames(main);
        assertShows(0);
    }

    // 3 calendar

    @Test
    public void theCalendarPicksADayOfTheWeekOfAMonthAndTodayAndASecondTapCloses() throws Exception {
        // The first tap on the top box opens the week strip, a single child in the calendar box.
        main = open();
        View topBox = main.findViewById(R.id.layout_topbox);
        ViewGroup calendarBox = main.findViewById(R.id.layout_calendar);
        Screens.click(topBox);
        Screens.frames(main);
        assertEquals(1, calendarBox.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dow_box).getVisibility());

        int picked = pickAnotherDayOfThisWeek();
        assertShows(picked);

        // To the month of that day, and its 15th.
        Screens.click(main.findViewById(R.id.btn_calendar));
        Screens.frames(main);
        Calendar c = Calendar.getInstance();
        c.setTime(day(picked));
        assertEquals(monthLabel(c.getTime()), text(main, R.id.dateLbl));
        c.set(Calendar.DAY_OF_MONTH, 15);
        tapDayOfMonth(c.getTime());
        // getDayDiff of the 15th against today gives the offset assertShows expects, for example
        // -5 when today is the 20th.
        assertShows(Utility.getDayDiff(c.getTime(), day(0)));

        // To the year, March of it, and its 10th.
        Screens.click(main.findViewById(R.id.btn_calendar));
        Screens.frames(main);
        Screens.click(main.findViewById(R.id.btn_calendar));
        Screens.frames(main);
        assertEquals("" + c.get(Calendar.YEAR), text(main, R.id.dateLbl));
        // The year page's first child holds the months in order, so child 2 is March, matching
        // Calendar.MARCH.
        Screens.click(((ViewGroup) calendarPage().getChildAt(0)).getChildAt(2));
        Screens.frames(main);
        c.set(Calendar.MONTH, Calendar.MARCH);
        c.set(Calendar.DAY_OF_MONTH, 10);
        tapDayOfMonth(c.getTime());
        assertShows(Utility.getDayDiff(c.getTime(), day(0)));

        Screens.click(main.findViewById(R.id.btn_today));
        Screens.frames(main);
        assertShows(0);

        // A second tap on the top box removes the calendar, drops the reference to it and gives
        // its space back to the pager.
        Screens.click(topBox);
        Screens.frames(main);
        assertEquals(0, calendarBox.getChildCount());
        assertNull(main.myCalendar);
        assertEquals(calendarBox.getHeight(), main.viewPager.getHeight());
    }

    // 4 recording from each row kind

    @Test
    public void theCounterCountsUpAndDownAndHoldingPlusRepeats() throws Exception {
        // With no record the counter reads 0, so the first plus stores 0 rather than 1; two more
        // make 2, and minus brings it to 1.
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
        Screens.send(plus.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        // The looper is run for a second of simulated time to let the long press fire before
        // polling for repeats.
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
        Screens.send(plus.getRootView(), down, MotionEvent.ACTION_UP, x, y);
        Screens.idle(1000);
        int held = Integer.parseInt(val("Sit up"));
        assertTrue(held >= 5);
        assertEquals("" + held, record("value", "Sit up", 0));
    }

    /**
     * The row tap cycles done and not yet: done stores 1 and not yet deletes the record, while the
     * option button stores 0 and then hides itself.
     */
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

    /**
     * Tapping a star above the rating sets it to that star, tapping the lit top star lowers by
     * one: 3 then 2, and at 1 a second tap of star 1 clears the record and unlights every star.
     */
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

    /**
     * Weight keys 65.5 are stored and shown as 65.50; Sleep takes a start on the left box and an
     * end after switching to the right box, stored as value and subValue in seconds of the day.
     */
    @Test
    public void aNumberAndATimeAreEnteredOnTheNumberPad() throws Exception {
        main = open();
        tap(row("Weight"));
        Activity pad = Screens.next(main);
        Screens.keys(pad, "65.5");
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

    /**
     * The editor is sent forTop set, and the text written there is saved as the day's textValue.
     */
    @Test
    public void aMemoIsWrittenInTheTextEditor() throws Exception {
        main = open();
        tap(row("Diary"));
        Intent sent = shadowOf(main).peekNextStartedActivity();
        assertTrue(sent.getBooleanExtra("forTop", false));
        Activity editor = Screens.next(main);
        Screens.write(main, editor, "A quiet day");
        assertEquals("A quiet day", val("Diary"));
        assertEquals("A quiet day", record("textValue", "Diary", 0));
    }

    /**
     * Shopping entries are child records whose sum becomes the day's value: 25 and 10 give 35 over
     * 2 entries.
     */
    @Test
    public void aMultiValueItemAddsChangesAndDeletesItsEntries() throws Exception {
        main = open();
        enter(row("Shopping"), "25");
        enter(row("Shopping"), "10");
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
        // The day's value is the span in seconds: a start at 7:00 and an end at 8:30 give 25200
        // and 30600, so 5400.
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
        // The left button opens Detail in view type 2 for a numeric row and 3 for a check box, the
        // right button in type 1; each carries the item id and today.
        main = open();
        Screens.click(row("Weight").findViewById(R.id.btn_left));
        assertDetail(2, "Weight");
        Screens.click(row("Supplement").findViewById(R.id.btn_left));
        assertDetail(3, "Supplement");
        Screens.click(row("Supplement").findViewById(R.id.btn_right));
        Intent list = assertDetail(1, "Supplement");

        DetailActivity detail = Screens.start(DetailActivity.class, list);
        ListView days = detail.pagerAdapter.getCurrentView();
        // Detail's list is taken to have one row per day of the month from the 1st, so today's row
        // sits at day-of-month minus one.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        Screens.tap(days, today);
        Screens.click(labelled(detail, R.string.back));
        Screens.result(main, detail);
        // Detail changed today's record, so the reloaded row shows the check box as done.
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
        // With the two separators the list has 11 rows, the 9 items plus Body and Habits.
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Habits", "Supplement");
        throughSettings();
        assertEquals(11, list().getCount());
        tap(row("Supplement"));
        // Started again, each page loads its own day.
        main = open();

        // A separator tap collapses to separators only, each with done over items in it: Body
        // holds Weight, Bowel and BP with none done, Habits holds five with Supplement done;
        // paging is locked meanwhile.
        tap(row("Body"));
        assertEquals(Arrays.asList("Body", "Habits"), names(list()));
        assertEquals("0 / 3", count("Body"));
        assertEquals("1 / 5", count("Habits"));
        assertTrue(main.viewPager.swipeLock);

        tap(row("Habits"));
        assertEquals(11, list().getCount());
        assertFalse(main.viewPager.swipeLock);

        // Back leaves the category view; so does a top-box tap, which then opens no calendar.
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
        // Pressed at a third of the row's width, held 1000 ms, then dragged 2.2 row heights down,
        // Weight lands after BP.
        main = open();
        View weight = row("Weight");
        Screens.fingerOnScreen(weight, weight.getWidth() / 3f, weight.getHeight() / 2f, 1000, 0,
                2.2f * weight.getHeight());
        Screens.frames(main);

        List<String> order = Arrays.asList("Graph Viewer", "Bowel", "BP (mmHg)", "Weight (lbs)", "Supplement",
                "Sit up", "Sleep", "Shopping ($)", "Diary");
        // The pager keeps three pages, the shown day and its neighbours, and each must pick up the
        // new order.
        assertEquals(3, main.viewPager.getChildListViews().size());
        for (SortableListView page : main.viewPager.getChildListViews()) {
            assertEquals(order, names(page));
        }
        // Stored positions follow the new order from Graph Viewer at 0, so Bowel is 1 and Weight
        // 3.
        assertEquals("1", sql("SELECT pos FROM items WHERE name = 'Bowel'"));
        assertEquals("3", sql("SELECT pos FROM items WHERE name = 'Weight'"));
    }

    // 8 review request

    @Test
    public void theReviewRequestComesWhenItsConditionsHoldAndEachAnswerIsStored() throws Exception {
        // A hundred past days of Weight give the history the request needs; the first open here
        // isn't at a multiple of 5, so no request follows the return from Detail.
        main = open();
        for (int i = 1; i <= 100; i++) {
            Entries.record(item("Weight"), day(-i), 150, null, null);
        }
        main = open();
        backFromDetail();
        assertNull("not at an open that is a multiple of 5", shadowOf(main).getNextStartedActivity());

        // Each answer is stored under the review key: write opens the store listing and stores 1,
        // no stores -1, later stores 0.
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

        // Backing out is treated like later, storing 0, and likewise isn't asked again in the
        // session.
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
        // One plus stores 0; minus from 0 deletes the record instead of storing -1, leaving 0 in
        // light grey.
        main = open();
        plus();
        Screens.touch(row("Sit up").findViewById(R.id.btn_minus));
        assertNull(record("value", "Sit up", 0));
        assertEquals("0", val("Sit up"));
        assertEquals(Color.LTGRAY, ((TextView) row("Sit up").findViewById(R.id.tv_val)).getCurrentTextColor());

        // At 9999 a further plus changes neither the shown nor the stored value.
        Entries.record(item("Sit up"), day(0), 9999, null, null);
        main = open();
        plus();
        assertEquals("9999", val("Sit up"));
        assertEquals("9999", record("value", "Sit up", 0));
    }

    /**
     * On the week strip with another day shown, the first today press only moves to today and
     * keeps the calendar; the second, already on today, closes it.
     */
    @Test
    public void theTodayButtonOnThisWeekFirstPicksTodayThenCloses() throws Exception {
        main = open();
        Screens.click(main.findViewById(R.id.layout_topbox));
        Screens.frames(main);
        assertShows(pickAnotherDayOfThisWeek());

        Screens.click(main.findViewById(R.id.btn_today));
        Screens.frames(main);
        assertShows(0);
        assertNotNull(main.myCalendar);
        Screens.click(main.findViewById(R.id.btn_today));
        Screens.frames(main);
        assertShows(0);
        assertNull(main.myCalendar);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_calendar)).getChildCount());
    }

    /**
     * Rest ends up holding Nap and Diary, as Nap is inserted before Diary after Rest was;
     * yesterday's Nap entry has an end and counts as done, today's has none and doesn't.
     */
    @Test
    public void categoryCountsOnAnotherPageUseThatPagesOwnEntries() throws Exception {
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Rest", "Diary");
        ItemInfo nap = add(ItemInfo.DT_MULTI_TIME_ZONE_HM, "Nap", "Diary");
        Entries.child(nap, day(-1), 3600, 7200, null);
        Entries.child(nap, day(0), 3600, null, null);
        throughSettings();
        assertEquals("0 / 2", count("Rest"));

        swipe((MyViewPager) main.findViewById(R.id.my_viewpager), true);
        assertShows(-1);
        assertEquals("1 / 2", count("Rest"));
    }

    /**
     * In category view Habits is dragged 1.2 rows up, above Body; expanding shows each group moved
     * whole, Graph Viewer staying first at pos 0 with Habits at 1 and Body, after Habits' five
     * items, at 7.
     */
    @Test
    public void draggingACategoryInCategoryViewMovesItWithItsItems() throws Exception {
        main = open();
        add(ItemInfo.DT_SEPARATOR, "Body", "Weight");
        add(ItemInfo.DT_SEPARATOR, "Habits", "Supplement");
        throughSettings();
        tap(row("Body"));
        View habits = row("Habits");
        Screens.fingerOnScreen(habits, habits.getWidth() / 3f, habits.getHeight() / 2f, 1000, 0,
                -1.2f * habits.getHeight());
        Screens.frames(main);
        assertEquals(Arrays.asList("Habits", "Body"), names(list()));

        tap(row("Body"));
        assertEquals(Arrays.asList("Graph Viewer", "Habits", "Supplement", "Sit up", "Sleep",
                "Shopping ($)", "Diary", "Body", "Weight (lbs)", "Bowel", "BP (mmHg)"), names(list()));
        assertEquals("1", sql("SELECT pos FROM items WHERE name = 'Habits'"));
        assertEquals("7", sql("SELECT pos FROM items WHERE name = 'Body'"));
    }

    // helpers

    private static MainActivity open() throws Exception {
        // Launches without the first-run path, unlike Screens.launch(true) used by the upgrade
        // tests.
        return (MainActivity) Screens.launch(false);
    }

    /** The list of the day on screen. */
    private ListView list() {
        return main.pagerAdapter.getCurrentView();
    }

    /** The row of the day on screen whose name starts with the given text. */
    private View row(String name) {
        // Only children the list has laid out are searched, and matching is by prefix, so "Weight"
        // finds "Weight (lbs)".
        ListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = lv.getChildAt(i).findViewById(R.id.tv_name);
            if (tv.getText().toString().startsWith(name)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(lv));
    }

    /**
     * Gives the shown labels, units included, of laid-out rows in screen order.
     */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private String val(String name) {
        return text(row(name), R.id.tv_val);
    }

    private String count(String name) {
        return text(row(name), R.id.tv_count);
    }

    /** A finger tap on the row. */
    private void tap(View row) {
        // Goes through the list's position so the tap reaches the list's item click handling, not
        // just the row view.
        ListView lv = list();
        Screens.tap(lv, lv.getPositionForView(row));
    }

    /** Taps the row and opens the number pad it starts. */
    private Activity open(View row) throws Exception {
        // Valid only for rows whose tap starts an activity; Screens.next then gives that screen.
        tap(row);
        return Screens.next(main);
    }

    /**
     * OK on the pad, then its result handed back to main so the list updates.
     */
    private void done(Activity pad) {
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
    }

    private void enter(View row, String keys) throws Exception {
        Activity pad = open(row);
        Screens.keys(pad, keys);
        done(pad);
    }

    /**
     * Seconds since midnight from the pickers: 7 h 30 min gives 7*3600 + 30*60 = 27000.
     */
    private static int pickedTime(Activity pad) {
        return ((NumberPicker) pad.findViewById(R.id.hour_picker)).getValue() * 3600
                + ((NumberPicker) pad.findViewById(R.id.minute_picker)).getValue() * 60;
    }

    private void plus() {
        Screens.touch(row("Sit up").findViewById(R.id.btn_plus));
    }

    /**
     * Stars are the children of dots_box, star n at index n - 1.
     */
    private View star(int n) {
        return ((ViewGroup) row("Bowel").findViewById(R.id.dots_box)).getChildAt(n - 1);
    }

    /**
     * A lit star is one with a colour filter set; all five are checked so stars above the count
     * must be unlit.
     */
    private void assertLitStars(int lit) {
        ViewGroup dots = row("Bowel").findViewById(R.id.dots_box);
        for (int i = 0; i < 5; i++) {
            assertEquals("star " + (i + 1), i < lit, ((ImageView) dots.getChildAt(i)).getColorFilter() != null);
        }
    }

    /**
     * Returns the intent so a test can start Detail with it.
     */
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
        // The cancelled result stands for leaving Detail with nothing changed; the tests look for
        // the review request right after this return.
        Screens.click(row("Weight").findViewById(R.id.btn_right));
        Intent detail = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, null);
        Screens.idle();
    }

    /** Opens the app again at an open count that is a multiple of 5, with no answer stored yet. */
    private Activity askForReview() throws Exception {
        // The empty loop body is intended: the condition's constructor does the counting. It stops
        // at a count of 4 modulo 5, so open() brings the count to a multiple of 5, for example 9
        // then 10.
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
        // Compares against the day offset from today through Calendar, so month and year
        // boundaries are handled.
        Calendar c = Calendar.getInstance();
        c.setTime(day(offset));
        assertEquals("" + c.get(Calendar.DAY_OF_MONTH), text(main, R.id.tv_day));
        assertEquals(Utility.getWeekdayName(main, c.get(Calendar.DAY_OF_WEEK), true), text(main, R.id.tv_dow));
        boolean today = offset == 0;
        int box = ((ColorDrawable) main.findViewById(R.id.layout_topbox).getBackground()).getColor();
        // Today's top box uses the bright base colour and its day number is white; other days get
        // the base colour and white at alpha 128.
        assertEquals(Screens.app().getDic().get(today ? "baseColorBright" : "baseColor"), box);
        assertEquals(today ? Color.WHITE : Color.argb(128, 255, 255, 255),
                ((TextView) main.findViewById(R.id.tv_day)).getCurrentTextColor());
        assertEquals(Utility.getDateStr(day(offset)),
                Utility.getDateStr(((MainActivity.ListAdapter) list().getAdapter()).pageDate));
    }

    /** Draws the view, as the screen does, so that it knows where it drew what. */
    private static View drawn(View v) {
        // A bitmap the size of the view receives the drawing; the view must already be laid out,
        // as a zero size would make createBitmap throw.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    private ViewGroup calendarPage() {
        return main.myCalendar.getCurrentCalendar();
    }

    /**
     * Taps a day of the week strip, which runs Sunday to Saturday, other than today; returns its
     * offset from today.
     */
    private int pickAnotherDayOfThisWeek() {
        // DAY_OF_WEEK minus one gives 0 for Sunday to 6 for Saturday; the Sunday cell is picked
        // unless today is Sunday, then Monday. On a Wednesday weekday is 3, cell 0, offset -3; on
        // a Sunday the offset is +1.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int cell = weekday == 0 ? 1 : 0;
        View week = drawn(calendarPage().getChildAt(0));
        Screens.fingerOnScreen(week, (cell + 0.5f) * week.getWidth() / 7, week.getHeight() / 2f, 0, 0, 0);
        Screens.frames(main);
        return cell - weekday;
    }

    /** Taps the day on the month page of the open calendar, where MonthBox draws it. */
    private void tapDayOfMonth(Date date) {
        // The box is a 7 by 7 grid inside a 3 dp margin, with rows shifted down a further 12 dp.
        View box = drawn(calendarPage().getChildAt(0));
        float m = Utility.dpToPx(main, 3);
        float bw = (box.getWidth() - m * 2) / 7f;
        float bh = (box.getHeight() - m * 2) / 7f;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int d = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The grid index is the 1st's weekday, zero based, plus the day minus one: a month
        // starting on Wednesday gives 3, so the 15th is 17, column 3 and row 2.
        int i = c.get(Calendar.DAY_OF_WEEK) - 1 + d - 1;
        Screens.fingerOnScreen(box, m + (i % 7 + 0.5f) * bw, m + Utility.dpToPx(main, 12) + (i / 7 + 0.5f) * bh,
                0, 0, 0);
        Screens.frames(main);
    }

    /**
     * Adds an item through the app's Model as Settings does for a new one, placed before the
     * item named, and refreshes the app's items.
     */
    private static ItemInfo add(int dataType, String name, String before) {
        // Separators get the separator icon, any other type the default icon; the new item's id
        // comes back from addNewItem.
        Model model = new Model(Screens.app());
        String icon = dataType == ItemInfo.DT_SEPARATOR ? "separator_triangle" : "icon_default";
        ItemInfo item = new ItemInfo(-1, dataType, name, null, icon, null, null, true, 0);
        item.id = model.addNewItem(item);
        List<ItemInfo> items = model.getItemList(true);
        // If the named item isn't in the list, indexOf gives -1 and List.add throws
        // IndexOutOfBoundsException.
        items.add(items.indexOf(item(before)), item);
        // Positions are renumbered from 0 over the whole list before saving, so the new item
        // pushes the rest down by one.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).pos = i;
        }
        model.resetPosAndInUse(items);
        Screens.app().resetItemDic();
        return item;
    }

    /** To Settings and back, which reloads the day list. */
    private void throughSettings() throws Exception {
        // Checks that Settings was asked for with its request code, then backs out of it; the
        // returned result is what reloads the list.
        Screens.click(labelled(main, R.string.main_settings));
        IntentForResult f = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), f.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACT_SETTING, f.requestCode);
        Activity settings = Screens.next(main);
        Screens.click(settings.findViewById(R.id.btn_back));
        Screens.result(main, settings);
        Screens.idle(1000);
    }

    /** Two memos on one day, as older versions could store them. */
    private static void twoMemos(int offset, String first, String second) {
        // Writes go through Model one after another, giving two Diary records on the same date,
        // the case the upgrade cleaning deals with.
        Model model = new Model(Screens.app());
        model.writeRecord(new RC_Data(item("Diary"), -1, day(offset), null, null, first, null));
        model.writeRecord(new RC_Data(item("Diary"), -1, day(offset), null, null, second, null));
    }

    /**
     * The date text the records table holds for the offset day.
     */
    private static String date(int offset) {
        return Utility.getDateStr(day(offset));
    }

    /** A column of the item's record on the day, offset from today. */
    private static String record(String column, String name, int offset) {
        // The column name goes into the statement text while name and date are bound; the result
        // is null when the day has no record.
        return sql("SELECT r." + column + " FROM records r JOIN items i ON i.id = r.itemId"
                + " WHERE i.name = ? AND r.date = ?", name, date(offset));
    }

    /**
     * The number of child records of the item, over all days, as text.
     */
    private static String children(String name) {
        return sql("SELECT COUNT(*) FROM child_records c JOIN items i ON i.id = c.itemId WHERE i.name = ?", name);
    }

    private static android.content.SharedPreferences prefs() {
        return Screens.app().getSharedPreferences("CalorieNote", Context.MODE_PRIVATE);
    }

    /**
     * commit writes at once, so a launch right after reads the new version.
     */
    private static void storeVersion(int version) {
        prefs().edit().putInt("appVersion", version).commit();
    }

    /**
     * The activity's content frame, whose child count tells whether an overlay is over the list.
     */
    private static ViewGroup content(Activity a) {
        return a.findViewById(android.R.id.content);
    }
}
