/*
 * Contract for a vendor push integration: immediate and delayed register and unregister calls
 * against a Context, plus a name.
 */
package com.wellara.luban.comm.protocol;

import android.content.Context;

public interface VendorPushPlugin {

  void register(Context context);

  void unregister(Context context);

  String name();

  void registerDelayed(Context context, long delay);

  void unregisterDelayed(Context context, long delay);
}
