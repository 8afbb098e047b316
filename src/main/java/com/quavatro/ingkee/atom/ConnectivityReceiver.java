package com.quavatro.ingkee.atom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the network fields of the atom on every connectivity change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread by default, so the refresh runs there.
        AtomManager.getInstance().refreshNetworkState();
    }
}
