package com.calvano.dungmachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Job 1: its own Timer ticks the game; untouched, logo and opening play on and end on the title. */
    @Test
    public void logoAndOpeningEndOnTheTitle() throws Exception {
        GameHost host = new GameHost().start();
        int ticks = MainActivity.flash_count;
        host.activity.cancelTimer();
        host.activity.startTimer();
        for (int i = 0; i < 100 && MainActivity.flash_count < ticks + 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        host.activity.cancelTimer();
        assertTrue(MainActivity.flash_count >= ticks + 3);
        assertTrue(host.runUntil(define.gmode.GM_TITLE_WAIT, 40000)); // the same ticks, on the looper's clock
        String labels = host.buttons().toString();
        for (String s : new String[] {"ゲームスタート", "ＣＧ達成率", "ランキング"}) {
            assertTrue(labels + " lacks " + s, host.screenText().contains(s));
        }
    }

    /** Job 1 on a 1920x1200 screen: the game is scaled by 1.5 and centred between equal bands. */
    @Test
    @Config(qualifiers = "+w1920dp-h1200dp")
    public void gameIsCentredOnAScaledScreen() {
        new GameHost().start();
        FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) myGraphic.mainFrame.getLayoutParams();
        assertEquals(1080, pm.height);
        assertEquals(1200 - 1080, pm.topMargin * 2);
        assertEquals(0, pm.leftMargin);
    }
}
