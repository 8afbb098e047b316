/*
 * Mutable holder for one notification's fields, filled by InkePushLoader from push JSON and read
 * when the notification is shown. The id is fixed at construction. Every other field starts null
 * and is set through its setter without validation, so empty strings from optString pass through
 * unchanged.
 */
package com.wellara.luban.comm.push.platform.inke;

public class InkePushMessage {

  private final int id;

  /**
   * Package-private, as is image, so code in this package can also reach it directly.
   */
  String smallImageUrl;


  public InkePushMessage(int id) {
    this.id = id;
  }


  public String getChannelId() {
    return channelId;
  }

  private String channelId;

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  private String body;

  String image;

  public void setImage(String image) {
    this.image = image;
  }

  public int getId() {
    return id;
  }

  public String getSmallImageUrl() {
    return smallImageUrl;
  }

  private String title;

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public String getImage() {
    return image;
  }

  private String payload;

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public void setSmallImageUrl(String smallImageUrl) {
    this.smallImageUrl = smallImageUrl;
  }

  private String aggType;

  public void setAggType(String aggType) {
    this.aggType = aggType;
  }

  public String getAggType() {
    return aggType;
  }
}
