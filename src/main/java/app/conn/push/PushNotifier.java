/*
 * Observable that exposes setChanged publicly, so that PushManager.dispatch can flag each push
 * before notifying.
 */
package app.conn.push;

import java.util.Observable;

public class PushNotifier extends Observable {

    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
