/*
 * A process-wide singleton turns app behavior into tracking records sent through Trackers, each
 * tagged with the configured biz string. initAutoTrack stores the application context and config,
 * creates the behavior monitor, and registers listeners for page open, page close, click and
 * foreground/background changes. It also starts a one-minute heartbeat timer and fetches a list of
 * regex patterns from configUrl. Until that list arrives, every page and click passes
 * autoTrackUpload. Once it arrives, only names that fully match a pattern are sent. The public
 * send methods, apart from sendHeartBeat, return early until initFlag is set at the end of the
 * first full initialization.
 */
package com.quavatro.ingkee.autotrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.autotrack.model.AutoTrackConfigModel;
import com.quavatro.ingkee.autotrack.model.TrackAppClick;
import com.quavatro.ingkee.autotrack.model.TrackAppEnd;
import com.quavatro.ingkee.autotrack.model.TrackAppStart;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenIn;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenLeave;
import com.quavatro.ingkee.autotrack.model.TrackHeartBeat;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.biz.XPathFinder;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.tracker.TrackerAtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoTrackManager {

    private static final String TAG = "AutoTrackManager";
    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AutoTrackManager sInstance = new AutoTrackManager();
    /**
     * This holds the application context rather than the caller's. It is replaced on every
     * non-null initAutoTrack call, even a repeated one.
     */
    private volatile Context mContext;

    private AutoTrackConfig mAutoTrackConfig;

    /**
     * This is set only as the last step of the first complete initAutoTrack. Once it is true,
     * mAutoTrackConfig is non-null, because init returns on a null config and refresh only assigns
     * non-null configs.
     */
    private volatile boolean initFlag = false;

    private SharedPreferences mSharedPreferences;
    /**
     * It starts true, is overwritten from the "first_install" preference during init, and is
     * cleared after the first foreground start is reported.
     */
    private boolean isFirstInstall;

    private BehaviorMonitor mBehaviorMonitor;

    private Timer mHeartBeatTimer;

    /**
     * This is the uid for which refreshAutoTrackConfig last sent a heartbeat, starting empty.
     */
    private String mUid = "";

    /**
     * Null means no pattern list has been fetched yet. The network callback swaps in a fully built
     * set instead of mutating this one, so readers on other threads never see a half-filled set.
     */
    private volatile HashSet<String> mAutoTracks;

    private AutoTrackManager() {
        // 单例内部构造方法
        isFirstInstall = true;
    }

    /**
     * A null set allows everything. An empty fetched set allows nothing. Otherwise a path is
     * allowed when any pattern matches it. With the pattern "Main.*", the path "MainActivity"
     * returns true and "Settings" returns false.
     */
    private boolean autoTrackUpload(String path) {
        if (mAutoTracks != null) {
            if (!mAutoTracks.isEmpty()) {
                Iterator<String> iterator = mAutoTracks.iterator();
                while (iterator.hasNext()) {
                    String s = iterator.next();
                    if (matchViewOrPage(s, path)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public static AutoTrackManager getInstance() {
        return sInstance;
    }

    /**
     * target is compiled as a regex on every call and must match the whole content through
     * matches(), not a substring. Empty or null content never matches.
     */
    private boolean matchViewOrPage(String target, String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return Pattern.compile(target).matcher(content).matches();
    }

    /**
     * The string is encoded from its bytes in the platform default charset. NO_WRAP keeps line
     * breaks out of the output.
     */
    private String paramBase64(String param) {
        return Base64.encodeToString(param.getBytes(), Base64.NO_WRAP);
    }

    /**
     * With no config or an empty configUrl this returns at once, leaving mAutoTracks null so all
     * events upload. The GET URL is built from configUrl plus the tracker's atom map. A failure is
     * only logged and keeps the previous set. A success with upload_event replaces the set, and
     * duplicate paths collapse into one entry.
     */
    private void startBehaviorConfig() {
        AutoTrackLogger.i("startBehaviorConfig");
        AutoTrackConfig autoTrackConfig = AutoTrackManager.getInstance().getAutoTrackConfig();
        if (autoTrackConfig == null || TextUtils.isEmpty(autoTrackConfig.configUrl)) {
            return;
        }
        Map<String, String> atomMap = TrackerAtomManager.getInstance().getAtomMap();
        String url = autoTrackConfig.configUrl;

        BaseRequest request = new BaseRequest();
        request.reqUrl = Trackers.getInstance().makeUrl(url, atomMap);
        request.reqType = IKNetworkManager.REQ_TYPE.GET;

        BaseResponse<AutoTrackConfigModel> baseResponse = new BaseResponse<>(AutoTrackConfigModel.class);

        IKNetworkManager.getInstance().getAsyncHttp(request, baseResponse, new IKNetworkManager.NetworkCallback<AutoTrackConfigModel>() {
            @Override
            public void onFailure(int error) {
                AutoTrackLogger.e("get onFailure " + error);
            }

            @Override
            public void onSuccess(AutoTrackConfigModel autoTrackConfigModel) {
                if (autoTrackConfigModel != null) {
                    if (autoTrackConfigModel.upload_event != null) {
                        HashSet<String> autoTracks = new HashSet<>();
                        for (String path : autoTrackConfigModel.upload_event) {
                            autoTracks.add(path);
                            AutoTrackLogger.d("add path " + path);
                        }
                        mAutoTracks = autoTracks;
                    }
                }
                if (autoTrackConfigModel != null) {
                    AutoTrackLogger.d("get onSuccess " + autoTrackConfigModel.error_msg + " " + autoTrackConfigModel.dm_error);
                }
            }
        });
    }

    /**
     * mBehaviorMonitor must have been created first, because startMonitor is called on it whether
     * or not the null case is logged.
     */
    private void startBehaviorMonitor() {
        if (mBehaviorMonitor == null) {
            AutoTrackLogger.e("BehaviorMonitor has not been inited!");
        } else {
            AutoTrackLogger.i("startBehaviorMonitor");
        }

        mBehaviorMonitor.startMonitor(new BehaviorMonitor.BehaviorListener() {

            @Override
            public void onBehaviorChange(BehaviorModel model) {
            }

        }, new BehaviorMonitor.PageOpenListener() {

            @Override
            public void onPageOpenEvent(PageModel model, PageModel lastModel) {

                if (model == null) {
                    return;
                }

                // Page events are filtered by page name against the fetched patterns.
                if (!AutoTrackManager.getInstance().autoTrackUpload(model.pageName)) {
                    return;
                }

                TrackAppViewScreenIn trackAppViewScreenIn = new TrackAppViewScreenIn();
                if (model != null) {
                    AutoTrackLogger.d("open page name : " + model.pageName);
                    AutoTrackLogger.d("open page time : " + model.startTime);
                    trackAppViewScreenIn.screen_name = model.pageName;
                    trackAppViewScreenIn.screen_time = String.valueOf(model.startTime);
                } else {
                    AutoTrackLogger.e("impossible");
                    trackAppViewScreenIn.screen_name = "unknown";
                    trackAppViewScreenIn.screen_time = "0";
                }
                // With no previous page, the referrer is reported as "Launcher" with time "0".
                if (lastModel != null) {
                    AutoTrackLogger.d("refer page name : " + lastModel.pageName);
                    AutoTrackLogger.d("refer page time : " + lastModel.startTime);
                    trackAppViewScreenIn.last_screen_name = lastModel.pageName;
                    trackAppViewScreenIn.last_screen_time = String.valueOf(lastModel.startTime);
                } else {
                    AutoTrackLogger.d("refer page name : " + "Launcher");
                    AutoTrackLogger.d("refer page time : " + "unknown");
                    trackAppViewScreenIn.last_screen_name = "Launcher";
                    trackAppViewScreenIn.last_screen_time = "0";
                }
                Log.i(TAG, "onPageOpenEvent:" + trackAppViewScreenIn);
                // A missing biz is sent as an empty string. The final true argument matches the
                // other page events, while clicks may pass false.
                String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                Trackers.getInstance().sendTrackData(trackAppViewScreenIn, biz, "app_view_screen_in", "batch", true);
            }

        }, new BehaviorMonitor.PageCloseListener() {

            @Override
            public void onPageCloseEvent(PageModel model) {

                if (model == null) {
                    return;
                }

                if (!AutoTrackManager.getInstance().autoTrackUpload(model.pageName)) {
                    return;
                }

                TrackAppViewScreenLeave trackAppViewScreenLeave = new TrackAppViewScreenLeave();
                trackAppViewScreenLeave.screen_name = model.pageName;
                // Only the end time is sent. The stay time is just logged.
                trackAppViewScreenLeave.leave_screen_time = String.valueOf(model.endTime);
                AutoTrackLogger.d("close page name : " + model.pageName);
                AutoTrackLogger.d("close page time : " + model.endTime);
                AutoTrackLogger.d("stay page time : " + model.stayTime);
                Log.e(TAG, "onPageCloseEvent:" + trackAppViewScreenLeave);
                String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                Trackers.getInstance().sendTrackData(trackAppViewScreenLeave, biz, "app_view_screen_leave", "batch", true);
            }

        }, new BehaviorMonitor.ClickEventListener() {

            @Override
            public void onClickEvent(ClickModel model, int clickCount) {
                if (model != null) {
                    AutoTrackLogger.d("user click time : " + model.clickTime);
                    AutoTrackLogger.d("user click view : " + model.simplePath);
                }
                // Clicks are filtered by the view's simple path, not by the page name.
                if (model == null || !AutoTrackManager.getInstance().autoTrackUpload(model.simplePath)) {
                    return;
                }
                TrackAppClick trackAppClick = new TrackAppClick();
                // The click is attributed to the monitor's current page. screen_name stays unset
                // when no page is known.
                if (mBehaviorMonitor != null) {
                    PageModel pageInfo = mBehaviorMonitor.getPageInfo();
                    if (pageInfo != null) {
                        trackAppClick.screen_name = pageInfo.pageName;
                    }
                }
                trackAppClick.xpath = model.simplePath;
                trackAppClick.key_id = "";
                TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
                // The retry interval defaults to 10 without a tracker config. Any positive
                // interval makes the last argument false. For example, an interval of 0 sends with
                // true.
                int retry = 10;
                if (trackerConfig != null) {
                    retry = trackerConfig.getRetryInterval();
                }
                Log.d(TAG, "onClickEvent:" + trackAppClick);
                String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                if (mAutoTrackConfig != null && retry > 0) {
                    Trackers.getInstance().sendTrackData(trackAppClick, biz, "app_click", "batch", false);
                } else {
                    Trackers.getInstance().sendTrackData(trackAppClick, biz, "app_click", "batch", true);
                }
            }

        }, new BehaviorMonitor.AppBackgroundListener() {

            @Override
            public void onAppBackground(boolean background) {
                // Going to the background reports app_end, and returning to the foreground reports
                // app_start. Both use the current wall-clock millis as strings.
                String biz = "";
                if (background) {
                    AutoTrackLogger.d("onAppBackground");
                    TrackAppEnd trackAppEnd = new TrackAppEnd();
                    trackAppEnd.end_time = String.valueOf(System.currentTimeMillis());
                    biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(trackAppEnd, biz, "app_end", "batch", true);
                } else {
                    AutoTrackLogger.d("onAppForeground");
                    TrackAppStart trackAppStart = new TrackAppStart();
                    trackAppStart.start_time = String.valueOf(System.currentTimeMillis());
                    // first_start is "1" only while isFirstInstall holds. The flag is cleared and
                    // written synchronously with commit only when preferences exist. Without them,
                    // later foregrounds would also report "1".
                    if (isFirstInstall) {
                        trackAppStart.first_start = "1";
                        if (mSharedPreferences != null) {
                            isFirstInstall = false;
                            mSharedPreferences.edit().putBoolean("first_install", isFirstInstall).commit();
                        }
                    } else {
                        trackAppStart.first_start = "0";
                    }
                    biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(trackAppStart, biz, "app_start", "batch", true);
                }
                // 心跳检测
                sendHeartBeat();
            }

        });
    }

    /**
     * initAutoTrack calls this before it sets initFlag, so on the first init the guard passes and
     * the timer is created. The first heartbeat runs immediately on the Timer thread, and later
     * ones every 60,000 ms.
     */
    private void startHeartBeat() {
        if (initFlag) {
            AutoTrackLogger.e("HeartBeat already started!");
            return;
        }
        mHeartBeatTimer = new Timer();
        mHeartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeat();
            }
        }, 0, 1000 * 60);

    }

    public AutoTrackConfig getAutoTrackConfig() {
        return mAutoTrackConfig;
    }

    public BehaviorMonitor getBehaviorMonitor() {
        return mBehaviorMonitor;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The JSON holds appid, uid when a tracker config exists, and the current page and start time,
     * falling back to "unknown" and "0". A null config returns "" without encoding. On
     * JSONException, the initial result is encoded instead of the JSON.
     */
    public String getSourceInfo() {
        if (mAutoTrackConfig == null) {
            return "";
        }
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", mAutoTrackConfig.appid);
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            if (trackerConfig != null) {
                jsonObject.put("uid", trackerConfig.getUid());
            }
            if (mBehaviorMonitor != null) {
                PageModel pageInfo = mBehaviorMonitor.getPageInfo();
                if (pageInfo != null) {
                    jsonObject.put("page", pageInfo.pageName);
                    jsonObject.put("time", String.valueOf(pageInfo.startTime));
                } else {
                    jsonObject.put("page", "unknown");
                    jsonObject.put("time", "0");
                }
            } else {
                jsonObject.put("page", "unknown");
                jsonObject.put("time", "0");
            }
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoTrackLogger.i("source_info : " + result);
        return paramBase64(result);
    }

    /**
     * This returns an empty string instead of an XPath until initialization completes.
     */
    public String getXpath(View obj) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return "";
        }
        return XPathFinder.getXpath(obj);
    }

    /**
     * Context and config are replaced before the initFlag check, so a second call swaps the config
     * without restarting the monitor or the heartbeat. The order matters: preferences load before
     * the listeners that read them, the monitor exists before startBehaviorMonitor uses it, and
     * the heartbeat starts before the flag that would block it.
     */
    public synchronized void initAutoTrack(Context context, AutoTrackConfig config) {
        if (context == null || config == null) {
            return;
        }
        this.mContext = context.getApplicationContext();
        this.mAutoTrackConfig = config;

        AutoTrackLogger.i("init config : " + config.toString());

        if (initFlag) {
            AutoTrackLogger.w("You have initialized ikautotrack!");
            return;
        }

        // A private "autotrack" preferences file keeps the first-install flag across launches. It
        // defaults to true when the key is absent.
        mSharedPreferences = mContext.getSharedPreferences("autotrack", Context.MODE_PRIVATE);
        isFirstInstall = mSharedPreferences.getBoolean("first_install", true);

        // This copies the config's debuggable setting into the global AutoTrackConstants flag.
        AutoTrackConstants.isDebug = mAutoTrackConfig.debuggable;
        // 初始化Monitor
        mBehaviorMonitor = new NewBehaviorMonitorImpl();
        // 初始化模块
        startBehaviorMonitor();
        // 开启心跳
        startHeartBeat();
        // 第三方参数配置
        startBehaviorConfig();

        // Setting the flag last lets startHeartBeat run during this call and keeps the send
        // methods blocked until setup is done.
        initFlag = true;
    }

    /**
     * Lazily initializes when a context is already known. After that, a heartbeat is sent only
     * when the uid has changed since the last refresh. For example, a switch from "" to "42" sends
     * one heartbeat, and later refreshes with "42" send none. A null config keeps the current one.
     */
    public void refreshAutoTrackConfig(AutoTrackConfig config) {
        if (config != null) {
            this.mAutoTrackConfig = config;
        }

        AutoTrackLogger.i("refresh config : " + config);

        // mContext is assigned only inside initAutoTrack, so this path reruns init with the stored
        // context and the current config.
        if (!initFlag && mContext != null) {
            initAutoTrack(mContext, mAutoTrackConfig);
        }
        if (initFlag && config != null) {
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            String uid = "";
            if (trackerConfig != null) {
                uid = trackerConfig.getUid();
            }
            // TextUtils.equals also treats two nulls as equal, so a null uid sends once and then
            // no more heartbeats until it changes.
            if (!TextUtils.equals(mUid, uid)) {
                TrackHeartBeat heartBeat = new TrackHeartBeat();
                heartBeat.time = String.valueOf(System.currentTimeMillis());
                String biz = !TextUtils.isEmpty(mAutoTrackConfig.biz) ? mAutoTrackConfig.biz : "";
                Trackers.getInstance().sendTrackData(heartBeat, biz, "app_heartbeat", "batch", true);
                // The uid is recorded only after the heartbeat is sent, so the next refresh with
                // the same uid is silent.
                mUid = uid;
            }
        }
    }

    /**
     * fragment must be non-null. Both times are fixed to "0", and the event name is
     * "app_view_screen_in".
     */
    public void sendFragmentTrackData(Object fragment) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return;
        }
        // Once initFlag is true, mAutoTrackConfig is non-null, so reading biz here is safe.
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        TrackAppViewScreenIn trackInstance = new TrackAppViewScreenIn();
        // Class.toString includes the "class " prefix. For example, a HomeFragment in com.example
        // is reported as "class com.example.HomeFragment".
        trackInstance.screen_name = fragment.getClass().toString();
        trackInstance.screen_time = "0";
        // The referrer comes from BehaviorInfoManager's current behavior model. last_screen_name
        // stays unset when there is no model or page.
        BehaviorModel behaviorModel = BehaviorInfoManager.getInstance().getCurBehaviorModel();
        if (behaviorModel != null) {
            PageModel pageModel = behaviorModel.pageModel;
            if (pageModel != null) {
                trackInstance.last_screen_name = pageModel.pageName;
                trackInstance.last_screen_time = "0";
            }
        }
        AutoTrackLogger.i("AutoTrackManager", "sendFragmentTrackData:");
        Trackers.getInstance().sendTrackData(trackInstance, biz, "app_view_screen_in", "batch", true);
    }

    /**
     * This runs from the timer thread and from the background listener without an initFlag check.
     * It expects mAutoTrackConfig to be set already.
     */
    public void sendHeartBeat() {
        TrackHeartBeat heartBeat = new TrackHeartBeat();
        heartBeat.time = String.valueOf(System.currentTimeMillis());
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        Trackers.getInstance().sendTrackData(heartBeat, biz, "app_heartbeat", "batch", true);
    }

    /**
     * Defaults isBatch to true.
     */
    public void sendTrackData(Object object, String classAlias, String event) {
        sendTrackData(object, classAlias, event, true);
    }

    /**
     * This uses the four-argument Trackers overload and passes the caller's alias and event name
     * through unchanged.
     */
    public void sendTrackData(Object object, String classAlias, String event, boolean isBatch) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return;
        }
        Trackers.getInstance().sendTrackData(object, classAlias, event, isBatch);
    }

}
