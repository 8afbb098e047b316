/*
 * Declares a polled task and the control it uses to reschedule polls.
 */
package app.serviceinfo.poll;

public interface Pollable {

    void attach(Control control);

    interface Control {

        void pause();

        void update(String reason);
    }
}
