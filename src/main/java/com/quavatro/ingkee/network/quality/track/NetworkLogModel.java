/*
 * Holds the timing, connection, request and response details of one network request, plus score
 * and proxy fields, all as strings. Gson serializes it field by field, using the SerializedName
 * key where one is given and the field name elsewhere. toString builds a JSON object by hand with
 * the same keys. NetworkLogCollector serializes lists of these models into a batch.
 */
package com.quavatro.ingkee.network.quality.track;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Keep stops the shrinker from removing or renaming these fields. This matters because unannotated
 * fields are written under their Java names.
 */
@Keep
public class NetworkLogModel implements Serializable {
    @SerializedName("4_block")
    public String block;
    /**
     * Fields with initializers appear in the output even when never set. Unset fields stay null,
     * and Gson leaves them out by default.
     */
    public String conReused = "1";
    @SerializedName("3_connect")
    public String connect;
    public String cost;
    /**
     * The JSON key net_score differs from the field name delayScore, so search by key when tracing
     * this value.
     */
    @SerializedName("net_score")
    public String delayScore = "";
    @SerializedName("2_dns")
    public String dns;
    @SerializedName("dns_optimize")
    public String dnsOptimize = "-1";
    public String exid;
    public String fetchStart;
    public String ip;
    public String netProtocolName;
    @SerializedName("net_status")
    public String netStatus = "";
    public String peerCertIssuer = "";
    public String peerCertSubject = "";
    @SerializedName("5_req")
    public String req;
    public String reqBody;
    public String reqCost;
    public String reqHost;
    public String reqMethod;
    public String reqPath;
    public String reqProxy = "";
    public String reqScheme;
    public String reqStart;
    public String reqTime;
    public String resCost;
    public String respCode;
    public String respSize;
    public String respTime;
    public String secureConnect;
    @SerializedName("stability_score")
    public String stabilityScore = "";
    public String sysProxy = "";
    @SerializedName("1_task")
    public String task;
    @SerializedName("TLSProtocolVersion")
    public String tlsProtocolVersion;
    @SerializedName("0_total")
    public String total;
    public String totalBytesReceived;
    public String totalBytesSent;
    public String ucost;
    @SerializedName("wait_score")
    public String waitScore = "";

    @Override
    public String toString() {
        // Each key here must match the field's SerializedName or field name. Renaming a field or
        // changing an annotation needs the matching key changed here too, or toString and the Gson
        // form drift apart.
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of writing null, so unset
            // fields are left out, as in Gson's default output.
            jsonObject.put("reqTime", this.reqTime);
            jsonObject.put("reqScheme", this.reqScheme);
            jsonObject.put("reqHost", this.reqHost);
            jsonObject.put("reqPath", this.reqPath);
            jsonObject.put("reqMethod", this.reqMethod);
            jsonObject.put("reqBody", this.reqBody);
            jsonObject.put("respTime", this.respTime);
            jsonObject.put("respSize", this.respSize);
            jsonObject.put("respCode", this.respCode);
            jsonObject.put("cost", this.cost);
            jsonObject.put("ip", this.ip);
            jsonObject.put("exid", this.exid);
            jsonObject.put("0_total", this.total);
            jsonObject.put("1_task", this.task);
            jsonObject.put("2_dns", this.dns);
            jsonObject.put("3_connect", this.connect);
            jsonObject.put("4_block", this.block);
            jsonObject.put("5_req", this.req);
            jsonObject.put("secureConnect", this.secureConnect);
            jsonObject.put("totalBytesSent", this.totalBytesSent);
            jsonObject.put("totalBytesReceived", this.totalBytesReceived);
            jsonObject.put("conReused", this.conReused);
            jsonObject.put("fetchStart", this.fetchStart);
            jsonObject.put("reqStart", this.reqStart);
            jsonObject.put("reqCost", this.reqCost);
            jsonObject.put("resCost", this.resCost);
            jsonObject.put("ucost", this.ucost);
            jsonObject.put("netProtocolName", this.netProtocolName);
            jsonObject.put("TLSProtocolVersion", this.tlsProtocolVersion);
            jsonObject.put("dns_optimize", this.dnsOptimize);
            jsonObject.put("net_status", this.netStatus);
            jsonObject.put("net_score", this.delayScore);
            jsonObject.put("stability_score", this.stabilityScore);
            jsonObject.put("wait_score", this.waitScore);
            jsonObject.put("sysProxy", this.sysProxy);
            jsonObject.put("reqProxy", this.reqProxy);
            jsonObject.put("peerCertIssuer", this.peerCertIssuer);
            jsonObject.put("peerCertSubject", this.peerCertSubject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
