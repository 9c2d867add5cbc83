/* Stand-in for the platform's message lookup (bof.util.MessageHelper, not part of this product). */
package bof.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up localized messages in the resource bundle named after a class (e.g.
 * com/galtanor/ManageReportErrorCode.properties, _zh_CN variants); the key itself is the fallback.
 */
public final class MessageHelper {

	private static final ConcurrentHashMap<String, MessageHelper> HELPERS = new ConcurrentHashMap<String, MessageHelper>();

	private final String baseName;
	private final ClassLoader loader;

	private MessageHelper(Class<?> cls) {
		this.baseName = cls.getName();
		this.loader = cls.getClassLoader();
	}

	public static MessageHelper getInstance(Class<?> cls) {
		MessageHelper h = HELPERS.get(cls.getName());
		if (h == null) {
			h = new MessageHelper(cls);
			MessageHelper old = HELPERS.putIfAbsent(cls.getName(), h);
			if (old != null) {
				h = old;
			}
		}
		return h;
	}

	public String getMessage(String key) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(),
					loader == null ? MessageHelper.class.getClassLoader() : loader);
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// no bundle: fall back to the key
		}
		return key;
	}
}
