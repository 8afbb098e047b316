/*
 * Ensures IKNetworkManager runs on an OkHttp client that has the signing interceptor and the
 * network-quality event listener. If the manager already has a client, that client is rebuilt with
 * whichever of the two is missing. Otherwise a new client is built with timeouts, a disk cache and
 * the SSLFactory socket settings.
 */
package app.sdk.network;

import android.content.Context;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.utils.SSLFactory;

import app.network.quality.NetworkQualityEventListener;
import net.dravetec.SecureSignInterceptor;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class NetworkInitializer {

    private static OkHttpClient buildClient(final Context context) {
        // Falls back to the files directory when there is no cache directory.
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getFilesDir();
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new SecureSignInterceptor(context));
        // Connecting may take 15 seconds; each read or write may take 20.
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB HTTP response cache.
        builder.cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024));
        builder.sslSocketFactory(SSLFactory.sslContext.getSocketFactory(), SSLFactory.xtm);
        builder.eventListenerFactory(NetworkQualityEventListener.FACTORY);
        return builder.build();
    }

    public static void initNetwork(final Context context) {
        OkHttpClient client = IKNetworkManager.getInstance().getClient();
        if (client == null) {
            client = buildClient(context);
        } else {
            // A pre-existing client keeps its own settings; only the signing interceptor and
            // listener factory are ensured.
            client = attachInterceptors(client, context);
        }
        // The rebuilt or new client replaces whatever the manager held before.
        IKNetworkManager.getInstance().init(client);
    }

    private static OkHttpClient attachInterceptors(final OkHttpClient client, final Context context) {
        // Checking first avoids adding a second signing interceptor if one is already present.
        boolean hasSecureSignInterceptor = hasSecureSignInterceptor(client.interceptors());
        EventListener.Factory current = client.eventListenerFactory();
        // Any other listener factory is replaced, not chained, when it is not this exact factory.
        boolean needReplaceEventListener = !NetworkQualityEventListener.FACTORY.equals(current);

        // newBuilder starts from the existing client's configuration, and build returns a new
        // client.
        OkHttpClient.Builder newBuilder = client.newBuilder();
        if (!hasSecureSignInterceptor) {
            newBuilder.addInterceptor(new SecureSignInterceptor(context));
        }
        if (needReplaceEventListener) {
            newBuilder.eventListenerFactory(NetworkQualityEventListener.FACTORY);
        }
        return newBuilder.build();
    }

    /**
     * A null list counts as empty; instanceof also matches subclasses of SecureSignInterceptor.
     */
    private static boolean hasSecureSignInterceptor(final List<Interceptor> list) {
        if (list != null) {
            for (Interceptor item : list) {
                if (item instanceof SecureSignInterceptor) {
                    return true;
                }
            }
        }
        return false;
    }
}
