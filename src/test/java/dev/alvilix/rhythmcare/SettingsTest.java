/*
 * Drives the settings screens under Robolectric with native graphics. Each test launches the main
 * screen through Screens and opens SettingActivity from its settings row. It then taps views and
 * hands each started activity's result back to its caller with Screens.result, before checking
 * widgets, toasts, started intents and rows read straight from the app database through DBHelper.
 * Screens opened in a chain must be settled in that order, because a caller sees a child's changes
 * only after the result is delivered. Import tests first write a SQLite file in the iOS layout,
 * and backup tests grant storage permissions on the shadow application.
 */
package dev.alvilix.rhythmcare;

import static dev.alvilix.rhythmcare.Entries.item;
import static dev.alvilix.rhythmcare.Entries.record;
import static dev.alvilix.rhythmcare.Screens.image;
import static dev.alvilix.rhythmcare.Screens.labelled;
import static dev.alvilix.rhythmcare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Settings from the day list's settings button: the item grid and CustomActivity with its pickers,
 * the theme colour, backup and restore, CSV export and the import of the iOS version's database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    // ---- items tab

    @Test
    public void theTwoTabsShowTheItemGridAndTheOtherSettings() throws Exception {
        // The items tab is shown first: its grid has three child rows, Graph Viewer leads the
        // first and BT sits at index 3 of the third, and no colour button exists yet.
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        ViewGroup grid = s.findViewById(R.id.layout_items);
        assertEquals(3, grid.getChildCount());
        assertEquals("Graph Viewer", name((DataBox) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)));
        assertEquals("BT", name((DataBox) ((ViewGroup) grid.getChildAt(2)).getChildAt(3)));
        assertNull(s.findViewById(R.id.btn_color_0));

        // Switching tabs swaps the content rather than hiding it, so the grid view is gone and the
        // colour buttons appear; the chosen tab label takes the theme's base colour.
        tap(s, R.id.btn_others);
        assertNull(s.findViewById(R.id.layout_items));
        assertNotNull(s.findViewById(R.id.btn_color_0));
        assertEquals(baseColor(), ((TextView) s.findViewById(R.id.btn_others)).getCurrentTextColor());

        // Going back to the items tab rebuilds the grid with the same three rows.
        tap(s, R.id.btn_items);
        assertEquals(3, ((ViewGroup) s.findViewById(R.id.layout_items)).getChildCount());
    }

    @Test
    public void aTapTurnsItemsOnAndOffAndBackStoresOrderAndStateForTheDayList() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        SettingActivity s = openSettings(main);
        DataBox weight = box(s, "Weight");
        DataBox steps = box(s, "Steps");
        // One tap each leaves Weight's label in the off colour and Steps' label in the base
        // colour.
        Screens.click(weight);
        Screens.click(steps);
        assertEquals(Screens.app().getDic().get("offIconColor"), weight.nameLbl.getCurrentTextColor());
        assertEquals(baseColor(), steps.nameLbl.getCurrentTextColor());

        // The choice is stored once back is pressed: inUse becomes 0 for Weight and 1 for Steps,
        // and the day list shows the nine in-use items. Weight's pos of 9 puts it right after
        // those nine, which hold pos 0 to 8, at the head of the unused ones.
        back(main, s);
        assertEquals("0", stored("Weight")[4]);
        assertEquals("1", stored("Steps")[4]);
        // in-use items first, each group in its old order
        assertEquals(Arrays.asList("Graph Viewer", "Bowel", "BP", "Supplement", "Sit up", "Sleep", "Shopping",
                "Diary", "Steps"), dayList(main));
        assertEquals("9", stored("Weight")[5]);
    }

    @Test
    public void theHelpButtonOpensTheItemsHelp() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        tap(s, R.id.btn_help);
        // peekNextStartedActivity leaves the intent pending, so its msgType extra of 11 can be
        // read before Screens.next starts the MessageBoxActivity from it.
        assertEquals(11, shadowOf(s).peekNextStartedActivity().getIntExtra("msgType", 0));
        assertTrue(Screens.next(s) instanceof MessageBoxActivity);
    }

    @Test
    public void aLongPressEditsTheItem() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        SettingActivity s = openSettings(main);
        // A long press opens CustomActivity in edit mode, filled from the item and with the delete
        // button shown.
        Screens.longClick(box(s, "BP"));
        CustomActivity c = (CustomActivity) Screens.next(s);
        assertEquals(s.getString(R.string.edit_data_box), text(c, R.id.tv_title));
        assertEquals("BP", text(c, R.id.et_name));
        assertEquals("mmHg", text(c, R.id.et_unit));
        assertEquals(View.VISIBLE, c.findViewById(R.id.del_btn).getVisibility());

        // Renaming changes the same items row rather than adding one: once the result reaches
        // SettingActivity the box shows Pressure, the unit is kPa and no row named BP is left.
        type(c, R.id.et_name, "Pressure");
        type(c, R.id.et_unit, "kPa");
        tap(c, R.id.btn_done);
        Screens.result(s, c);
        assertEquals("Pressure", name(box(s, "Pressure")));
        assertEquals("kPa", stored("Pressure")[1]);
        assertNull(stored("BP"));

        // The day list picks up the new name once SettingActivity closes.
        back(main, s);
        assertTrue(shows(main, "Pressure"));
    }

    // ---- CustomActivity

    @Test
    public void thePlusButtonMakesANewItemWithIconAndActiveDaysShownOnThoseDaysOnly() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        SettingActivity s = openSettings(main);
        CustomActivity c = newItem(s);
        // A new item starts with the new-item title and no delete button.
        assertEquals(s.getString(R.string.new_data_box), text(c, R.id.tv_title));
        assertEquals(View.GONE, c.findViewById(R.id.del_btn).getVisibility());
        type(c, R.id.et_name, "Water");
        type(c, R.id.et_unit, "ml");

        tap(c, R.id.iconbox);
        IconSelectorActivity icons = (IconSelectorActivity) Screens.next(c);
        // The icon's button is found by the icon name's index in getIconNames. The test idles 300
        // ms before checking that the picker is finishing, then hands its result back.
        Screens.click(icons.btnList.get(Arrays.asList(IconSelectorActivity.getIconNames()).indexOf("icon_water")));
        Screens.idle(300);
        assertTrue(icons.isFinishing());
        Screens.result(c, icons);
        assertEquals(R.drawable.icon_water, image(c.findViewById(R.id.icon)));

        // tomorrow's weekday only
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so row i of the picker is weekday i + 1.
        // Tapping every row but tomorrow's leaves only that day on, and the label then shows its
        // weekday name.
        tomorrow.add(Calendar.DATE, 1);
        int dow = tomorrow.get(Calendar.DAY_OF_WEEK);
        tap(c, R.id.activeday_box);
        ActiveDayActivity days = (ActiveDayActivity) Screens.next(c);
        ViewGroup rows = days.findViewById(R.id.layout_days);
        for (int i = 0; i < 7; i++) {
            if (i + 1 != dow) {
                Screens.click(rows.getChildAt(i));
            }
        }
        tap(days, R.id.btn_done);
        Screens.result(c, days);
        assertEquals(Utility.getWeekdayName(c, dow, false), text(c, R.id.tv_activeday));

        tap(c, R.id.btn_done);
        Screens.result(s, c);
        // A new item is placed first in SettingActivity's boxes. Back stores dataType 1, the unit,
        // the icon name, the single weekday digit as activeDay, and inUse 1.
        assertEquals("Water", name(s.boxes.get(0)));
        back(main, s);
        assertEquals(Arrays.asList("1", "ml", "icon_water", "" + dow, "1"),
                Arrays.asList(stored("Water")).subList(0, 5));
        // Today's page lacks Water; moving the pager one step forward shows it, as that page's day
        // falls on the chosen weekday.
        assertFalse(shows(main, "Water"));
        main.viewPager.setCurrentItem(main.viewPager.getCurrentItem() + 1);
        Screens.idle();
        assertTrue(shows(main, "Water"));
    }

    @Test
    public void theNameMustBeGivenNotGraphViewerAndNotInUseByAnotherItem() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        CustomActivity c = newItem(s);
        EditText name = c.findViewById(R.id.et_name);
        // Each refused name shows its own toast and leaves the screen open: an empty name, the
        // reserved Graph Viewer name, and a name another item already has.
        String[][] refused = {{"", c.getString(R.string.toast_title)},
                {"Graph Viewer", c.getString(R.string.toast_title_cannot_use)},
                {"Weight", c.getString(R.string.toast_title_existing)}};
        for (String[] r : refused) {
            name.setText(r[0]);
            tap(c, R.id.btn_done);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertFalse(c.isFinishing());
        }
        // Cancel ends with RESULT_CANCELED, and that result must still reach SettingActivity
        // before the next long press.
        tap(c, R.id.btn_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        Screens.result(s, c);

        // an edited item keeps its own name
        Screens.longClick(box(s, "Weight"));
        CustomActivity edit = (CustomActivity) Screens.next(s);
        // Saving Weight under its unchanged name succeeds, so the check against existing names
        // leaves out the item being edited.
        tap(edit, R.id.btn_done);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void aTimeItemTakesHMOrHMSInsteadOfAUnit() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        CustomActivity c = newItem(s);
        // Choosing the hours-and-minutes type hides the unit field and shows the time unit buttons
        // in its place, with the type row naming the chosen type.
        pickType(c, ItemInfo.DT_TIME_HM);
        assertEquals(View.GONE, c.findViewById(R.id.unitbox).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.time_unit_box).getVisibility());
        assertEquals(ItemInfo.getDTInfo(c, ItemInfo.DT_TIME_HM).getString("name"), text(c, R.id.tv_typename));
        // Tapping the HMS button marks it in the base colour. The item is then stored with
        // dataType 10, one of the types whose default item needs seconds in the pair test, and the
        // unit_hms string as its unit.
        tap(c, R.id.btn_hms);
        assertEquals(baseColor(), ((TextView) c.findViewById(R.id.btn_hms)).getCurrentTextColor());
        type(c, R.id.et_name, "Nap");
        tap(c, R.id.btn_done);
        Screens.result(s, c);
        assertEquals(Arrays.asList("10", c.getString(R.string.unit_hms)), Arrays.asList(stored("Nap")).subList(0, 2));
    }

    @Test
    public void aNewDecimal100ItemGetsItsDefaultUnit() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        CustomActivity c = newItem(s);
        // Picking the type fills the unit field with its default ％ before any name is typed; the
        // item is stored with dataType 4 and that unit.
        pickType(c, ItemInfo.DT_DCM_100);
        assertEquals("％", text(c, R.id.et_unit));
        type(c, R.id.et_name, "Body fat");
        tap(c, R.id.btn_done);
        Screens.result(s, c);
        assertEquals(Arrays.asList("4", "％"), Arrays.asList(stored("Body fat")).subList(0, 2));
    }

    @Test
    public void changingTheTypeOfAnItemWithEntriesAsksFirstAndDropsTheEntries() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        // record returns the saved entry, whose item id is kept to count that item's rows in
        // records afterwards.
        long weight = record(item("Weight"), new Date(), 150.5, null, null).item.id;
        SettingActivity s = openSettings(main);
        Screens.longClick(box(s, "Weight"));
        CustomActivity c = (CustomActivity) Screens.next(s);
        // Because Weight has an entry, tapping the type row first opens a confirmation dialog.
        // After OK's result returns, the type picker is already pending, which is why pickType
        // taps the row only when nothing is pending.
        tap(c, R.id.datatype_box);
        MyDialogActivity ask = (MyDialogActivity) Screens.next(c);
        assertEquals(c.getString(R.string.change_dt_title), text(ask, R.id.tv_title));
        tap(ask, R.id.btn_ok);
        Screens.result(c, ask);
        pickType(c, ItemInfo.DT_INT_SINGLE);
        tap(c, R.id.btn_done);
        Screens.result(s, c);
        // The new type is stored and every records row for the item is gone.
        assertEquals("1", stored("Weight")[0]);
        assertEquals(0, count("SELECT COUNT(*) FROM records WHERE itemId = " + weight));
    }

    @Test
    public void cancelLeavesTheItemAndDeleteAsksThenRemovesItWithItsEntries() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        long weight = record(item("Weight"), new Date(), 150.5, null, null).item.id;
        SettingActivity s = openSettings(main);
        Screens.longClick(box(s, "Weight"));
        CustomActivity c = (CustomActivity) Screens.next(s);
        // Cancel discards the typed name, so the row still carries the name Weight.
        type(c, R.id.et_name, "Changed");
        tap(c, R.id.btn_cancel);
        Screens.result(s, c);
        assertTrue(stored("Changed") == null && stored("Weight") != null);

        Screens.longClick(box(s, "Weight"));
        c = (CustomActivity) Screens.next(s);
        // Delete shows an in-screen alert instead of a new activity, and child 1 of the alert box
        // is the confirming button. After it, the row and its entries are gone and eleven boxes
        // remain.
        tap(c, R.id.del_btn);
        assertEquals(c.getString(R.string.remove_comment), text(c, R.id.remove_msg));
        Screens.click(((ViewGroup) c.findViewById(R.id.alert_box)).getChildAt(1));
        Screens.result(s, c);
        assertNull(stored("Weight"));
        assertEquals(0, count("SELECT COUNT(*) FROM records WHERE itemId = " + weight));
        assertEquals(11, s.boxes.size());
        // The day list drops the item after back.
        back(main, s);
        assertFalse(shows(main, "Weight"));
    }

    // ---- others tab

    @Test
    public void aThemeColourIsStoredAndAppliedHereAndOnLaterScreens() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        tap(s, R.id.btn_others);
        // Colour button 1 stores themeColor 1 in the RhythmCare preferences and sets the app's
        // base colour to the pink resource. The tab label, the status bar and the button images
        // follow at once: done on the chosen swatch, dot_gray on the others.
        tap(s, R.id.btn_color_1);
        int pink = ContextCompat.getColor(s, R.color.pink);
        assertEquals(1, s.getSharedPreferences("RhythmCare", Context.MODE_PRIVATE).getInt("themeColor", 0));
        assertEquals(pink, baseColor());
        assertEquals(pink, ((TextView) s.findViewById(R.id.btn_others)).getCurrentTextColor());
        // The expected status bar colour comes from the same two Utility calls applied to the
        // app's colour dictionary.
        int bar = Utility.getStatusBarColor(Utility.getTopBoxColor(Screens.app().getDic(), true));
        assertEquals(bar, s.getWindow().getStatusBarColor());
        assertEquals(R.drawable.done, image(s.findViewById(R.id.btn_color_1)));
        assertEquals(R.drawable.dot_gray, image(s.findViewById(R.id.btn_color_0)));

        // Screens built later, here the items tab and a new CustomActivity, show the stored colour
        // too.
        tap(s, R.id.btn_items);
        assertEquals(pink, ((TextView) s.findViewById(R.id.btn_items)).getCurrentTextColor());
        CustomActivity c = newItem(s);
        assertEquals(pink, ((TextView) c.findViewById(R.id.btn_done)).getCurrentTextColor());
        assertEquals(bar, c.getWindow().getStatusBarColor());
    }

    @Test
    public void backupCopiesTheDatabaseOutAndRestoreBringsItBack() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        SettingActivity s = openSettings(main);
        // Kept is added before the backup so the restore can be seen to bring it back.
        CustomActivity c = newItem(s);
        type(c, R.id.et_name, "Kept");
        tap(c, R.id.btn_done);
        Screens.result(s, c);
        tap(s, R.id.btn_others);

        // The first backup asks for the storage permission and goes on once it is granted.
        confirm(s, R.string.backup_title);
        // No permission is granted yet, so the backup starts the permission request and stops.
        // After granting, the result is delivered by hand with the request code the shadow
        // recorded.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(s).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.onRequestPermissionsResult(shadowOf(s).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The backup ends through a dialog posted to the main thread, so it is awaited. Its
        // message reports success, and the copy at RhythmCare/rhythmcare.db under external storage
        // is not empty.
        assertEquals(s.getString(R.string.backup_success), awaitDialog(s).getStringExtra("message"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "RhythmCare/rhythmcare.db").length() > 0);

        // later changes: Kept and Weight go, Later comes
        Model model = new Model(Screens.app());
        // Model changes the table directly while the screen stays open, and the app's item
        // dictionary is reset after those changes.
        model.deleteItem(box(s, "Kept").item);
        model.deleteItem(box(s, "Weight").item);
        model.addNewItem(new ItemInfo(-1, 1, "Later", null, "icon_default", null, null, true, 0));
        Screens.app().resetItemDic();

        // The restore brings back the backed-up rows: Kept returns and Later is gone. The rebuilt
        // items tab has thirteen boxes, the twelve starting ones plus Kept, since deleting one of
        // them elsewhere leaves eleven.
        confirm(s, R.string.restore_title);
        assertEquals(s.getString(R.string.restore_success), awaitDialog(s).getStringExtra("message"));
        assertNotNull(stored("Kept"));
        assertNull(stored("Later"));
        tap(s, R.id.btn_items);
        assertEquals(13, s.boxes.size());
        assertEquals("Kept", name(box(s, "Kept")));
        assertNotNull(box(s, "Weight"));
        back(main, s);
        assertTrue(shows(main, "Kept") && shows(main, "Weight"));
        assertFalse(shows(main, "Later"));
    }

    @Test
    public void anImportOrRestoreThatFailsKeepsTheData() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        // An entry for Weight exists first, so that both failures can be shown to leave it in
        // place.
        record(item("Weight"), new Date(), 150.5, null, null);
        // An iOS value that is no number ends the import midway.
        iosDatabase(new String[]{
                "INSERT INTO types VALUES(3, 1, 'Pushups', 'times', 'pushup', '1234567', NULL)",
                "INSERT INTO displist VALUES(1, 3)",
                "INSERT INTO records VALUES(1, 3, '" + Utility.getDateStr(new Date()) + "', '', NULL, NULL, NULL)"});
        SettingActivity s = openSettings(main);
        tap(s, R.id.btn_others);
        // The failing import throws out of the click. The exception is swallowed so the test can
        // check that nothing of the import stayed: no Pushups item, and the Weight entry still
        // there.
        try {
            Screens.click(labelled(s, R.string.setting_import_ios));
        } catch (RuntimeException endedImport) {
        }
        assertNull(stored("Pushups"));
        assertNotNull(Entries.stored(item("Weight"), new Date()));

        // A backup that can't be read leaves the database in place.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs makes the backup path a directory, so the path exists but holds no readable file,
        // and the restore reports restore_file_excep.
        new File(Environment.getExternalStorageDirectory(), "RhythmCare/rhythmcare.db").mkdirs();
        confirm(s, R.string.restore_title);
        assertEquals(s.getString(R.string.restore_file_excep), awaitDialog(s).getStringExtra("message"));
        // The main screen is launched again before the last check, which finds the entry still
        // stored after the failed restore.
        Screens.launch(false);
        assertNotNull(Entries.stored(item("Weight"), new Date()));
    }

    @Test
    public void csvExportSharesTheSelectedItemsOfTheChosenMonths() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        record(item("Weight"), new Date(), 150.5, null, null);
        record(item("BP"), new Date(), 120, 80, null);
        CSVExportActivity csv = openCsv(main);
        // The CSV screen lists eleven boxes, each of whose items reports hasData.
        assertEquals(11, csv.boxes.size());
        for (DataBox b : csv.boxes) {
            assertTrue(b.item.hasData());
        }
        // A tap selects a box and colours its label with the base colour; three months is then
        // chosen as the span.
        Screens.click(box(csv.boxes, "BP"));
        Screens.click(box(csv.boxes, "Weight"));
        assertEquals(baseColor(), box(csv.boxes, "BP").nameLbl.getCurrentTextColor());
        Screens.click(labelled(csv, R.string.csv_3_months));
        tap(csv, R.id.btn_export);

        // Export shares a text/plain file through a content URI of the app's file provider. The
        // test reads it back from the cache directory joined with the URI's path,
        // /docs/rhythmcare.csv.
        Intent send = shadowOf(csv).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://dev.alvilix.rhythmcare.fileprovider/docs/rhythmcare.csv", uri.toString());
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(csv.getCacheDir(), uri.getPath())), "UTF-8"))) {
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                lines.add(l);
            }
        }
        // After its first cell, the second CSV row names each column's item: Weight has two
        // columns and BP three. Weight comes first even though BP was tapped first, so column
        // order does not follow the taps.
        assertEquals("\"Weight\",\"Weight\",\"BP\",\"BP\",\"BP\"", lines.get(1).substring(lines.get(1).indexOf(',') + 1));
        String comment = csv.getString(R.string.comment);
        // The third row holds the headings: (lbs) over Weight's value, A and B over BP's two
        // values, and a comment column after each item.
        assertEquals(",\"(lbs)\"," + comment + ",\"A (mmHg)\",\"B (mmHg)\"," + comment, lines.get(2));
        // The row count is three plus one per day of the current month and the two before it, each
        // month's length taken from getActualMaximum. With March as the current month in a
        // non-leap year, that gives 31 + 28 + 31 = 90 days and 93 rows.
        Calendar first = Calendar.getInstance();
        int days = 0;
        for (int i = 0; i < 3; i++) {
            days += first.getActualMaximum(Calendar.DAY_OF_MONTH);
            first.add(Calendar.MONTH, -1);
        }
        assertEquals(3 + days, lines.size());
        // Today's row shows Weight with two decimals, an empty comment, BP as 120 and 80, and
        // another empty comment.
        assertTrue(lines.contains(Utility.getDateStrForCSV(new Date()) + ",150.50,,120,80,"));
    }

    @Test
    public void csvExportWithNothingSelectedSaysSoAndItsHelpOpensTheCsvHelp() throws Exception {
        CSVExportActivity csv = openCsv((MainActivity) Screens.launch(false));
        // With nothing selected, export only toasts csv_no_item and starts nothing.
        tap(csv, R.id.btn_export);
        assertEquals(csv.getString(R.string.csv_no_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(csv).peekNextStartedActivity());

        tap(csv, R.id.btn_help);
        // The CSV help carries msgType 12, read with peek before Screens.next starts it.
        assertEquals(12, shadowOf(csv).peekNextStartedActivity().getIntExtra("msgType", 0));
        assertTrue(Screens.next(csv) instanceof MessageBoxActivity);
    }

    @Test
    public void theIOSDatabaseIsImportedWithAProgressBar() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        String today = Utility.getDateStr(new Date());
        // Pushups and Temperature are listed in displist while Spending is not; Temperature's
        // record has a text value, and Spending has two sub-records.
        iosDatabase(new String[]{
                "INSERT INTO types VALUES(7, 4, 'Temperature', 'C', 'thermometer', NULL, NULL)",
                "INSERT INTO types VALUES(3, 1, 'Pushups', 'times', 'pushup', '1234567', NULL)",
                "INSERT INTO types VALUES(9, 15, 'Spending', '$', 'wallet', NULL, NULL)",
                "INSERT INTO displist VALUES(1, 3)",
                "INSERT INTO displist VALUES(2, 7)",
                "INSERT INTO records VALUES(1, 7, '" + today + "', '36.6', NULL, 'fine', NULL)",
                "INSERT INTO records VALUES(2, 3, '" + today + "', '20', NULL, NULL, NULL)",
                "INSERT INTO records VALUES(3, 9, '" + today + "', '12', NULL, NULL, NULL)",
                "INSERT INTO subRecords VALUES(1, 9, '" + today + "', '5', NULL, NULL, NULL)",
                "INSERT INTO subRecords VALUES(2, 9, '" + today + "', '7', NULL, NULL, NULL)"});
        SettingActivity s = openSettings(main);
        tap(s, R.id.btn_others);
        // Every view added to the content frame is kept, so the progress overlay can still be
        // inspected after it has been removed.
        final List<View> overlay = new ArrayList<>();
        ((FrameLayout) s.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                        overlay.add(child);
                    }

                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        Screens.click(labelled(s, R.string.setting_import_ios));
        // Right after the click the overlay's first child, its progress bar, stands at 100, the
        // overlay is detached, and a toast beginning with complete! has been shown.
        assertEquals(100, ((ProgressBar) ((ViewGroup) overlay.get(0)).getChildAt(0)).getProgress());
        assertNull(overlay.get(0).getParent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("complete!"));

        // The imported types replace the starting items, leaving three. Types 1, 4 and 15 are
        // stored as dataTypes 1, 2 and 7, icon names gain the icon_ prefix and activeDays carries
        // over. inUse and pos follow displist, with Spending unused and last.
        assertEquals(3, Screens.app().getItemDic().size());
        assertEquals(Arrays.asList("1", "times", "icon_pushup", "1234567", "1", "0"), Arrays.asList(stored("Pushups")));
        assertEquals(Arrays.asList("2", "C", "icon_thermometer", null, "1", "1"), Arrays.asList(stored("Temperature")));
        assertEquals(Arrays.asList("7", "$", "icon_wallet", null, "0", "2"), Arrays.asList(stored("Spending")));
        long temperature = new Model(s).existingName("Temperature");
        // The value 36.6 is stored as 36.60 beside its text value, and the sub-records land in
        // child_records.
        assertEquals(1, count("SELECT COUNT(*) FROM records WHERE itemId = " + temperature + " AND value = '36.60'"
                + " AND textValue = 'fine'"));
        assertEquals(2, count("SELECT COUNT(*) FROM child_records WHERE itemId = "
                + new Model(s).existingName("Spending")));

        back(main, s);
        // The day list keeps the displist order: id 1 points to Pushups, id 2 to Temperature.
        assertEquals(Arrays.asList("Pushups", "Temperature"), dayList(main));
    }

    @Test
    public void thePrivacyButtonOpensThePolicyPage() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        tap(s, R.id.btn_others);
        Screens.click(labelled(s, R.string.setting_privacy));
        // The privacy row starts an ACTION_VIEW intent for the policy page's address.
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://studio.example/privacy_android.html", view.getDataString());
    }

    // ---- rules

    @Test
    public void activeDaysAreWeekdayDigitsAndNoneOrEmptyMeansEveryDay() {
        Calendar sunday = Calendar.getInstance();
        // The fixed day set here is a Sunday, so the clones one and two days on are a Monday and a
        // Tuesday.
        sunday.set(2024, Calendar.JUNE, 2);
        Calendar monday = (Calendar) sunday.clone();
        monday.add(Calendar.DATE, 1);
        Calendar tuesday = (Calendar) sunday.clone();
        tuesday.add(Calendar.DATE, 2);
        ItemInfo item = ItemInfo.getDefaultItem(ItemInfo.DT_INT_SINGLE);
        // A null or an empty activeDay means every day.
        for (String every : new String[]{null, ""}) {
            item.activeDay = every;
            assertTrue(item.isActiveDay(sunday.getTime()) && item.isActiveDay(tuesday.getTime()));
        }
        // Each digit is a Calendar.DAY_OF_WEEK value: 1 is Sunday only, and 246 covers Monday,
        // Wednesday and Friday, so Monday passes while Tuesday and Sunday fail.
        item.activeDay = "1";
        assertTrue(item.isActiveDay(sunday.getTime()));
        assertFalse(item.isActiveDay(monday.getTime()));
        item.activeDay = "246";
        assertTrue(item.isActiveDay(monday.getTime()));
        assertFalse(item.isActiveDay(tuesday.getTime()));
        assertFalse(item.isActiveDay(sunday.getTime()));
    }

    @Test
    public void hmAndHmsArePairsAndSwitchingWithinAPairIsNoTypeChange() {
        // In each pair getPair maps both ways and switching within it is no type change; only the
        // second member's default item needs seconds.
        int[][] pairs = {{9, 10}, {11, 17}, {18, 12}, {19, 20}, {21, 22}};
        for (int[] p : pairs) {
            assertEquals(p[1], ItemInfo.getPair(p[0]));
            assertEquals(p[0], ItemInfo.getPair(p[1]));
            assertFalse(ItemInfo.needsChangeDataType(p[0], p[1]));
            assertFalse(ItemInfo.needsChangeDataType(p[1], p[0]));
            assertFalse(ItemInfo.getDefaultItem(p[0]).needsSec());
            assertTrue(ItemInfo.getDefaultItem(p[1]).needsSec());
        }
        // A type outside every pair gets -1, and moves such as DT_TIME_HM to DT_TIME_ZONE_HM, or
        // integer to decimal, do count as a change.
        assertEquals(-1, ItemInfo.getPair(ItemInfo.DT_INT_SINGLE));
        assertTrue(ItemInfo.needsChangeDataType(ItemInfo.DT_TIME_HM, ItemInfo.DT_TIME_ZONE_HM));
        assertTrue(ItemInfo.needsChangeDataType(ItemInfo.DT_INT_SINGLE, ItemInfo.DT_DCM_SINGLE));
    }

    @Test
    public void theIOSImportSkipsATypeWithoutAnAndroidCounterpartAndItsEntries() throws Exception {
        MainActivity main = (MainActivity) Screens.launch(false);
        String today = Utility.getDateStr(new Date());
        // Type 11 has no Android counterpart, so the import leaves out it, its record and its
        // sub-record even though displist lists it. Only Steps is stored, as dataType 1, with its
        // one record.
        iosDatabase(new String[]{
                "INSERT INTO types VALUES(1, 11, 'Unknown', NULL, 'pen', NULL, NULL)",
                "INSERT INTO types VALUES(2, 1, 'Steps', NULL, 'shoes', NULL, NULL)",
                "INSERT INTO displist VALUES(1, 1)",
                "INSERT INTO displist VALUES(2, 2)",
                "INSERT INTO records VALUES(1, 1, '" + today + "', '3', NULL, NULL, NULL)",
                "INSERT INTO records VALUES(2, 2, '" + today + "', '8000', NULL, NULL, NULL)",
                "INSERT INTO subRecords VALUES(1, 1, '" + today + "', '1', NULL, NULL, NULL)"});
        SettingActivity s = openSettings(main);
        tap(s, R.id.btn_others);
        Screens.click(labelled(s, R.string.setting_import_ios));
        assertEquals(1, Screens.app().getItemDic().size());
        assertEquals("1", stored("Steps")[0]);
        assertEquals(1, count("SELECT COUNT(*) FROM records"));
        assertEquals(0, count("SELECT COUNT(*) FROM child_records"));
    }

    @Test
    public void activeDaysRefuseNoDayAndBackKeepsTheOldChoice() throws Exception {
        SettingActivity s = openSettings((MainActivity) Screens.launch(false));
        CustomActivity c = newItem(s);
        tap(c, R.id.activeday_box);
        ActiveDayActivity days = (ActiveDayActivity) Screens.next(c);
        ViewGroup rows = days.findViewById(R.id.layout_days);
        // Tapping all seven rows turns every day off, and done refuses that with a toast while the
        // screen stays open. Back then returns without the change, so the label still reads
        // everyday.
        for (int i = 0; i < 7; i++) {
            Screens.click(rows.getChildAt(i));
        }
        tap(days, R.id.btn_done);
        assertEquals(days.getString(R.string.active_day_none), ShadowToast.getTextOfLatestToast());
        assertFalse(days.isFinishing());
        tap(days, R.id.btn_back);
        Screens.result(c, days);
        assertEquals(c.getString(R.string.everyday), text(c, R.id.tv_activeday));
    }

    // ---- helpers

    private static SettingActivity openSettings(MainActivity main) throws Exception {
        // The settings row is found by its label, and the pending SettingActivity is then started.
        Screens.click(labelled(main, R.string.main_settings));
        return (SettingActivity) Screens.next(main);
    }

    private static CustomActivity newItem(SettingActivity s) throws Exception {
        tap(s, R.id.btn_plus);
        return (CustomActivity) Screens.next(s);
    }

    private static CSVExportActivity openCsv(MainActivity main) throws Exception {
        // The CSV screen is reached through the others tab of settings.
        SettingActivity s = openSettings(main);
        tap(s, R.id.btn_others);
        Screens.click(labelled(s, R.string.setting_csv));
        return (CSVExportActivity) Screens.next(s);
    }

    /** Picks a data type in DataTypeActivity, opened from CustomActivity's type row. */
    private static void pickType(CustomActivity c, int dataType) throws Exception {
        // After a confirmation dialog the picker is already pending, so the type row is tapped
        // only when nothing is.
        if (shadowOf(c).peekNextStartedActivity() == null) {
            tap(c, R.id.datatype_box);
        }
        DataTypeActivity picker = (DataTypeActivity) Screens.next(c);
        ListView lv = picker.findViewById(R.id.lv_datatype);
        // The row tapped is the type's index in the picker's list, so that list's order decides
        // which row stands for which type.
        Screens.tap(lv, picker.list.indexOf(dataType));
        Screens.result(c, picker);
    }

    /** Taps a row of the others tab and confirms its dialog. */
    private static void confirm(SettingActivity s, int row) throws Exception {
        // The row is found by its label; the dialog's OK result must reach SettingActivity before
        // it starts the backup or restore.
        Screens.click(labelled(s, row));
        Activity dialog = Screens.next(s);
        tap(dialog, R.id.btn_ok);
        Screens.result(s, dialog);
    }

    /** Waits for the backup or restore worker to hand its closing dialog to the main thread. */
    private static Intent awaitDialog(Activity a) {
        // Up to 100 rounds, each polling the paused main looper for up to 100 ms and then running
        // what was posted, give the worker about ten seconds before the test fails with no dialog.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
            Screens.idle();
        }
        throw new AssertionError("no dialog");
    }

    private static void back(MainActivity main, SettingActivity s) {
        // Back must finish SettingActivity, and its result is handed to the main screen; the day
        // list shows the changes only after that.
        tap(s, R.id.btn_back);
        assertTrue(s.isFinishing());
        Screens.result(main, s);
    }

    /** Writes an iOS-format database where DBConverter reads it. */
    private static void iosDatabase(String[] rows) {
        // The file sits at RhythmCare/RhythmCare.sqlite3 in external storage, and its parent
        // folders are made first.
        File f = new File(Environment.getExternalStorageDirectory(), "RhythmCare/RhythmCare.sqlite3");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // types holds the item definitions, displist links list ids to type ids, and records and
        // subRecords share one column layout. The given INSERTs then run in order and must fit
        // these columns.
        db.execSQL("CREATE TABLE types(idNum INTEGER, dataType INTEGER, title TEXT, unitName TEXT, imgName TEXT,"
                + " activeDays TEXT, extra TEXT)");
        db.execSQL("CREATE TABLE displist(id INTEGER, idNum INTEGER)");
        for (String table : new String[]{"records", "subRecords"}) {
            db.execSQL("CREATE TABLE " + table + "(id INTEGER, idNum INTEGER, date TEXT, value TEXT,"
                    + " subValue TEXT, textValue TEXT, extra TEXT)");
        }
        for (String row : rows) {
            db.execSQL(row);
        }
        db.close();
    }

    /** The stored dataType, unit, icon, activeDay, inUse and pos of the named item, or null. */
    private static String[] stored(String name) {
        // Columns come back as strings in the order dataType, unit, icon, activeDay, inUse, pos,
        // and a NULL column stays null. If several rows share the name, only the first is read.
        try (Cursor c = DBHelper.getInstance(Screens.app()).getReadableDatabase().rawQuery(
                "SELECT dataType, unit, icon, activeDay, inUse, pos FROM items WHERE name = ?", new String[]{name})) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[6];
            for (int i = 0; i < 6; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }

    private static long count(String sql) {
        // longForQuery returns the first column of the first row, which suits the COUNT queries
        // the tests pass.
        return DatabaseUtils.longForQuery(DBHelper.getInstance(Screens.app()).getReadableDatabase(), sql, null);
    }

    /** The item names on the day list's current page, as its rows show them, without units. */
    private static List<String> dayList(MainActivity main) {
        // Rows are built through the adapter of the pager's current list view. A trailing part in
        // parentheses after a space is cut, so a label such as Weight (lbs) reads as Weight.
        ListView lv = main.pagerAdapter.getCurrentView();
        Adapter adapter = lv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tv = adapter.getView(i, null, lv).findViewById(R.id.tv_name);
            names.add(tv.getText().toString().replaceAll(" \\(.*\\)$", ""));
        }
        return names;
    }

    private static boolean shows(MainActivity main, String name) {
        // Only the page the pager currently shows is checked.
        return dayList(main).contains(name);
    }

    private static DataBox box(SettingActivity s, String name) {
        return box(s.boxes, name);
    }

    private static DataBox box(List<DataBox> boxes, String name) {
        for (DataBox b : boxes) {
            // Boxes are matched by their label text; a missing name fails the test with an
            // AssertionError rather than returning null.
            if (name.equals(name(b))) {
                return b;
            }
        }
        throw new AssertionError("no box " + name);
    }

    private static String name(DataBox b) {
        return b.nameLbl.getText().toString();
    }

    private static void tap(Activity a, int id) {
        Screens.click(a.findViewById(id));
    }

    /**
     * setText fills the field directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int baseColor() {
        // The base colour is read from the app's colour dictionary on each call, so it follows a
        // theme change.
        return (Integer) Screens.app().getDic().get("baseColor");
    }
}
