/*
 * Holds the service base URL and token for each environment, read from app string resources and
 * manifest meta-data, plus the environment name remembered in shared preferences. load reads
 * everything, builds the store and validates it, throwing Error when a URL is missing or a name is
 * unknown. The getters resolve the current environment in this order: the cached value, then the
 * remembered name, then the default. reset clears the saved preferences and falls back to the
 * default.
 */
package com.quavatro.ingkee.obmemex.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import obmemex.util.ObmeMexLog;
import obmemex.util.MetaDataReader;
import obmemex.util.ResourceReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class EnvironmentStore {

    /**
     * 测试环境
     */
    private static final String QA_ENV = IKEnvironment.QA.getName();

    /**
     * beta环境
     */
    private static final String BETA_ENV = IKEnvironment.Beta.getName();

    /**
     * 线上环境
     */
    private static final String PRODUCTION_ENV = IKEnvironment.Production.getName();

    /**
     * These keys are looked up in the manifest meta-data; with the names above they become
     * "obmemex_qa", "obmemex_production" and "obmemex_beta".
     */
    private static final String QA_KEY = "obmemex_" + QA_ENV;

    private static final String PRODUCTION_KEY = "obmemex_" + PRODUCTION_ENV;

    private static final String BETA_KEY = "obmemex_" + BETA_ENV;

    /**
     * Holds the name stored under "current_env" in the "obmemex_config" preferences. It is null
     * when nothing was stored or after reset. It is volatile, so a reset on one thread is seen by
     * readers on other threads.
     */
    private volatile String historyEnvName;

    /**
     * Set in the constructor and by reset; getCurrentEnv returns it whenever it is non-null.
     */
    private volatile IKEnvironment currentEnv;

    private final String defaultEnvName;

    private final HashMap<String, String> urlMap;

    private final HashMap<String, String> tokenMap;

    private EnvironmentStore(String defaultEnvName, String historyEnvName, HashMap<String, String> urlMap, HashMap<String, String> tokenMap,
                             HashMap<String, Map<String, Object>> configListMap) {
        this.defaultEnvName = defaultEnvName;
        this.historyEnvName = historyEnvName;
        this.urlMap = urlMap;
        this.tokenMap = tokenMap;
        // currentEnv is still null here, so this resolves the history name, else the default.
        // IKEnvironment.get throws Error for an unknown or null name, so such a name fails here,
        // before validate runs.
        this.currentEnv = getCurrentEnv();
    }

    /**
     * Reads a comma-separated list of config names for one environment, such as "a, b" under
     * "obmemex_qa_config", then loads each value from resource "obmemex_qa_a" and so on.
     */
    private static Map<String, Object> loadEnvConfig(Context ctx, String envName) {
        HashMap<String, Object> map = new HashMap<>();
        String key = String.format("obmemex_%s_config", envName);
        // The string resource is tried first; meta-data is read only when the resource is empty or
        // absent.
        String config = ResourceReader.getStringResource(ctx, key);
        if (TextUtils.isEmpty(config)) {
            Bundle bundle = MetaDataReader.readMetaData(ctx);
            config = (String) bundle.get(key);
        }

        if (TextUtils.isEmpty(config)) {
            return map;
        }

        // For example, "a, ,b" splits into "a", " " and "b"; the blank middle entry is skipped
        // after trimming.
        String[] splits = config.split(",");
        if (0 < splits.length) {
            for (String split : splits) {
                if (split == null) {
                    continue;
                }
                String name = split.trim();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                Object data = ResourceReader.getResourceValue(ctx, String.format("obmemex_%s_%s", envName, name));
                // A name whose value cannot be found is logged and left out, so the map holds only
                // the names that resolved.
                if (data == null) {
                    ObmeMexLog.logError("IKEnvironmentConfig", String.format("Can't find config of %s env, whose name is %s", envName, name));
                } else {
                    map.put(name, data);
                }
            }
        }

        return map;
    }

    static EnvironmentStore load(Context context) {
        // 从SharedPreferences读取已有配置
        SharedPreferences sp = context.getSharedPreferences("obmemex_config", Context.MODE_PRIVATE);
        // 读取默认配置
        Bundle bundle = MetaDataReader.readMetaData(context);

        // 尝试读取历史环境名称
        String historyEnvName = sp == null ? null : sp.getString("current_env", null);
        // 读取默认环境名称
        String defaultEnvName = (String) bundle.get("obmemex_default");
        // 读取测试环境的基地址
        String qaUrl = (String) bundle.get(QA_KEY);
        // 读取测试环境的Token
        String qaToken = loadToken(context, QA_ENV);
        // 读取线上环境的基地址
        String prodUrl = (String) bundle.get(PRODUCTION_KEY);
        // 读取线上环境的Token
        String prodToken = loadToken(context, PRODUCTION_ENV);
        // 读取预览环境的基地址
        String prevUrl = (String) bundle.get(BETA_KEY);
        // 读取预览环境的Token
        String prevToken = loadToken(context, BETA_ENV);

        // Every map gets all three keys even when a value is null; validate then rejects an empty
        // URL for any supported environment.
        HashMap<String, String> urlMap = new HashMap<>();
        urlMap.put(QA_ENV, qaUrl);
        urlMap.put(PRODUCTION_ENV, prodUrl);
        urlMap.put(BETA_ENV, prevUrl);

        HashMap<String, String> tokenMap = new HashMap<>();
        tokenMap.put(QA_ENV, qaToken);
        tokenMap.put(PRODUCTION_ENV, prodToken);
        tokenMap.put(BETA_ENV, prevToken);

        HashMap<String, Map<String, Object>> configListMap = new HashMap<>();
        configListMap.put(QA_ENV, loadEnvConfig(context, QA_ENV));
        configListMap.put(PRODUCTION_ENV, loadEnvConfig(context, PRODUCTION_ENV));
        configListMap.put(BETA_ENV, loadEnvConfig(context, BETA_ENV));

        EnvironmentStore instance = new EnvironmentStore(defaultEnvName, historyEnvName, urlMap, tokenMap, configListMap);
        // Runs only after the constructor has already resolved the current environment.
        instance.validate();

        return instance;
    }

    /**
     * Throws Error rather than Exception, so callers that catch Exception do not stop these
     * configuration failures. It checks that every supported name is non-empty and has a non-empty
     * URL, that the default name is supported, and that the history name is supported when it is
     * set.
     */
    private void validate() {
        Set<String> supportedEnv = IKEnvironment.getSupportedEnv();
        for (String name : supportedEnv) {
            if (TextUtils.isEmpty(name)) {
                throw new Error("发现存在名称为空或null的环境");
            }

            if (!urlMap.containsKey(name)) {
                throw new Error(String.format("未配置 %s 环境的ServiceInfo基地址!!", name));
            }

            if (TextUtils.isEmpty(urlMap.get(name))) {
                throw new Error(String.format("%s环境的ServiceInfo基地址不能配置为空!!", name));
            }
        }

        if (!supportedEnv.contains(defaultEnvName)) {
            throw new Error(String.format("无法识别默认环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", defaultEnvName, supportedEnv));
        }

        if (historyEnvName != null && !supportedEnv.contains(historyEnvName)) {
            throw new Error(String.format("无法识别历史环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", historyEnvName, supportedEnv));
        }
    }

    String getServiceUrl() {
        IKEnvironment env = getCurrentEnv();
        String url = getUrl(env);

        if (url == null) {
            throw new Error("未能找到当前环境对应的ServiceInfo基地址");
        }
        return url;
    }

    IKEnvironment getDefaultEnv() {
        return IKEnvironment.get(defaultEnvName);
    }

    IKEnvironment getHistoryEnv() {
        // Copying the volatile field into a local makes the null check and the lookup use the same
        // value.
        String name = historyEnvName;
        if (name != null) {
            return IKEnvironment.get(name);
        }
        return null;
    }

    IKEnvironment getCurrentEnv() {
        IKEnvironment env = currentEnv;
        if (env != null) {
            return env;
        }
        IKEnvironment historyEnv = getHistoryEnv();
        if (historyEnv != null) {
            return historyEnv;
        }
        return getDefaultEnv();
    }

    /**
     * The lookup is by the lowercase name, matching the keys put into urlMap by load.
     */
    String getUrl(IKEnvironment env) {
        String envName = env.getName();
        return urlMap.get(envName);
    }

    /**
     * commit() writes synchronously, so the cleared preferences are on disk before the in-memory
     * fields change; the annotation silences the lint hint to use apply().
     */
    @SuppressLint("ApplySharedPref")
    void reset(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("obmemex_config", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().clear().commit();
        }
        historyEnvName = null;
        currentEnv = getDefaultEnv();
    }

    private static String loadToken(Context context, String envName) {
        String fieldName = String.format("obmemex_%s_token", envName);

        // 先尝试从资源文件的字符串资源读取
        String token = ResourceReader.getStringResource(context, fieldName);
        // Only null triggers the meta-data fallback, so an empty string resource is returned as
        // is, unlike in loadEnvConfig.
        if (token == null) {
            // 如果无法从资源文件的字符串获取
            token = (String) MetaDataReader.readMetaData(context).get(fieldName);
        }

        return token;
    }

    String getToken() {
        IKEnvironment env = getCurrentEnv();
        String environmentName = env.getName();
        // Returns null when neither the string resources nor the meta-data define a token for the
        // current environment.
        return tokenMap.get(environmentName);
    }
}
