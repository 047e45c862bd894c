package dev.alvilix.rhythmcare;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void presets() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals(12, app.getItemDic().size());
    }
}
