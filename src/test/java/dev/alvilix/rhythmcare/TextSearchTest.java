/*
 * Drives the text search screen opened from an item's detail screen. Each test stores entries with
 * the Entries helpers, opens the detail screen and the search through openSearch, and types a word
 * with find. It then checks the result rows, the stored entries through stored or the Model, and
 * the screens started from the rows. Changes made in the search are checked both in storage and in
 * the list rows, and the last test follows them back to the detail screen through the result
 * intent's editList. The detail field is set by openSearch and read by close and by that last
 * test.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.child;
import static dev.alvilix.rhythmcare.Entries.day;
import static dev.alvilix.rhythmcare.Entries.itemOf;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Entries.stored;
import static dev.alvilix.rhythmcare.Screens.keys;
import static dev.alvilix.rhythmcare.Screens.labelled;
import static dev.alvilix.rhythmcare.Screens.openDetail;
import static dev.alvilix.rhythmcare.Screens.row;
import static dev.alvilix.rhythmcare.Screens.tap;
import static dev.alvilix.rhythmcare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The text search, opened by the detail screen's search button: finding entries by a
 * word, editing them from the results, and handing the changes back to the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {
    private MainActivity main;
    private Model model;
    private DetailActivity detail;

    @Before
    public void launch() throws Exception {
        main = (MainActivity) Screens.launch(false);
        // A separate Model on the main screen reads child entries straight from storage.
        model = new Model(main);
    }

    @Test
    public void enterListsTheEntriesHoldingTheWord() throws Exception {
        ItemInfo weight = itemOf(ItemInfo.DT_DCM_SINGLE);
        record(weight, day(-3), 61.5, null, "ran 5km");
        record(weight, day(-1), null, null, "rest");
        record(weight, day(0), 60.2, null, "ran 3km");
        TextSearchActivity search = openSearch(ItemInfo.DT_DCM_SINGLE);

        find(search, "ran");
        // Only the two comments containing "ran" match, and "rest" does not. Today's entry, the
        // newest, comes first.
        assertEquals("検索結果 : 2件", text(search, R.id.tv_result));
        assertEquals(2, search.lv.getCount());
        View first = row(search.lv, 0);
        assertEquals(dayText(day(0)), text(first, R.id.tv_day));
        assertEquals("60.20", text(first, R.id.tv_val));
        assertEquals("ran 3km", text(first, R.id.tv_comment));
        assertEquals("61.50", text(row(search.lv, 1), R.id.tv_val));

        // Reversing the order puts the oldest match, from three days ago, first.
        Screens.click(search.findViewById(R.id.btn_reverse));
        assertEquals("ran 5km", text(row(search.lv, 0), R.id.tv_comment));

        // Show all lists all three entries regardless of the word, with yesterday's "rest" entry
        // between the other two.
        Screens.click(search.findViewById(R.id.btn_showall));
        assertEquals("検索結果 : 3件", text(search, R.id.tv_result));
        assertEquals("rest", text(row(search.lv, 1), R.id.tv_comment));

        // Clear empties both the result list and the search field.
        Screens.click(labelled(search, R.string.clear));
        assertEquals(0, search.lv.getCount());
        assertEquals("", text(search, R.id.et_search));
    }

    @Test
    public void foundEntryIsEditedOnTheKeypadAndItsComment() throws Exception {
        ItemInfo weight = itemOf(ItemInfo.DT_DCM_SINGLE);
        record(weight, day(-2), 61.5, null, "ran 5km");
        TextSearchActivity search = openSearch(ItemInfo.DT_DCM_SINGLE);
        find(search, "ran");

        tap(search.lv, 0);
        Activity pad = Screens.next(search);
        assertEquals("61.50", text(pad, R.id.tv_value));
        // Five "<" keys, one for each character of "61.50", come before typing 62, which is then
        // stored as 62.
        keys(pad, "<<<<<62");
        Screens.click(pad.findViewById(R.id.btn_ok));
        // Hands the keypad's result back to the search screen, after which both the stored entry
        // and the row show the new value.
        Screens.result(search, pad);
        assertEquals(62, stored(weight, day(-2)).value.intValue());
        assertEquals("62.00", text(row(search.lv, 0), R.id.tv_val));

        // The comment button on a row opens the text editor, and writing there changes only the
        // comment.
        Screens.click(row(search.lv, 0).findViewById(R.id.btn_comment));
        Activity editor = Screens.next(search);
        Screens.write(search, editor, "ran 6km");
        assertEquals("ran 6km", stored(weight, day(-2)).textValue);
        assertEquals("ran 6km", text(row(search.lv, 0), R.id.tv_comment));
    }

    @Test
    public void checkBoxAndStarsChangeInPlace() throws Exception {
        ItemInfo pill = itemOf(ItemInfo.DT_CHECK_BOX);
        record(pill, day(-1), null, null, "vitamin C");
        TextSearchActivity search = openSearch(ItemInfo.DT_CHECK_BOX);
        find(search, "vitamin");
        Screens.click(row(search.lv, 0).findViewById(R.id.checkbox));
        // The entry was stored with no value, so the first checkbox click stores 0 and the second
        // stores 1; tapping the row itself clears the value back to null.
        assertEquals(0, stored(pill, day(-1)).value.intValue());
        Screens.click(row(search.lv, 0).findViewById(R.id.checkbox));
        assertEquals(1, stored(pill, day(-1)).value.intValue());
        tap(search.lv, 0);
        assertNull(stored(pill, day(-1)).value);
        close(search);

        ItemInfo bowel = itemOf(ItemInfo.DT_FIVE_STARS);
        record(bowel, day(-1), 2, null, "after coffee");
        search = openSearch(ItemInfo.DT_FIVE_STARS);
        find(search, "coffee");
        ViewGroup stars = row(search.lv, 0).findViewById(R.id.dots_box);
        // Child 3 of the dots box raises the value from two stars to four; clicking the same star
        // again lowers it to 3.
        Screens.click(stars.getChildAt(3));
        assertEquals(4, stored(bowel, day(-1)).value.intValue());
        // The row is looked up again instead of reusing the earlier view.
        stars = row(search.lv, 0).findViewById(R.id.dots_box);
        Screens.click(stars.getChildAt(3));
        assertEquals(3, stored(bowel, day(-1)).value.intValue());
    }

    @Test
    public void memoOpensTheTextEditor() throws Exception {
        ItemInfo diary = itemOf(ItemInfo.DT_TEXT);
        record(diary, day(-2), null, null, "picnic in the park");
        TextSearchActivity search = openSearch(ItemInfo.DT_TEXT);
        find(search, "park");
        tap(search.lv, 0);
        Activity editor = Screens.next(search);
        // For a text item, tapping the row opens the editor on the stored text, and the new text
        // replaces both the stored text and the row's value column.
        assertEquals("picnic in the park", text(editor, R.id.et_text));
        Screens.write(search, editor, "picnic by the lake");
        assertEquals("picnic by the lake", stored(diary, day(-2)).textValue);
        assertEquals("picnic by the lake", text(row(search.lv, 0), R.id.tv_val));
    }

    @Test
    public void childEntryIsEditedAndDeleted() throws Exception {
        ItemInfo shop = itemOf(ItemInfo.DT_INT_MULTI_VALUE);
        child(shop, day(-2), 300, null, "park fee");
        TextSearchActivity search = openSearch(ItemInfo.DT_INT_MULTI_VALUE);
        find(search, "park");

        tap(search.lv, 0);
        Activity pad = Screens.next(search);
        // Three "<" keys, one for each character of "300", come before typing 450.
        keys(pad, "<<<450");
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(search, pad);
        List<RC_Data> children = model.getChildDataDic(shop).get(Utility.getDateStr(day(-2)));
        // With only one child, the parent's stored value equals the child's, so both read 450
        // after the edit.
        assertEquals(450, children.get(0).value.intValue());
        assertEquals(450, stored(shop, day(-2)).value.intValue());
        assertEquals("450", text(row(search.lv, 0), R.id.tv_val));

        tap(search.lv, 0);
        pad = Screens.next(search);
        Screens.click(pad.findViewById(R.id.btn_del));
        Screens.result(search, pad);
        Screens.idle(500);
        // Deleting the only child removes that day's list from the child map and removes the row
        // from the results.
        assertNull(model.getChildDataDic(shop).get(Utility.getDateStr(day(-2))));
        assertEquals(0, search.lv.getCount());
    }

    @Test
    public void closeHandsTheChangedEntriesToTheDetailScreen() throws Exception {
        ItemInfo weight = itemOf(ItemInfo.DT_DCM_SINGLE);
        record(weight, day(0), 60, null, "ran");
        TextSearchActivity search = openSearch(ItemInfo.DT_DCM_SINGLE);
        find(search, "ran");
        tap(search.lv, 0);
        Activity pad = Screens.next(search);
        keys(pad, "<<<<<59");
        Screens.click(pad.findViewById(R.id.btn_ok));
        Screens.result(search, pad);

        Screens.click(labelled(search, R.string.close));
        Screens.idle(500);
        assertTrue(search.isFinishing());
        // Closing returns the edited entries in editList, and handing that result to the detail
        // screen redraws today's row with 59.00.
        ArrayList<?> edits = (ArrayList<?>) shadowOf(search).getResultIntent().getSerializableExtra("editList");
        assertEquals(59, ((RC_Data) edits.get(0)).value.intValue());
        Screens.result(detail, search);
        assertEquals("59.00", text(row(detail.pagerAdapter.getCurrentView(), day(0)), R.id.tv_val));

        Screens.click(detail.findViewById(R.id.btn_loupe));
        search = (TextSearchActivity) Screens.next(detail);
        // The back key on a screen above another ends in finishAfterTransition (Robolectric's
        // onBackPressed finishes without the screen's own finish).
        search.finishAfterTransition();
        Screens.idle(500);
        assertTrue(search.isFinishing());
        // A search closed with no edits still returns RESULT_OK, with an empty editList.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(((ArrayList<?>) shadowOf(search).getResultIntent().getSerializableExtra("editList")).isEmpty());
    }

    // ---- helpers ----

    /** Opens the item's detail list from today's row, and the search from there. */
    private TextSearchActivity openSearch(int dataType) throws Exception {
        // Kept in the detail field so that close and the result checks can pass results back to
        // it.
        detail = openDetail(main, itemOf(dataType), false);
        Screens.click(detail.findViewById(R.id.btn_loupe));
        return (TextSearchActivity) Screens.next(detail);
    }

    /** Types the word and presses Enter. */
    private static void find(TextSearchActivity search, String word) {
        EditText et = search.findViewById(R.id.et_search);
        et.setText(word);
        // A full press is sent, key down then key up, and the screen is then idled so the result
        // list fills.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.idle();
    }

    private void close(TextSearchActivity search) {
        Screens.click(labelled(search, R.string.close));
        Screens.idle(500);
        Screens.result(detail, search);
    }

    private String dayText(Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        // Calendar months start at 0, hence the + 1; the format matches the day label on each
        // result row.
        return String.format(Locale.getDefault(), "%d年%d月%d日 (%s)", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), Utility.getWeekdayName(main, cal.get(Calendar.DAY_OF_WEEK), false));
    }
}
