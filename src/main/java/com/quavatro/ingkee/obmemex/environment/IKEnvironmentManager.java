/*
 * A process-wide singleton that owns the EnvironmentStore. init must be called first: it loads the
 * store from the application context and, when the app was updated since the recorded install,
 * resets the saved environment to the default. It then pushes the current token into AtomManager.
 * The public getters check that init has run and delegate to the store, throwing RuntimeException
 * before init.
 */
package com.quavatro.ingkee.obmemex.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;

import obmemex.util.ObmeMexLog;
import obmemex.util.InstallHistoryChecker;


/**
 *
 * 中台管理环境的具体实现
 */
public class IKEnvironmentManager {

    /**
     * The singleton keeps a Context; init stores the application context when one is available.
     */
    @SuppressLint("StaticFieldLeak")
    private static final IKEnvironmentManager INSTANCE = new IKEnvironmentManager();

    private EnvironmentStore store;
    private Context context;

    private IKEnvironmentManager() {
    }

    /**
     * store and context are both assigned in init, so either being null means init has not
     * completed.
     */
    private void checkInitialized() {
        if (this.store == null) {
            throw new RuntimeException("IKEnvironmentManager未初始化");
        }
        // noinspection ConstantConditions
        if (this.context == null) {
            throw new RuntimeException("Context 不能为空");
        }
    }

    public static IKEnvironmentManager getInstance() {
        return INSTANCE;
    }

    private void updateAtomToken() {
        checkInitialized();
        String token = store.getToken();
        // An empty or missing token leaves the Atom token unchanged.
        if (!TextUtils.isEmpty(token)) {
            // 如果token不为空字符串, 更新Atom中的token
            AtomManager.AtomBuilder atomBuilder = AtomManager.getInstance().newBuilder();
            atomBuilder.setToken(token);
            atomBuilder.apply();

            ObmeMexLog.logInfo("已更新 ik_token");
        }
    }

    private void syncAtomToken() {
        // 刷新IK_TOKEN
        updateAtomToken();
    }

    public void init(Context context) {
        // A second call is ignored, so the first context and store stay in use.
        if (this.store != null) {
            // 无需重复初始化
            ObmeMexLog.logWarning("无需重复初始化");
            return;
        }

        Context ctx = context;
        // Prefers the application context so the singleton does not hold on to an Activity.
        Context appCtx = context.getApplicationContext();
        if (appCtx != null) {
            ctx = appCtx;
        }

        EnvironmentStore store = EnvironmentStore.load(ctx);

        boolean mayReinstall = InstallHistoryChecker.hasChangedSinceInstall(ctx);
        // The environment is reset only when both install checks report a change.
        if (mayReinstall) {
            boolean upDated = InstallHistoryChecker.isUpdatedSinceRecord(ctx);
            if (upDated) {
                // 应用在覆盖安装后首次打开, 使用默认环境并清理缓存
                IKEnvironment historyEnv = store.getHistoryEnv();
                store.reset(ctx);
                ObmeMexLog.logInfo(String.format("应用在覆盖安装后首次打开, 强制使用默认环境并清理缓存, 被清理的历史环境缓存=%s", historyEnv));
            }
        }

        // Both fields must be set before syncAtomToken, since updateAtomToken calls
        // checkInitialized.
        this.context = ctx;
        this.store = store;

        syncAtomToken();

        ObmeMexLog.logInfo(String.format("完成初始化, 当前环境=%s (默认环境=%s)", getCurrentEnv(), getDefaultEnv()));
    }

    public String getServiceUrl() {
        checkInitialized();
        return store.getServiceUrl();
    }

    public IKEnvironment getDefaultEnv() {
        checkInitialized();
        return store.getDefaultEnv();
    }

    public IKEnvironment getCurrentEnv() {
        checkInitialized();
        return store.getCurrentEnv();
    }
}
