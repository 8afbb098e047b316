/*
 * Lets a polled task switch its HandlerPoller between the one-second schedule through update and
 * the ten-minute schedule through pause. Once pause sets finished, later pause and update calls on
 * any control of that poller return early.
 */
package app.serviceinfo.poll;

class PollerControl implements Pollable.Control {
    final Poller.HandlerPoller poller;

    PollerControl(Poller.HandlerPoller poller) {
        this.poller = poller;
    }

    @Override
    public void pause() {
        if (poller.finished || poller.handler == null) {
            return;
        }

        poller.finished = true;
        poller.handler.removeCallbacksAndMessages(null);

        // fall back to the ten-minute polling interval
        poller.handler.sendEmptyMessageDelayed(1, 600000L);
    }

    @Override
    public void update(String reason) {
        if (poller.finished || poller.handler == null) {
            return;
        }
        // poll again after one second
        poller.handler.removeCallbacksAndMessages(null);
        poller.handler.sendEmptyMessageDelayed(0, 1000L);
    }

}
