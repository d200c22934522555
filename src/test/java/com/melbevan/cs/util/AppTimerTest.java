/*
 * Drives the AppTimer singleton on Robolectric's main looper and records what it posts to a
 * handler. The tests check that start posts 0 at once and then an idle tick every ten minutes,
 * that restart posts 3 and resets the countdown, and that stop posts 2 and ends the ticks.
 */
package com.melbevan.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// Instrumented, so AppTimer's System.currentTimeMillis() follows the looper clock as the idle minutes pass.
@Config(instrumentedPackages = "com.melbevan.cs.util")
@RunWith(RobolectricTestRunner.class)
public class AppTimerTest {
    private final List<String> messages = new ArrayList<>();
    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A what of 1 is recorded with its arg1, which the tests expect to be the minutes
            // since the last start or restart: 10, then 20 when there is no restart.
            messages.add(msg.what == 1 ? "1:" + msg.arg1 : String.valueOf(msg.what));
        }
    };
    private AppTimer timer;

    @Before
    public void setUp() {
        // Clears the static singleton so each test gets a fresh, unstarted timer instead of one
        // left over from an earlier test.
        AppTimer.timerInstance = null;
        timer = AppTimer.getInstance();
    }

    private List<String> after(int minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        // Copied before clearing, so each call returns only the messages delivered during its own
        // stretch of time.
        List<String> seen = new ArrayList<>(messages);
        messages.clear();
        return seen;
    }

    @Test
    public void startTicksRestartsAndStops() {
        timer.startTimer(10, callback);
        assertEquals(List.of("0"), after(0));
        assertEquals(List.of(), after(9));
        assertEquals(List.of("1:10"), after(1));

        after(5);
        // Restarting five minutes after the tick resets the countdown, so the next tick comes ten
        // minutes later rather than five.
        timer.restartTimer();
        assertEquals(List.of("3"), after(9));
        assertEquals(List.of("1:10"), after(1));

        timer.stopTimer();
        assertFalse(timer.isStarted());
        assertEquals(List.of("2"), after(30));
    }

    @Test
    public void restartBeforeStartLeavesStartToArmTheTimer() {
        timer.restartTimer();
        assertFalse(timer.isStarted());
        timer.startTimer(10, callback);
        assertTrue(timer.isStarted());
        assertEquals(List.of("0", "1:10", "1:20"), after(20));
    }
}
