/*
 * Attaches AtomManager to a context and copies the current configuration's country and language
 * into it. initAtomManager calls the manager's init separately, and SdkInitializer runs it in its
 * second phase.
 */
package app.sdk.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quavatro.ingkee.atom.AtomManager;

import java.util.Locale;

public class AtomLocaleHelper {

    public static void initAtomManager() {
        AtomManager.getInstance().init();
    }

    /**
     * Returns null when either the resources or the configuration is missing.
     */
    private static Locale getLocale(final Context context) {
        Resources resources = context.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                return configuration.locale;
            }
        }
        return null;
    }

    public static void initAtom(final Context context) {
        AtomManager.getInstance().attach(context);
        applyLocale(context);
    }

    private static void applyLocale(final Context context) {
        Locale locale = getLocale(context);
        // Without a locale the atom country and language are left untouched; for en_US the builder
        // receives country "US" and language "en".
        if (locale != null) {
            String country = locale.getCountry();
            String language = locale.getLanguage();
            AtomManager.AtomBuilder builder = AtomManager.getInstance().newBuilder();
            builder.setCountry(country);
            builder.setLanguage(language);
            builder.apply();
        }
    }
}
