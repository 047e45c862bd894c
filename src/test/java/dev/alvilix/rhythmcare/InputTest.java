/*
 * Robolectric tests for the input screens. Each test opens one from main's day list, the detail
 * list or the detail graph, works its keys, pickers, stars or text, and confirms or cancels.
 * Screens.result then hands the screen's result back to the activity that opened it. The test
 * checks both the stored record or children, read through Entries, and the text of the list row.
 * launch runs before each test, so every test starts from a fresh main. The closing tests build
 * NumbersBundle and RC_Data directly to check the task and number type chosen for each data type,
 * and the time-span text. addItem makes an in-use item and replays main's settings result, so the
 * day list shows the item before a row is tapped.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.children;
import static dev.alvilix.rhythmcare.Entries.itemOf;
import static dev.alvilix.rhythmcare.Entries.stored;
import static dev.alvilix.rhythmcare.Screens.keys;
import static dev.alvilix.rhythmcare.Screens.openDetail;
import static dev.alvilix.rhythmcare.Screens.position;
import static dev.alvilix.rhythmcare.Screens.row;
import static dev.alvilix.rhythmcare.Screens.tap;
import static dev.alvilix.rhythmcare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The input screens: the keypad, two values, time pickers, multi-value children, stars
 * and the memo and comment editors, each opened from the launched app's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // A fresh main for each test, so one test's records never decide which row another taps.
        main = (MainActivity) Screens.launch(false);
    }

    // ---- the keypad (numbers_single) ----

    @Test
    public void keypadEntersANumberOnTheDayList() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        // An empty decimal value shows as 0.00.
        assertEquals("0.00", text(pad, R.id.tv_value));
        // A third decimal is refused: "65.255" shows "65.25".
        keys(pad, "65.255");
        assertEquals("65.25", text(pad, R.id.tv_value));
        // Each "<" deletes one character, 65.25 to 65.2 to 65., and "3" then gives 65.3. The first
        // ± makes it negative and the second restores it.
        keys(pad, "<<");
        assertEquals("65.", text(pad, R.id.tv_value));
        keys(pad, "3");
        Screens.click(pad.findViewById(R.id.btn_plus_minus));
        assertEquals("-65.3", text(pad, R.id.tv_value));
        Screens.click(pad.findViewById(R.id.btn_plus_minus));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        // 65.3 is stored, and the row shows it with two decimals.
        assertEquals(65.3, stored(itemOf(ItemInfo.DT_DCM_SINGLE), new Date()).value.doubleValue(), 0.001);
        assertEquals("65.30", dayVal(ItemInfo.DT_DCM_SINGLE));
    }

    @Test
    public void keypadCancelKeepsDeleteAndClearedOkRemove() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        keys(pad, "70");
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        assertEquals("70.00", text(pad, R.id.tv_value));
        // The five deletes clear the shown 70.00 before "1" is typed. Cancel returns
        // RESULT_CANCELED, so the stored 70 stays.
        keys(pad, "<<<<<1");
        Screens.click(pad.findViewById(R.id.btn_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        Screens.result(main, pad);
        assertEquals(70, stored(itemOf(ItemInfo.DT_DCM_SINGLE), new Date()).value.intValue());
        assertEquals("70.00", dayVal(ItemInfo.DT_DCM_SINGLE));

        pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        // A long press on the delete key clears the value to 0.00.
        Screens.longClick(pad.findViewById(R.id.num_del));
        assertEquals("0.00", text(pad, R.id.tv_value));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        // OK with a cleared value removes the day's record, and the row falls back to 0.00.
        assertNull(stored(itemOf(ItemInfo.DT_DCM_SINGLE), new Date()));
        assertEquals("0.00", dayVal(ItemInfo.DT_DCM_SINGLE));

        pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        keys(pad, "5");
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        // btn_del removes the record at once and closes the pad without OK.
        Screens.click(pad.findViewById(R.id.btn_del));
        Screens.result(main, pad);
        assertNull(stored(itemOf(ItemInfo.DT_DCM_SINGLE), new Date()));
        assertEquals("0.00", dayVal(ItemInfo.DT_DCM_SINGLE));
    }

    // ---- two values (numbers_dual) ----

    @Test
    public void dualValuesGoToTheChosenBox() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_INT_DUAL);
        // An integer type hides the dot key.
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.num_dot).getVisibility());
        keys(pad, "120");
        // rightbox sends keys to the second value and leftbox back to the first. "<5" there turns
        // 120 into 12 and then 125.
        Screens.click(pad.findViewById(R.id.rightbox));
        keys(pad, "80");
        Screens.click(pad.findViewById(R.id.leftbox));
        keys(pad, "<5");
        assertEquals("125", text(pad, R.id.tv_value));
        assertEquals("80", text(pad, R.id.tv_subvalue));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        RC_Data bp = stored(itemOf(ItemInfo.DT_INT_DUAL), new Date());
        assertEquals(125, bp.value.intValue());
        assertEquals(80, bp.subValue.intValue());
        // The row shows both values as "value / subValue".
        assertEquals("125 / 80", dayVal(ItemInfo.DT_INT_DUAL));
    }

    // ---- times (numbers_time, numbers_timezone) ----

    @Test
    public void timeOnThePickersWithNowAndClear() throws Exception {
        // A new item of the seconds time type. openFromDay then taps the first in-use item of that
        // type.
        ItemInfo wake = addItem(ItemInfo.DT_TIME_HMS);
        Activity pad = openFromDay(ItemInfo.DT_TIME_HMS);
        NumberPicker h = pad.findViewById(R.id.hour_picker);
        NumberPicker m = pad.findViewById(R.id.minute_picker);
        NumberPicker s = pad.findViewById(R.id.second_picker);
        assertEquals(View.VISIBLE, s.getVisibility());
        Screens.click(pad.findViewById(R.id.btn_now));
        // Now sets the three pickers to the current time, shown in seconds format.
        int now = h.getValue() * 3600 + m.getValue() * 60 + s.getValue();
        assertEquals(Utility.getTimeText(now, true), text(pad, R.id.tv_value));
        // Clearing puts the pickers back to zero.
        Screens.click(pad.findViewById(R.id.btn_del_time));
        assertEquals(0, h.getValue());
        // Each turn steps a wheel by one, and a turn up wraps: hour 0 to 6, minute 0 to 59, second
        // 0 to 2.
        spin(h, 6);
        spin(m, -1);
        spin(s, 2);
        assertEquals("06:59'02", text(pad, R.id.tv_value));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        // Stored as seconds after midnight: 21600 + 3540 + 2 = 25142.
        assertEquals(6 * 3600 + 59 * 60 + 2, stored(wake, new Date()).value.intValue());
        assertEquals("06:59'02", dayVal(ItemInfo.DT_TIME_HMS));
    }

    @Test
    public void timeWithoutSecondsOnAnotherDayFromTheDetailList() throws Exception {
        ItemInfo walk = addItem(ItemInfo.DT_TIME_HM);
        // With false the detail screen opens on its list of days, used below.
        DetailActivity detail = openDetail(main, itemOf(ItemInfo.DT_TIME_HM), false);
        // A day other than today, so the pad must carry that date.
        Date day = otherDay();
        Activity pad = openFromDetail(detail, day);
        // The pad's top box names the tapped day, not today.
        assertEquals(Utility.getYMDtext(main, day), text(pad, R.id.tv_topbox_date));
        assertEquals(View.GONE, pad.findViewById(R.id.second_picker).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.tv_apos).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.btn_now).getVisibility());
        // A turn up from 0 wraps the hour to 23, stored as 82800.
        spin((NumberPicker) pad.findViewById(R.id.hour_picker), -1);
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(detail, pad);

        assertEquals(23 * 3600, stored(walk, day).value.intValue());
        assertEquals("23:00", text(row(detail.pagerAdapter.getCurrentView(), day), R.id.tv_val));
    }

    @Test
    public void sleepStartAndEndAcrossMidnight() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_TIME_ZONE_HM);
        NumberPicker h = pad.findViewById(R.id.hour_picker);
        // The start hour wraps to 23. The right box then moves the same picker to the end, which
        // starts at 0, and seven turns make it 7.
        spin(h, -1);
        Screens.click(pad.findViewById(R.id.rightbox));
        assertEquals(0, h.getValue());
        spin(h, 7);
        assertEquals("23:00", text(pad, R.id.tv_value));
        assertEquals("07:00", text(pad, R.id.tv_subvalue));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        RC_Data sleep = stored(itemOf(ItemInfo.DT_TIME_ZONE_HM), new Date());
        assertEquals(23 * 3600, sleep.value.intValue());
        assertEquals(7 * 3600, sleep.subValue.intValue());
        // The row shows start and end as "start / end".
        assertEquals("23:00 / 07:00", dayVal(ItemInfo.DT_TIME_ZONE_HM));
    }

    // ---- multi-value items (numbers_multi, numbers_multi_time, numbers_multi_timezone) ----

    @Test
    public void multiValueAddsAChildWithLabelAndTimeStamp() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_INT_MULTI_VALUE);
        // A new child has nothing to delete, so delete is hidden.
        assertEquals(View.GONE, pad.findViewById(R.id.btn_del).getVisibility());
        keys(pad, "1200");
        ((EditText) pad.findViewById(R.id.et_label)).setText("milk");
        // The timestamp appends " #hh:mm'ss" to the label typed so far.
        Screens.click(pad.findViewById(R.id.btn_timestamp));
        String label = text(pad, R.id.et_label);
        assertTrue(label, label.matches("milk #\\d\\d:\\d\\d'\\d\\d"));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);

        // The value goes to a child entry of the day, and the row's text includes it.
        List<RC_Data> children = children(itemOf(ItemInfo.DT_INT_MULTI_VALUE), new Date());
        assertEquals(1, children.size());
        assertEquals(1200, children.get(0).value.intValue());
        assertEquals(label, children.get(0).textValue);
        assertTrue(dayVal(ItemInfo.DT_INT_MULTI_VALUE), dayVal(ItemInfo.DT_INT_MULTI_VALUE).contains("1200"));
    }

    @Test
    public void multiTimeAndMultiTimeZoneChildren() throws Exception {
        ItemInfo nap = addItem(ItemInfo.DT_TIME_MULTI_VALUE_HM);
        Activity pad = openFromDay(ItemInfo.DT_TIME_MULTI_VALUE_HM);
        assertEquals(View.GONE, pad.findViewById(R.id.btn_now).getVisibility());
        // Two turns up take the minute from 0 to 58, stored as 58 * 60 = 3480.
        spin((NumberPicker) pad.findViewById(R.id.minute_picker), -2);
        Screens.click(pad.findViewById(R.id.btn_timestamp));
        String label = text(pad, R.id.et_label);
        // With an empty label, the timestamp adds just "#hh:mm'ss".
        assertTrue(label, label.matches("#\\d\\d:\\d\\d'\\d\\d"));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        List<RC_Data> naps = children(nap, new Date());
        assertEquals(58 * 60, naps.get(0).value.intValue());
        assertEquals(label, naps.get(0).textValue);

        ItemInfo work = addItem(ItemInfo.DT_MULTI_TIME_ZONE_HM);
        pad = openFromDay(ItemInfo.DT_MULTI_TIME_ZONE_HM);
        // The multi time-zone pad has no timestamp button.
        assertEquals(View.GONE, pad.findViewById(R.id.btn_timestamp).getVisibility());
        spin((NumberPicker) pad.findViewById(R.id.hour_picker), 2);
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        pad = openFromDay(ItemInfo.DT_MULTI_TIME_ZONE_HM);
        // The first OK kept only the 02:00 start. The second opening shows it and sets the end
        // with the hour picker, so the two OKs make a single child.
        assertEquals("02:00", text(pad, R.id.tv_value));
        spin((NumberPicker) pad.findViewById(R.id.hour_picker), 3);
        assertEquals("03:00", text(pad, R.id.tv_subvalue));
        ((EditText) pad.findViewById(R.id.et_label)).setText("desk");
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        assertEquals(1, children(work, new Date()).size());
        RC_Data shift = children(work, new Date()).get(0);
        assertEquals(2 * 3600, shift.value.intValue());
        assertEquals(3 * 3600, shift.subValue.intValue());
        assertEquals("desk", shift.textValue);
        // The row shows the child's span, 02:00 to 03:00, as 01:00.
        assertTrue(dayVal(ItemInfo.DT_MULTI_TIME_ZONE_HM), dayVal(ItemInfo.DT_MULTI_TIME_ZONE_HM).contains("01:00"));
    }

    // ---- stars (numbers_stars) ----

    @Test
    public void starsFromTheGraphInfoBox() throws Exception {
        // With true the detail screen opens on its graph. A touch selects a day, and the input
        // button opens the stars pad for it.
        DetailActivity detail = openDetail(main, itemOf(ItemInfo.DT_FIVE_STARS), true);
        GraphView graph = detail.graphPagerAdapter.getCurrentView();
        Screens.touch(graph);
        Date day = graph.dfd.dataList.get(graph.getSelectedPos()).date;
        Screens.click(detail.graphInfoBox.findViewById(R.id.btn_input));
        Activity pad = Screens.next(detail);
        ViewGroup stars = pad.findViewById(R.id.dots_box);
        // The same star is tapped twice before OK. The stored value checked below is 3.
        Screens.click(stars.getChildAt(3));
        Screens.click(stars.getChildAt(3));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(detail, pad);

        assertEquals(3, stored(itemOf(ItemInfo.DT_FIVE_STARS), day).value.intValue());
        // The graph info box shows the new value at once.
        assertEquals("3", text(detail.graphInfoBox, R.id.tv_value));
    }

    // ---- memo and comment (text_editor, comment_editor) ----

    @Test
    public void memoTextOkCancelAndClear() throws Exception {
        Activity editor = openFromDay(ItemInfo.DT_TEXT);
        EditText et = editor.findViewById(R.id.et_text);
        et.setText("Rainy day");
        // The cursor goes to the end, so the timestamp follows the text.
        et.setSelection(et.length());
        Screens.click(editor.findViewById(R.id.btn_timestamp));
        String memo = et.getText().toString();
        assertTrue(memo, memo.matches("Rainy day #\\d\\d:\\d\\d'\\d\\d"));
        Screens.click(editor.findViewById(R.id.btn_ok));
        Screens.result(main, editor);
        assertEquals(memo, stored(itemOf(ItemInfo.DT_TEXT), new Date()).textValue);
        assertEquals(memo, dayVal(ItemInfo.DT_TEXT));

        editor = openFromDay(ItemInfo.DT_TEXT);
        // Delete clears the memo, but Cancel keeps the stored one. Delete then OK removes the
        // record.
        Screens.click(editor.findViewById(R.id.btn_delete));
        Screens.click(editor.findViewById(R.id.btn_cancel));
        Screens.result(main, editor);
        assertEquals(memo, stored(itemOf(ItemInfo.DT_TEXT), new Date()).textValue);

        editor = openFromDay(ItemInfo.DT_TEXT);
        Screens.click(editor.findViewById(R.id.btn_delete));
        Screens.click(editor.findViewById(R.id.btn_ok));
        Screens.result(main, editor);
        assertNull(stored(itemOf(ItemInfo.DT_TEXT), new Date()));
    }

    @Test
    public void commentFromTheDetailList() throws Exception {
        DetailActivity detail = openDetail(main, itemOf(ItemInfo.DT_DCM_SINGLE), false);
        Date day = otherDay();
        Screens.click(row(detail.pagerAdapter.getCurrentView(), day).findViewById(R.id.btn_comment));
        Activity editor = Screens.next(detail);
        EditText et = editor.findViewById(R.id.et_text);
        et.setText("after a run");
        Screens.click(editor.findViewById(R.id.btn_timestamp));
        String comment = et.getText().toString();
        assertTrue(comment, comment.matches("after a run #\\d\\d:\\d\\d'\\d\\d"));
        // Enter on the comment field confirms without the OK button, and idling lets the editor
        // finish.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screens.idle();
        Screens.result(detail, editor);

        assertEquals(comment, stored(itemOf(ItemInfo.DT_DCM_SINGLE), day).textValue);
        assertEquals(comment, text(row(detail.pagerAdapter.getCurrentView(), day), R.id.tv_comment));
    }

    // ---- the rules these rest on ----

    @Test
    public void numbersBundleChoosesTaskAndNumberType() {
        Date today = new Date();
        // Id -1 means no stored record, so the task is NEW and no value text is made.
        NumbersBundle nb = new NumbersBundle(main, new RC_Data(itemOf(ItemInfo.DT_DCM_SINGLE), -1, today, null, null, null, null));
        assertEquals(NumbersBundle.PICKER_TASK_NEW, nb.task);
        assertEquals(NumbersBundle.NUMBER_TYPE_DECIMAL, nb.numberType);
        assertNull(nb.valueText);

        RC_Data bp = new RC_Data(itemOf(ItemInfo.DT_INT_DUAL), 4, today, 120, null, null, null);
        nb = new NumbersBundle(main, bp);
        // A stored id makes the task EDIT. The value is given as text, and a null subValue gives
        // null text.
        assertEquals(NumbersBundle.PICKER_TASK_EDIT, nb.task);
        assertEquals(NumbersBundle.NUMBER_TYPE_INTEGER, nb.numberType);
        assertEquals("120", nb.valueText);
        assertNull(nb.subValueText);
        nb.data.value = 130;
        // The bundle holds its own data object: changing it leaves bp at 120.
        assertEquals(120, bp.value.intValue());

        RC_Data shop = new RC_Data(itemOf(ItemInfo.DT_INT_MULTI_VALUE), 7, today, 500, null, null, null);
        // A stored multi-value row still opens a NEW child. Only a row marked as child data is
        // edited.
        assertEquals(NumbersBundle.PICKER_TASK_NEW, new NumbersBundle(main, shop).task);
        shop.isChildData = true;
        nb = new NumbersBundle(main, shop);
        assertEquals(NumbersBundle.PICKER_TASK_EDIT, nb.task);
        assertTrue(nb.data.isChildData);

        // The number type follows the data type: time zones by their precision, stars, integers
        // and decimals.
        assertEquals(NumbersBundle.NUMBER_TYPE_TIME_HM, type(ItemInfo.DT_TIME_ZONE_HM));
        assertEquals(NumbersBundle.NUMBER_TYPE_TIME_HMS, type(ItemInfo.DT_MULTI_TIME_ZONE_HMS));
        assertEquals(NumbersBundle.NUMBER_TYPE_STARS, type(ItemInfo.DT_FIVE_STARS));
        assertEquals(NumbersBundle.NUMBER_TYPE_INTEGER, type(ItemInfo.DT_COUNTER));
        assertEquals(NumbersBundle.NUMBER_TYPE_DECIMAL, type(ItemInfo.DT_DCM_100));
    }

    @Test
    public void keypadKeepsTheMinAndTheMaxWithAnAutoDot() throws Exception {
        Activity pad = openFromDay(ItemInfo.DT_DCM_SINGLE);
        Screens.click(pad.findViewById(R.id.btn_plus_minus));
        // Seven digits after minus: the last is refused, leaving -100000.
        keys(pad, "1000001");
        assertEquals("-100000", text(pad, R.id.tv_value));
        Screens.click(pad.findViewById(R.id.btn_cancel));
        Screens.result(main, pad);

        ItemInfo fat = addItem(ItemInfo.DT_DCM_100);
        pad = openFromDay(ItemInfo.DT_DCM_100);
        // The 0 to 100 type hides ±. Past 99 a dot is put in by itself, so "995" shows 99.5.
        assertEquals(View.GONE, pad.findViewById(R.id.btn_plus_minus).getVisibility());
        keys(pad, "995");
        assertEquals("99.5", text(pad, R.id.tv_value));
        // Four deletes clear "99.5". Then 1, 0, 0 make 100, and a further 5 is refused.
        keys(pad, "<<<<1005");
        assertEquals("100", text(pad, R.id.tv_value));
        keys(pad, ".5");
        // After 100 the dot is accepted, but no digit may follow it, so 100 is stored.
        assertEquals("100.", text(pad, R.id.tv_value));
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(main, pad);
        assertEquals(100, stored(fat, new Date()).value.doubleValue(), 0);
    }

    @Test
    public void timeSpanRunsAcrossMidnight() {
        // A start later than the end runs past midnight: 23 to 7 is 8 hours and 23 to 0 is 1.
        // Equal times give 24:00, not 00:00.
        assertEquals("08:00", span(23, 7));
        assertEquals("16:00", span(7, 23));
        assertEquals("01:00", span(23, 0));
        assertEquals("24:00", span(0, 0));
    }

    private int type(int dataType) {
        // An item that is never stored, only used to read the chosen number type.
        ItemInfo item = new ItemInfo(99, dataType, "x", null, "icon_moon", null, null, true, 0);
        return new NumbersBundle(main, new RC_Data(item, -1, new Date(), null, null, null, null)).numberType;
    }

    private String span(int startHour, int endHour) {
        // Hours are turned into seconds, the unit values are kept in.
        return new RC_Data(itemOf(ItemInfo.DT_TIME_ZONE_HM), 1, new Date(), startHour * 3600, endHour * 3600, null, null)
                .getTimeDiffText();
    }

    // ---- helpers ----

    private String dayVal(int dataType) {
        // The tv_val text of the item's row on main's current day list.
        return text(row(main, itemOf(dataType)), R.id.tv_val);
    }

    /** Taps the item's row on today's list and returns the screen it opens. */
    private Activity openFromDay(int dataType) throws Exception {
        tap(main.pagerAdapter.getCurrentView(), position(main, itemOf(dataType)));
        return Screens.next(main);
    }

    private static Activity openFromDetail(DetailActivity detail, Date day) throws Exception {
        ListView lv = detail.pagerAdapter.getCurrentView();
        // The detail list's row for the given day.
        tap(lv, position(lv, day));
        return Screens.next(detail);
    }

    /** Another day of this month: the 1st, or the 2nd when today is the 1st. */
    private static Date otherDay() {
        Calendar cal = Calendar.getInstance();
        // The 1st, or the 2nd when today is the 1st, so the day is never today.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) == 1 ? 2 : 1);
        return cal.getTime();
    }

    /** Taps the number below (turns > 0) or above the middle of a picker's wheel, once a turn. */
    private static void spin(NumberPicker picker, int turns) {
        for (int i = 0; i < Math.abs(turns); i++) {
            // The tap lands at 5/6 of the height for a turn down or 1/6 for a turn up. One tap per
            // turn steps the value by one.
            Screens.finger(picker, picker.getWidth() / 2f, picker.getHeight() * (turns > 0 ? 5 : 1) / 6f, 50, 0, 0);
            // The wheel turns as frames are drawn.
            for (int f = 0; f < 3; f++) {
                // Three rounds of idling and scroll updates let the wheel settle before the next
                // tap.
                Screens.idle(400);
                picker.computeScroll();
            }
        }
    }

    /** Makes an item as Settings does, at the top of the list and in use, and goes back to the day list. */
    private ItemInfo addItem(int dataType) {
        // Named "New " plus the data type, with no unit.
        ItemInfo item = Entries.newItem(dataType, "New " + dataType, null);
        // Replays what the settings screen returns, so main reloads its items and lists with the
        // new one.
        main.onActivityResult(MainActivity.ACT_SETTING, Activity.RESULT_OK, new Intent());
        Screens.idle();
        return item;
    }
}
