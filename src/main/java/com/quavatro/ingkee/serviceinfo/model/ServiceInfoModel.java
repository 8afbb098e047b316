/*
 * Response wrapper holding an error code, an error message and a ServersModel. It has static
 * helpers to convert to and from JSON, read the md5 and test validity. Conversion goes through a
 * nested helper that owns one Gson, built on first use and shared after that. toJson and fromJson
 * return "" or null instead of throwing on the failures they catch.
 */
package com.quavatro.ingkee.serviceinfo.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.quavatro.ingkee.base.utils.guava.Suppliers;
import com.quavatro.ingkee.logger.IKLog;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ServiceInfoModel implements Serializable {
    @SerializedName("data")
    public ServersModel data;
    @SerializedName("dm_error")
    public int dm_error;
    @SerializedName("error_msg")
    public String error_msg;

    private static class ServiceInfoJsonHelper {
        private static final Supplier<Gson> gsonSupplier = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<Gson>() {
            @Override
            public Gson get() {
                // The TypeToken subclass captures the generic type ArrayList<ServerModel>, which a
                // plain class literal cannot express, and the adapter is registered under exactly
                // that type.
                Type listType = new TypeToken<ArrayList<ServerModel>>() {}.getType();
                ListTypeAdapter<ServerModel> listTypeAdapter = new ListTypeAdapter<ServerModel>() {
                    @Override
                    protected Class<ServerModel> getItemClass() {
                        return ServerModel.class;
                    }
                };
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(listType, listTypeAdapter);
                return gsonBuilder.create();
            }
        }));

        // Serializes lists element by element with the shared Gson's adapter for the item class
        private static abstract class ListTypeAdapter<T> extends TypeAdapter<List<T>> {
            protected abstract Class<T> getItemClass();

            private ListTypeAdapter() {
            }

            /**
             * The item adapter is fetched from the shared Gson at read and write time rather than
             * at construction, because the list adapter is created while that Gson is still being
             * built.
             */
            private TypeAdapter<T> getItemAdapter() {
                return ServiceInfoJsonHelper.gsonSupplier.get().getAdapter(getItemClass());
            }

            @Override
            public void write(JsonWriter out, List<T> value) throws IOException {
                // A null list writes nothing at all, not a JSON null.
                if (value != null) {
                    out.beginArray();
                    for (T item : value) {
                        getItemAdapter().write(out, item);
                    }
                    out.endArray();
                }
            }

            @Override
            public List<T> read(JsonReader in) throws IOException {
                ArrayList<T> list = new ArrayList<>();
                // The next token must be an array start. Each element is then read with the
                // adapter for getItemClass until the array ends.
                in.beginArray();
                while (in.hasNext()) {
                    list.add(getItemAdapter().read(in));
                }
                in.endArray();
                return list;
            }
        }

        ServiceInfoJsonHelper() {
        }

        static String toJson(ServiceInfoModel model) {
            // A null model and any serialization exception both give "", and the exception case is
            // logged first.
            if (model == null) {
                return "";
            }
            try {
                return gsonSupplier.get().toJson(model);
            } catch (Exception e) {
                IKLog.e("ServiceInfo", "ServiceInfo model convert to json failed! Caused by " + e.getClass() + " -> " + e.getCause() + " \njson content is -> " + model.toString());
                e.printStackTrace();
                return "";
            }
        }

        static ServiceInfoModel fromJson(String json) {
            // Null or empty input gives null. Only JsonSyntaxException is caught and logged, so
            // any other exception from Gson reaches the caller.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                return gsonSupplier.get().fromJson(json, ServiceInfoModel.class);
            } catch (JsonSyntaxException e) {
                IKLog.e("ServiceInfo", "Parse json failed!  Caused by " + JsonSyntaxException.class + " -> " + e.getCause() + "\njson content is -> " + json);
                e.printStackTrace();
                return null;
            }
        }
    }

    public String toJson() {
        return ServiceInfoJsonHelper.toJson(this);
    }

    public static ServiceInfoModel fromJson(String json) {
        return ServiceInfoJsonHelper.fromJson(json);
    }

    @Override
    public String toString() {
        return "ServiceInfoModel{dm_error=" + this.dm_error + ", error_msg='" + this.error_msg + '\'' + ", data=" + this.data + '}';
    }

    /**
     * Returns "" when the model, its data or its md5 is null, so it never returns null.
     */
    public static String getMd5(ServiceInfoModel model) {
        String md5 = "";
        if (model != null) {
            if (!(model.data == null || model.data.md5 == null)) {
                md5 = model.data.md5;
            }
        }
        return md5;
    }

    /**
     * True only with dm_error 0 and at least one server. For example, dm_error 0 with an empty
     * server list returns false, and so does a missing data object.
     */
    public static boolean isValid(ServiceInfoModel model) {
        return model != null && model.dm_error == 0 && model.data != null && model.data.servers != null && model.data.servers.size() != 0;
    }
}
