package com.calvano.dungmachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Job 1: driven by its own Timer, the game plays logo and opening and ends on the title. */
    @Test
    public void logoAndOpeningEndOnTheTitle() throws Exception {
        GameHost host = new GameHost().start();
        host.activity.startTimer();
        for (int i = 0; i < 800 && MainActivity.gnow != define.gmode.GM_TITLE_WAIT; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(define.gmode.GM_TITLE_WAIT, MainActivity.gnow);
        String labels = host.buttons().toString();
        for (String s : new String[] {"ゲームスタート", "ＣＧ達成率", "ランキング"}) {
            assertTrue(labels + " lacks " + s, host.screenText().contains(s));
        }
    }
}
