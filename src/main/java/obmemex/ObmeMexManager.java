package obmemex;

import android.content.Context;

import com.quavatro.ingkee.obmemex.environment.IKEnvironmentManager;

/**
 * Static entry to the environment (production, qa or beta) kept by IKEnvironmentManager.
 */
public class ObmeMexManager {

    public static void initEnvironment(Context context) {
        // Both methods use the IKEnvironmentManager singleton, so this init holds for the whole
        // process.
        IKEnvironmentManager.getInstance().init(context);
    }

    /**
     * The service-info base URL of the current environment; throws before initEnvironment.
     */
    public static String getEnvironmentValue() {
        return IKEnvironmentManager.getInstance().getServiceUrl();
    }
}
