package app.sdk.tracker;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.quavatro.ingkee.tracker.TrackerConfig;

import app.serviceinfo.ServiceInfoManager;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Tracker configuration backed by live lookups. The identity getters read AtomManager's atom model
 * on every call, so values set there later are picked up. The upload URL is resolved from
 * ServiceInfoManager under the key CLIENT_LOG_UPLOAD each time it is requested. Biz, extras,
 * client, the debug flag and the retry interval are fixed values.
 */
class TrackerConfigImpl implements TrackerConfig {

    private String biz = "";
    private Supplier<String> mdPathSupplier = null;

    @Override
    public String getBiz() {
        return biz;
    }

    @Override
    public String getCC() {
        return AtomManager.getInstance().getAtomModel().getCc();
    }

    @Override
    public String getCv() {
        return AtomManager.getInstance().getAtomModel().getCv();
    }

    @Override
    public String getDevi() {
        return AtomManager.getInstance().getAtomModel().getDevi();
    }

    @Override
    public String getLc() {
        return AtomManager.getInstance().getAtomModel().getLc();
    }

    @Override
    public String getLogId() {
        return AtomManager.getInstance().getAtomModel().getLogId();
    }

    @Override
    public HashMap<String, String> getExtras() {
        return null;
    }

    @Override
    public String getMdPath() {
        // Never returns null: both a missing supplier and a null result from it give "".
        if (mdPathSupplier == null) {
            return "";
        }
        final String path = mdPathSupplier.get();
        return path != null ? path : "";
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return null;
    }

    @Override
    public String getNdid() {
        return AtomManager.getInstance().getAtomModel().getNdid();
    }

    @Override
    public String getOaid() {
        return AtomManager.getInstance().getAtomModel().getOaid();
    }

    @Override
    public String getSmid() {
        return AtomManager.getInstance().getAtomModel().getSmid();
    }

    @Override
    public String getSourceInfo() {
        return AtomManager.getInstance().getAtomModel().getSourceInfo();
    }

    @Override
    public String getUid() {
        return AtomManager.getInstance().getAtomModel().getUid();
    }

    @Override
    public String getUploadUrl() {
        // Looked up on every call, so a URL that ServiceInfoManager loads later is used once it is
        // available.
        return ServiceInfoManager.getInstance().getUrlByKey("CLIENT_LOG_UPLOAD");
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }

    @Override
    public int getRetryInterval() {
        return 10;
    }
}
