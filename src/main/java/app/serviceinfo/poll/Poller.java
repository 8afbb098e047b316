/*
 * Runs a Pollable on a Handler loop: each poll posts pollRunnable, which hands the current task a
 * fresh PollerControl, and the handler reschedules itself by message type. start clears pending
 * work and polls at once on the ten-minute schedule. stop clears work and drops the task.
 * PausablePoller keeps the task and drives the handler only while running is true.
 */
package app.serviceinfo.poll;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavatro.ingkee.base.utils.concurrent.HandlerThreads;

public interface Poller {

    void start(Pollable pollable);

    void stop();

    class HandlerPoller implements Poller {

        volatile boolean finished = false;
        Handler handler;
        private Pollable task;
        /**
         * Reads task once into a local, so a stop() that nulls the field cannot change it
         * mid-poll; a null task means no poll.
         */
        private Runnable pollRunnable = () -> {
            Pollable current = task;
            if (current == null) {
                return;
            }

            current.attach(new PollerControl(this));
        };

        public HandlerPoller() {
            handler = createHandler();
        }

        private Handler createHandler() {
            // Falls back to the main looper when the background thread yields no looper.
            Looper looper = HandlerThreads.backgroundThread.get().getLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            return new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    // 0: poll again after one second; 1: poll again after ten minutes
                    switch (msg.what) {
                        case 0:
                            post(pollRunnable);
                            sendEmptyMessageDelayed(0,
                                    1000L);
                            break;
                        case 1:
                            post(pollRunnable);
                            sendEmptyMessageDelayed(1,
                                    600000L);

                            break;
                    }
                }
            };
        }


        @Override
        public void start(Pollable pollable) {
            this.task = pollable;
            if (handler != null) {
                // Passing null removes every pending message and posted pollRunnable, so a restart
                // never leaves an older schedule running alongside the new one.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void stop() {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            task = null;
        }

    }

    class PausablePoller extends HandlerPoller {
        private volatile boolean running;
        private volatile Pollable savedTask;

        public PausablePoller() {
            super();
        }

        /**
         * setRunning(true) with a saved task starts it, and setRunning(false) halts the handler;
         * before any start only the flag is recorded.
         */
        public void setRunning(boolean running) {
            this.running = running;
            if (running && savedTask != null) {
                start(savedTask);
            }
            if (!running && savedTask != null) {
                // Pauses through HandlerPoller.stop(), which keeps savedTask for the next
                // setRunning(true).
                super.stop();
            }
        }

        @Override
        public void start(Pollable pollable) {
            // The task is saved even while paused, so a later setRunning(true) can start it.
            savedTask = pollable;
            if (running) {
                super.start(savedTask);
            }
        }

        @Override
        public void stop() {
            savedTask = null;
            super.stop();
        }
    }
}
