package dev.alvilix.rhythmcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user would: the launcher start, taps, touches, the screens one screen starts
 * and the results they hand back; and reads what the screens show.
 */
final class Screens {
    private Screens() {
    }

    /** The controller of each started screen, so that a finished one can be closed as Android does. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the manifest's launcher activity as Android does. Background tasks run inline, so
     * their results are in place once the main looper is idle. A non-first run marks the app as
     * already at its version, so no welcome box opens.
     */
    static Activity launch(boolean firstRun) throws Exception {
        freshProcess();
        controllers.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context ctx = app();
        if (!firstRun) {
            ctx.getSharedPreferences("CalorieNote", Context.MODE_PRIVATE).edit()
                    .putInt("appVersion", MainActivity.VERSION_CODE).commit();
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    /**
     * Each test is a new install, but statics outlive it in the test JVM: the database helper
     * would keep the last test's file open, an input screen flag could stay set, and the file
     * provider would keep the last test's cache folder as its root.
     */
    private static void freshProcess() throws Exception {
        Field helper = DBHelper.class.getDeclaredField("sSingleton");
        helper.setAccessible(true);
        helper.set(null, null);
        DBHelper.mContext = null;
        NumbersActivity.isOpened = false;
        TextEditorActivity.isOpened = false;
        TextSearchActivity.isOpened = false;
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the screen and gives its window the focus, as Android does once it shows. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible().windowFocusChanged(true);
        T activity = controller.get();
        controllers.put(activity, controller);
        idle();
        return activity;
    }

    /** Makes the screen again from its saved state, as Android does when the device turns. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T screen) {
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(screen);
        T again = controller.recreate().get();
        controllers.put(again, controller);
        idle();
        return again;
    }

    /** Runs what is due on the main looper, then lets the clock run by the given time. */
    static void idle(long millis) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void longClick(View view) {
        view.performLongClick();
        idle();
    }

    /** A finger down and up in the middle of the view. */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** Opens the screen that the given one started last, as Android would. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Hands the result of a finished screen back to the screen that started it. The finished
     * screen is paused before and destroyed after, as Android does.
     */
    static void result(Activity from, Activity finished) {
        ActivityController<?> controller = controllers.remove(finished);
        if (controller != null) {
            controller.pause();
        }
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
        if (controller != null) {
            controller.stop().destroy();
            idle();
        }
    }

    /** Draws the window of each screen, later ones over earlier ones, into one PNG. */
    static void picture(File out, Activity... screens) throws Exception {
        View first = screens[0].getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Activity a : screens) {
            a.getWindow().getDecorView().draw(canvas);
        }
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** One touch event of a finger put down at downTime, sent to the view at (x, y) of it. */
    static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A finger put down at (x, y) of the view, held for holdMs, moved by (dx, dy) in ten frames and
     * lifted; then half a second runs.
     */
    static void finger(View view, float x, float y, long holdMs, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, x, y);
        idle(holdMs);
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            idle(16);
            send(view, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        send(view, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(500);
    }

    /** The same finger on the window where the view shows, reaching whatever lies on top there. */
    static void fingerOnScreen(View view, float x, float y, long holdMs, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        finger(view.getRootView(), at[0] + x, at[1] + y, holdMs, dx, dy);
    }

    /** A finger tap on a list row, sent to the list so that its own touch handling takes it. */
    static void tap(ListView lv, int pos) {
        fingerOnRow(lv, pos, 50);
    }

    /** A finger held on a list row until it is a long press. */
    static void press(ListView lv, int pos) {
        fingerOnRow(lv, pos, ViewConfiguration.getLongPressTimeout() + 200);
    }

    private static void fingerOnRow(ListView lv, int pos, long holdMs) {
        View row = row(lv, pos);
        finger(lv, lv.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, holdMs, 0, 0);
    }

    /**
     * A finger drags the pager's pages across, bringing in the earlier page (from the left) or the
     * later one; then they settle.
     */
    static void swipe(ViewPager pager, boolean toEarlier) {
        float w = pager.getWidth();
        float x = w * (toEarlier ? 0.1f : 0.9f);
        fingerOnScreen(pager, x, pager.getHeight() / 2f, 0, w * (toEarlier ? 0.8f : -0.8f), 0);
        frames(pager.getRootView());
    }

    /**
     * Lets a second pass in ten frames, the screen drawn at each as Android does, so that its scrolls
     * move on and settle.
     */
    static void frames(Activity screen) {
        frames(screen.getWindow().getDecorView());
    }

    private static void frames(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            idle(100);
            root.draw(canvas);
        }
    }

    /** The back key pressed and let go, with nothing run after it; true when it closed the screen. */
    static boolean backKey(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return screen.isFinishing();
    }

    /** The back key, then a second for what it sets off; true when it closed the screen. */
    static boolean back(Activity screen) {
        boolean closed = backKey(screen);
        idle(1000);
        return closed;
    }

    /** Touches the number pad's keys: digits, '.' the dot, '<' backspace. */
    static void keys(Activity pad, String keys) {
        for (char c : keys.toCharArray()) {
            int id = c == '.' ? R.id.num_dot : c == '<' ? R.id.num_del
                    : pad.getResources().getIdentifier("num_" + c, "id", pad.getPackageName());
            touch(pad.findViewById(id));
        }
    }

    /** Writes the text in the editor the screen opened, then OK; the result goes back. */
    static void write(Activity from, Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.et_text)).setText(text);
        click(editor.findViewById(R.id.btn_ok));
        result(from, editor);
    }

    /** The text of the screen's TextView. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView below root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** The view a user finds by its label: the text it shows or its description, word for word. */
    static View labelled(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        String text = screen.getString(label);
        screen.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (text.contentEquals(shown)) {
                return v;
            }
        }
        throw new AssertionError("nothing labelled " + text);
    }

    /** The list row at the position, scrolled into sight. */
    static View row(ListView lv, int pos) {
        lv.setSelection(pos);
        idle(100);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** The day's own row (not one of its entries) on a list of days, scrolled into sight. */
    static View row(ListView lv, Date day) {
        return row(lv, position(lv, day));
    }

    /** The position of the day's own row (not one of its entries) on a list of days. */
    static int position(ListView lv, Date day) {
        for (int i = 0; i < lv.getCount(); i++) {
            RC_Data r = (RC_Data) lv.getItemAtPosition(i);
            if (!r.isChildData && Utility.isSameDay(r.date, day)) {
                return i;
            }
        }
        throw new AssertionError("no row of " + day);
    }

    /** The position of the item's row on the day list shown. */
    static int position(MainActivity main, ItemInfo item) {
        List<RC_Data> rows = main.pagerAdapter.getCurrentRecords();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).item.id == item.id) {
                return i;
            }
        }
        throw new AssertionError("no row of " + item.name);
    }

    /** The item's row on the day list shown, scrolled into sight. */
    static View row(MainActivity main, ItemInfo item) {
        return row(main.pagerAdapter.getCurrentView(), position(main, item));
    }

    /** Opens the item's detail screen from its day-list row: its graph (or chart) button, or its list button. */
    static DetailActivity openDetail(MainActivity main, ItemInfo item, boolean graph) throws Exception {
        click(row(main, item).findViewById(graph ? R.id.btn_left : R.id.btn_right));
        return (DetailActivity) next(main);
    }

    /** The month as the screens' date labels show it, e.g. "March 2025". */
    static String monthLabel(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return Utility.getMonthName(app(), c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR);
    }
}
