/*
 * Title-less activity that reads the "data" extra, hands it to NotificationHandler with the
 * constant 6, then finishes. Empty or missing data finishes at once.
 */
package com.wellara.luban.comm.push.platform.inke;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import app.push.notify.NotificationHandler;

public class InkePushDispatcher extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    final String data = getIntent().getStringExtra("data");

    if (TextUtils.isEmpty(data)) {
      finish();
      return;
    }

    // Posting runs dispatch after onCreate returns, so the activity is fully created before it
    // serves as the context and is finished.
    new Handler().post(() -> {
      NotificationHandler.dispatchNotification(InkePushDispatcher.this, 6, data);
      finish();
    });
  }
}
