/*
 * Turns a push JSON message into either a shown notification or pass-through text. A foreground
 * message whose body has aps.alert becomes an InkePushMessage: its channel is checked with the raw
 * message, then it is shown. Every other case goes to PassThroughHandler with the constant 6. That
 * includes a missing body, a missing alert or an app in the background, where alerts are never
 * shown. Pass-through sends the payload when present, otherwise the whole raw message. update
 * forwards Observable events to ObserverBridge, which presumably calls onPushMessage.
 */
package com.wellara.luban.comm.push.platform.inke;

import android.content.Context;
import android.text.TextUtils;

import app.conn.push.ObserverBridge;
import app.conn.push.PushMessageListener;

import app.push.log.PushLog;
import app.push.passthrough.PassThroughHandler;

import com.wellara.luban.comm.push.utils.PushUtils;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InkePushLoader implements PushMessageListener {

  /**
   * Ids start at 0 and grow by one per shown notification for this loader; getAndIncrement keeps
   * them distinct across threads.
   */
  private final AtomicInteger messageCounter = new AtomicInteger(0);
  private final Context context;

  public InkePushLoader(Context context) {
    PushLog.logInfo("InKePushLoader", "初始化");
    this.context = context;
  }

  @Override
  public void onPushMessage(JSONObject pushMsg) {
    if(pushMsg==null){
      return;
    }
    // A missing or non-object body sends the entire raw message as pass-through text.
    JSONObject bodyJSON=pushMsg.optJSONObject("body");
    if(bodyJSON==null){
      PassThroughHandler.handlePassThrough(context, 6,pushMsg.toString());
      return;
    }
    if (!PushUtils.isAppInBackground(context)) {
      JSONObject aps = bodyJSON.optJSONObject("aps");
      JSONObject alert = null;
      if (aps != null) {
        alert = aps.optJSONObject("alert");
      }
      // optString gives "" for a missing payload, so the empty checks below cover both absent and
      // blank payloads.
      final String payLoad = bodyJSON.optString("payload");
      if (alert != null) {
        int messageId = messageCounter.getAndIncrement();
        String aggType = pushMsg.optString("agg_type");
        String channelId = bodyJSON.optString("channel_id");
        String title = alert.optString("title");
        String bodyString = alert.optString("body");
        String image = alert.optString("image");
        String smallImageUrl = alert.optString("small_image_url");
        InkePushMessage imPushMessage = new InkePushMessage(messageId);
        imPushMessage.setAggType(aggType);
        imPushMessage.setTitle(title);
        imPushMessage.setBody(bodyString);
        imPushMessage.setChannelId(channelId);
        imPushMessage.setImage(image);
        imPushMessage.setSmallImageUrl(smallImageUrl);
        imPushMessage.setPayload(payLoad);

        PushUtils.checkChannelId(context, imPushMessage.getChannelId(), pushMsg.toString());
        PushUtils.showNotification(context, imPushMessage);
      } else {
        if (TextUtils.isEmpty(payLoad)) {
          PassThroughHandler.handlePassThrough(context,6,pushMsg.toString());
        } else {
          PassThroughHandler.handlePassThrough(context,6,payLoad);
        }
      }
    } else {
      final String payLoad = bodyJSON.optString("payload");
      if (TextUtils.isEmpty(payLoad)) {
        PassThroughHandler.handlePassThrough(context,6,pushMsg.toString());
      } else {
        PassThroughHandler.handlePassThrough(context,6,payLoad);
      }
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    ObserverBridge.update(this, o, arg);
  }
}
