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
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user would: the launcher start, taps, touches, the screens one screen starts
 * and the results they hand back.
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
}
