/*
 * Keeps one service-info JSON document in SharedPreferences, with a bundled asset file serving as
 * both the default value and the fallback when stored data is not a valid model. The constructor
 * derives a cache file name and a preferences key from one name, checks the asset, and opens a
 * StringStore whose default is the asset text. save serializes a model through writeStore, while
 * load reads the store and falls back to the asset. A ServiceInfoManager context must exist first.
 */
package app.serviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.JsonParser;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import app.prefs.PreferenceStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

class ServiceInfoStorage {

    private PreferenceStore.StringStore store;
    private String defaultFile;

    private ServiceInfoStorage(String defaultFileName) {
        Context context = ServiceInfoManager.getInstance().getContext();
        defaultFile = ServiceInfoUtils.toCacheFileName(defaultFileName);
        String key = ServiceInfoUtils.toCacheKey(defaultFileName);

        Preconditions.checkPreconditionValue(context != null, "Service info manager need initialize first.");
        Preconditions.checkPreconditionValue(!TextUtils.isEmpty(defaultFile), "Can't get default file!");
        Preconditions.checkPreconditionValue(!TextUtils.isEmpty(key), "Storage key is empty!");
        // The message lambda runs only on failure, so the asset is read a second time just to
        // build a diagnostic, and the full content goes in only in debug mode.
        Preconditions.checkPreconditionLazy(
                () -> ServiceInfoModel.isValid(ServiceInfoModel.fromJson(readAssetFile(defaultFile))),
                () -> ServiceInfoManager.getInstance().isDebugMode()
                        ? "Assert file has no service info \t " +
                        " file content is -> " + readAssetFile(defaultFile)
                        : "Assert file has no service info");

        // With a context, a preferences file named after the key holds the entry; otherwise it
        // goes into PreferenceStore's shared file. Either way the asset text is the default, so
        // get() returns it until something is saved.
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
            String defaultJson = readAssetFile(defaultFile);
            store = PreferenceStore.open(preferences, key, defaultJson);
        } else {
            String defaultJson = readAssetFile(defaultFile);
            store = PreferenceStore.open(key, defaultJson);
        }
    }

    static ServiceInfoStorage create(String defaultFileName) {
        return new ServiceInfoStorage(defaultFileName);
    }

    /**
     * Returns null when store was not created; otherwise the stored JSON or, if nothing is saved,
     * the asset text.
     */
    private String readStore() {
        Preconditions.checkPreconditionValue(store != null, "mStore is null, caused by sp acquired error.");
        String json = null;
        if (store != null) {
            json = store.get();
        }
        return json;
    }

    /**
     * Rejects text that does not parse as JSON before writing, then confirms the read-back equals
     * the input; because StringStore.set skips equal values, an unchanged document passes without
     * a disk write.
     */
    private void writeStore(String json) {
        Preconditions.checkPreconditionValue(store != null, "mStore is null, caused by sp acquirement error.");
        Preconditions.checkPrecondition(() -> new JsonParser().parse(json) != null, "json format error.");
        if (store != null) {
            store.set(json);
            Preconditions.checkPostcondition(() -> json.equals(readStore()),
                    "IOError occurred, appearance is the wrote content"
                            + " is different with what is read");
        }
    }

    /**
     * Returns false for a null model or an empty serialization without touching storage; true is
     * returned once writeStore has been called.
     */
    boolean save(ServiceInfoModel model) {
        if (model == null) {
            return false;
        }
        String json = model.toJson();
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        Preconditions.checkPreconditionValue(store != null, "Can't get sp.");
        writeStore(json);
        Preconditions.checkPostcondition(() -> json.equals(store.get()),
                "Write to disk error, content is modified !!! this is not same with origin data!!!");
        return true;
    }

    ServiceInfoModel load() {
        Preconditions.checkPreconditionValue(store != null, "Can't get sp.");
        String json = readStore();
        Preconditions.checkPreconditionValue(!TextUtils.isEmpty(json), "Can't find a valid json from sp or assert file!");
        // If the stored text parses to an invalid model, the asset is parsed afresh, so a bad
        // saved entry is bypassed for this load but left in place.
        ServiceInfoModel model = ServiceInfoModel.fromJson(json);
        if (!ServiceInfoModel.isValid(model)) {
            model = ServiceInfoModel.fromJson(readAssetFile(defaultFile));
        }

        // The message builder runs only when the model is still invalid; it counts servers in the
        // stored and asset JSON, using 0 when any level is null, and appends both raw texts in
        // debug mode.
        Preconditions.checkPostconditionLazy(ServiceInfoModel.isValid(model), () -> {
            String js = readStore();
            String jsonDef = readAssetFile(defaultFile);
            ServiceInfoModel modelJs = ServiceInfoModel.fromJson(js);
            ServiceInfoModel modelDef = ServiceInfoModel.fromJson(jsonDef);

            return String.format(Locale.US,
                    "Got an invalid service info model !! "
                            + "parse failed or empty data otherwise "
                            + "assert file is not matched with baseUrl "
                            + "???? check them please !!! "
                            + "\t k-v size from sp: %d; "
                            + " k-v size from backup file: %d",
                    modelJs != null && modelJs.data != null && modelJs.data.servers != null ? modelJs.data.servers.size() : 0,
                    modelDef != null && modelDef.data != null && modelDef.data.servers != null ? modelDef.data.servers.size() : 0
            ) + (ServiceInfoManager.getInstance().isDebugMode() ?
                    "\n\n sp content -> " + js + "\n\n assert file content  d-> " + jsonDef : "");
        });

        return model;
    }

    /**
     * Returns the empty string when there is no context or AssetManager, or when opening the asset
     * fails; failures are reported through a postcondition check with the exception class and
     * cause.
     */
    private static String readAssetFile(String fileName) {
        Context context = ServiceInfoManager.getInstance().getContext();
        Preconditions.checkPreconditionValue(context != null, "init service info manager first.");
        String json = "";
        if (context != null) {
            AssetManager am = context.getAssets();
            if (am != null) {
                try {
                    InputStream is = am.open(fileName);
                    json = readStream(is);
                } catch (Exception e) {
                    Preconditions.checkPostconditionValue(false,
                            "read assert file failed. Caused by "
                                    + e.getClass() + " -> " + e.getCause());
                    e.printStackTrace();
                }
            } else {
                Preconditions.checkPostconditionValue(false,
                        "read assert file failed. Caused by can't get assertManager.");
            }
        }
        return json;
    }

    private static String readStream(final InputStream inputStream) {
        // try-with-resources closes the reader and with it the asset stream; InputStreamReader
        // decodes with the platform default charset, and text is gathered in 1024-char chunks
        // until read returns -1.
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, len);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            Preconditions.checkPostconditionValue(false,
                    "Read Input Stream Error! Caused by "
                            + e.getClass() + " -> " + e.getCause());
            e.printStackTrace();
        }

        return "";
    }

}
