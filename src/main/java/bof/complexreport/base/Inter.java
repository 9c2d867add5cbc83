/*
 * Looks up display text by key: getLocText asks getBundle for the properties bundle, which is
 * cached with the locale it was loaded for and reloaded whenever FRContext reports a different
 * locale; a null key gives an empty string.
 */
package bof.complexreport.base;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the web pages and dialogs: the resource bundle
 * bof/complexreport/base/locale/inter[_zh_CN].properties for the FRContext locale. An unknown
 * key is returned as is.
 */
public final class Inter {

    private static final String BUNDLE = "bof.complexreport.base.locale.inter";

    private static Locale bundleLocale = null;
    private static ResourceBundle bundle = null;

    private Inter() {
    }

    public static String getLocText(String key) {
        if (key == null) {
            return "";
        }
        ResourceBundle resourceBundle = getBundle();
        if (resourceBundle == null) {
            return key;
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException exp) {
            return key;
        }
    }

    private static synchronized ResourceBundle getBundle() {
        Locale locale = FRContext.getFRContext().getLocale();
        // A failed lookup leaves bundle null, so the next call tries to load it again.
        if (bundle == null || !locale.equals(bundleLocale)) {
            try {
                // The no-fallback control reads only properties files and never falls back to the
                // JVM default locale's bundle.
                bundle = ResourceBundle.getBundle(BUNDLE, locale, Inter.class.getClassLoader(),
                        ResourceBundle.Control.getNoFallbackControl(
                                ResourceBundle.Control.FORMAT_PROPERTIES));
            } catch (MissingResourceException exp) {
                bundle = null;
            }
            bundleLocale = locale;
        }
        return bundle;
    }
}
