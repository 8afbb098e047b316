/*
 * Holds one process-wide push setup. init stores the application, the communication manager and
 * the config, creates a notification channel on Android O and later, calls trackPushSwitch, builds
 * an InkePushLoader when enabled, and registers every vendor plugin the config lists. Later calls
 * reuse that stored state, so init must run first. registerByDeviceId and registerWhenLogin wait
 * for the config's async smid callback before acting, and unRegisterWhenLogout undoes the login
 * registration. NotificationHandler walks the listeners kept here when it dispatches a
 * notification.
 */
package app.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.util.Consumer;

import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.wellara.luban.comm.push.platform.inke.InkePushLoader;
import com.wellara.luban.comm.push.register.RegisterHelper;
import com.quavatro.ingkee.logger.IKLog;

import app.push.log.PushLog;
import app.push.track.PushTrackReporter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushFacade {
    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static final PushFacade instance = new PushFacade();
    private LuBanCommManager luBanComm;
    private Application application;
    private PushConfig config;
    /**
     * Copy-on-write, so NotificationHandler can iterate while other threads add or remove
     * listeners; each iteration sees a snapshot.
     */
    private List<PushListener> listeners = new CopyOnWriteArrayList<>();
    private InkePushLoader inkePush;
    /**
     * Set by init from the config; every later register and unregister loop walks this list.
     */
    private List<VendorPushPlugin> vendorPlugins;

    private PushFacade() {

    }

    public static PushFacade getInstance() {
        return instance;
    }

    public void init(Application application, LuBanCommManager luBanComm, PushConfig config) {
        PushLog.logInfo("PushFacade", "init :" + config);
        this.application = application;
        this.luBanComm = luBanComm;
        this.config = config;

        // Notification channels exist only from API 26 (O); older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                config.createNotificationChannel(notificationManager);
            }
        }

        PushTrackReporter.trackPushSwitch(application);

        // Built only when the config enables it and a manager was passed, because it is later
        // registered as that manager's push observer.
        if (config.isOpenInkePush() && luBanComm != null) {
            inkePush = new InkePushLoader(application);
        }

        // Read-only view over the config's list, so the facade never changes which plugins it
        // drives.
        vendorPlugins = Collections.unmodifiableList(config.getVendorPushPlugins());
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.register(application);
        }
    }

    /**
     * 根据deviceId进行push注册相关处理
     */
    public void registerByDeviceId() {
        // config is set only by init, so a null here means init has not run yet.
        if (getPushConfig() == null) {
            IKLog.e("PushFacade", "registerByDeviceId getPushConfig() is null, please int sdk first", new Object[0]);
            return;
        }
        PushLog.logInfo("PushFacade", "registerByDeviceId");
        // Registration waits for the smid; realRegisterByDeviceId runs whenever the config invokes
        // the callback.
        getPushConfig().getSmidAsync(this::realRegisterByDeviceId);
    }

    /**
     * Runs when getSmidAsync delivers the smid; the smid is logged only, and each vendor plugin is
     * asked to register.
     */
    private void realRegisterByDeviceId(String smid) {
        PushLog.logInfo("PushFacade", "realRegisterByDeviceId, smid: " + smid);
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.register(application);
        }
    }

    public void addListener(PushListener pushListener) {
        listeners.add(pushListener);
    }

    public void removeListener(PushListener pushListener) {
        listeners.remove(pushListener);
    }

    public List<PushListener> getListeners() {
        return listeners;
    }

    /**
     * 在登陆成功后进行推送的注册
     *
     * @param uid 登陆的用户ID
     */
    public void registerWhenLogin(long uid) {
        PushLog.logInfo("PushFacade", "registerWhenLogin uid:" + uid);
        // The lambda captures uid, so the login registration still knows the user when the smid
        // arrives later.
        getPushConfig().getSmidAsync(smidString -> realRegisterWhenLogin(uid, smidString));
    }

    private void realRegisterWhenLogin(long uid, String smid) {
        PushLog.logInfo("PushFacade", "realRegisterWhenLogin uid:" + uid + ",  smid: " + smid);
        // inkePush is null when init found Inke push off or no manager, so the observer is then
        // skipped.
        if (luBanComm != null && inkePush != null) {
            luBanComm.registerPushMsgObserver(inkePush);
        }

        // Unlike the register call in init, registerDelayed also receives the logged-in uid.
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.registerDelayed(application, uid);
        }
    }

    /**
     * 用户在登出的时候取消推送消息监听, 并处理各厂商通道和注册信息
     *
     * @param channelType 注册的消息通道
     */
    public void unRegisterWhenLogout(int channelType) {
        PushLog.logInfo("PushFacade", "unRegisterWhenLogout" + channelType);

        // Mirrors the observer registration in realRegisterWhenLogin and is skipped under the same
        // null conditions.
        if (luBanComm != null && inkePush != null) {
            luBanComm.unregisterPushMsgObserver(inkePush);
        }

        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.unregisterDelayed(application, channelType);
        }

        // Runs after every plugin has been told to unregister, with the same channelType.
        RegisterHelper.unRegister(application, channelType);
    }

    public PushConfig getPushConfig() {
        return config;
    }

    /**
     * The flag is static in PushLog, so it governs all push logging, not just this facade.
     */
    public void setLogEnabled(boolean enabled) {
        PushLog.setEnabled(enabled);
    }

    /**
     * Supplied by the host app to init; provides the smid, notification channel, Inke switch and
     * vendor plugins used above.
     */
    public interface PushConfig {
        String getSmid();

        void getSmidAsync(Consumer<String> callback);

        String getAppId();

        String getRegisterUrl();

        Map<String, String> getAtomMap();

        boolean isOpenInkePush();

        void createNotificationChannel(NotificationManager manager);

        List<VendorPushPlugin> getVendorPushPlugins();

    }
}
