/*
 * Launches the app as a first run and checks the main screen's day label, the count of preset
 * items and the welcome message box. It then saves a picture of the main screen with the box over
 * it.
 */
package dev.alvilix.rhythmcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;

/**
 * Starts the app as Android does on a first run, and writes a picture of the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunShowsTodayThePresetItemsAndTheWelcomeBox() throws Exception {
        Activity main = Screens.launch(true);
        assertTrue(main instanceof MainActivity);

        TextView day = main.findViewById(R.id.tv_day);
        // The day label shows today's day of the month as a plain number.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), day.getText().toString());
        assertEquals(12, Screens.app().getItemDic().size());

        Intent welcome = shadowOf(main).peekNextStartedActivity();
        // The next started screen is the welcome box, whose intent carries msgType 1.
        assertEquals(1, welcome.getIntExtra("msgType", 0));
        Activity box = Screens.next(main);
        Screens.idle(1000);
        // Both the main screen and the box are passed, so the picture shows the box over the main
        // screen.
        Screens.picture(new File("target/screen.png"), main, box);
    }
}
