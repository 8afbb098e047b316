/*
 * Process-wide singleton that sets up the SDK in two phases, each guarded so it runs at most once.
 * init stores the context and wires locale, environment, network quality, stats, tracker,
 * auto-track and the HTTP client, with stats upload and tracking left off. initNotificationChannel
 * must come after init. It starts the atom manager, turns on stats upload and tracking, and
 * initializes the LuBan comm layer.
 */
package app.sdk;

import android.content.Context;

import com.wellara.luban.comm.api.NotificationChannelParams;
import com.quavatro.iknetevaluator.IkNetQualityEvaluator;

import app.luban.LuBanInitializer;
import app.sdk.autotrack.AutoTrackInitializer;
import app.sdk.locale.AtomLocaleHelper;
import app.sdk.network.NetworkInitializer;
import app.sdk.stats.StatsInitializer;
import app.sdk.tracker.TrackerInitializer;
import obmemex.ObmeMexManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean channelInitialized = new AtomicBoolean(false);

    private Context appContext;


    private SdkInitializer() {
    }

    public static SdkInitializer getInstance() {
        return instance;
    }

    public void init(final Context context) {
        // compareAndSet makes only the first call proceed, even under concurrent calls; later
        // calls return without using their context.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        if (appContext != null) {
            return;
        }
        appContext = context;
        AtomLocaleHelper.initAtom(context);

        // Must precede StatsInitializer.init, which reads the environment value set here.
        ObmeMexManager.initEnvironment(context);

        IkNetQualityEvaluator.getInstance().init(context);

        StatsInitializer.init(context);

        TrackerInitializer.init(context);

        AutoTrackInitializer.init(context);

        NetworkInitializer.initNetwork(context);
    }


    public void initNotificationChannel(final NotificationChannelParams params) {
        // Only the first call runs; it requires init to have stored a context, otherwise it throws
        // IllegalStateException.
        if (!channelInitialized.compareAndSet(false, true)) {
            return;
        }

        if (appContext == null) {
            throw new IllegalStateException("You must call this method after initBeforeAppCreated method called !!");
        }

        AtomLocaleHelper.initAtomManager();

        // Stats polling and tracking were started paused in init and are switched on only here.
        StatsInitializer.enableUpload();

        TrackerInitializer.enable();

        LuBanInitializer.initLuBanComm(appContext, params);

    }

}
