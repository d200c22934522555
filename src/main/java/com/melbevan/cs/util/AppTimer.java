/*
 * Runs a repeating timer counted in minutes on an Android Handler and reports each state change to
 * a caller-supplied callback Handler as a message. startTimer stores the interval and callback and
 * schedules timerRunnable, which sends TIMER_EXPIRED and then reschedules itself while started
 * stays true. restartTimer reuses the stored interval and callback and resets startTime, and
 * stopTimer removes the pending run. getInstance hands out one shared instance, and its
 * timerHandler is bound to the Looper of the thread that first creates it.
 */
package com.melbevan.cs.util;

import android.os.Handler;
import android.os.Message;

import com.melbevan.cs.constants.Constants;

public class AppTimer {

    public static final String TAG = "AppTimer";
    public int interval;
    public static final long MILLIS_PER_MINUTE=60000L;
    public long startTime;
    public boolean started = false;
    public static AppTimer timerInstance;
    public Handler timerHandler = new Handler();
    public Handler callbackHandler = null;


    public Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (started) {

                // Counts from startTime, not from the last tick, and truncates: with interval 5
                // the third tick reports about 15, and 14.9 minutes reports 14.
                long elapsedMinutes = (System.currentTimeMillis() - startTime) / MILLIS_PER_MINUTE;

                if (callbackHandler != null) {
                    Message message = new Message();
                    message.arg1 = (int) elapsedMinutes;
                    message.what = Constants.TIMER_EXPIRED;
                    callbackHandler.sendMessage(message);
                }

                timerHandler.postDelayed(this, interval * MILLIS_PER_MINUTE);
            }
        }
    };

    public static AppTimer getInstance() {

        if (timerInstance == null) {
            timerInstance = new AppTimer();
        }

        return timerInstance;
    }

    public boolean isStarted() {

        return started;
    }

    public void restartTimer() {
        // Never started: there is no interval or callback to restart with.
        if (interval == 0) {
            return;
        }
        if (started) {
            // Removing the pending run first keeps two self-posting chains from running at once.
            timerHandler.removeCallbacks(timerRunnable);
        }
        timerHandler.postDelayed(timerRunnable,interval * MILLIS_PER_MINUTE);
        started = true;
        startTime = System.currentTimeMillis();

        if (callbackHandler != null) {
            callbackHandler.sendEmptyMessage(Constants.TIMER_RESTARTED);
        }
    }

    public void startTimer(int interval, Handler callback) {

        // A running timer keeps its first interval and callback, so stopTimer must come first to
        // change them.
        if(started) {
            return;
        }

        this.interval = interval;
        startTime = System.currentTimeMillis();
        started = true;
        this.callbackHandler = callback;
        timerHandler.postDelayed(timerRunnable, interval * MILLIS_PER_MINUTE);
        if (callback != null) {
            callback.sendEmptyMessage(Constants.TIMER_STARTED);
        }
    }

    public void stopTimer() {

        timerHandler.removeCallbacks(timerRunnable);
        started = false;
        if (callbackHandler != null) {
            callbackHandler.sendEmptyMessage(Constants.TIMER_STOPPED);
        }
    }
}
