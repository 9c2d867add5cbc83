/* Stand-in for the platform's repackaged json-lib 1.x JSONArray (bof.net.sf.json, not part of this product), on gson. */
package bof.net.sf.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * A JSON array with json-lib 1.x style API. fromObject turns a collection or array of beans into
 * objects of their readable properties (like json-lib: every getter, null values included; dates and
 * other JDK values as their text, enums by name).
 */
public class JSONArray {

	private static final int MAX_DEPTH = 8;

	private final JsonArray json;

	public JSONArray() {
		this(new JsonArray());
	}

	JSONArray(JsonArray json) {
		this.json = json;
	}

	/** Parses a JSON array text; errors are unchecked JSONExceptions. */
	public JSONArray(String text) {
		this(parse(text));
	}

	private static JsonArray parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return new JsonArray();
		}
		try {
			JsonElement e = JsonParser.parseString(text);
			if (!e.isJsonArray()) {
				throw new JSONException("Not a JSON array: " + text);
			}
			return e.getAsJsonArray();
		} catch (RuntimeException e) {
			if (e instanceof JSONException) {
				throw e;
			}
			throw new JSONException("Invalid JSON array: " + e.getMessage(), e);
		}
	}

	/** A JSON array from JSON text, a collection or an array (elements converted as beans); null gives []. */
	public static JSONArray fromObject(Object o) {
		if (o == null) {
			return new JSONArray();
		}
		if (o instanceof String) {
			return new JSONArray((String) o);
		}
		JsonElement e = toJson(o, 0);
		if (e.isJsonArray()) {
			return new JSONArray(e.getAsJsonArray());
		}
		JsonArray a = new JsonArray();
		a.add(e);
		return new JSONArray(a);
	}

	public int length() {
		return json.size();
	}

	public JSONObject getJSONObject(int index) {
		if (index < 0 || index >= json.size()) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		JsonElement e = json.get(index);
		if (!e.isJsonObject()) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
		}
		return new JSONObject(e.getAsJsonObject());
	}

	public String toString() {
		return json.toString();
	}

	private static JsonElement toJson(Object o, int depth) {
		if (o == null) {
			return JsonNull.INSTANCE;
		}
		if (o instanceof JsonElement) {
			return (JsonElement) o;
		}
		if (o instanceof String || o instanceof Character) {
			return new JsonPrimitive(o.toString());
		}
		if (o instanceof Boolean) {
			return new JsonPrimitive((Boolean) o);
		}
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			// Here a NaN or infinite number becomes its text, whereas json-lib rejects non-finite
			// numbers with a JSONException.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return new JsonPrimitive(o.toString());
			}
			return new JsonPrimitive((Number) o);
		}
		if (o instanceof Enum) {
			return new JsonPrimitive(((Enum<?>) o).name());
		}
		// A Date becomes its toString text here, whereas json-lib by default writes a Date as a
		// bean, an object of its getter properties.
		if (o instanceof Date || depth > MAX_DEPTH) {
			return new JsonPrimitive(o.toString());
		}
		if (o instanceof JSONObject || o instanceof JSONArray) {
			return JsonParser.parseString(o.toString());
		}
		if (o instanceof Map) {
			JsonObject obj = new JsonObject();
			for (Map.Entry<?, ?> en : ((Map<?, ?>) o).entrySet()) {
				obj.add(String.valueOf(en.getKey()), toJson(en.getValue(), depth + 1));
			}
			return obj;
		}
		if (o instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) o) {
				a.add(toJson(x, depth + 1));
			}
			return a;
		}
		if (o.getClass().isArray()) {
			JsonArray a = new JsonArray();
			for (int i = 0; i < Array.getLength(o); i++) {
				a.add(toJson(Array.get(o, i), depth + 1));
			}
			return a;
		}
		String cn = o.getClass().getName();
		if (cn.startsWith("java.") || cn.startsWith("javax.")) {
			return new JsonPrimitive(o.toString());
		}
		JsonObject obj = new JsonObject();
		try {
			BeanInfo info = Introspector.getBeanInfo(o.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				if (read == null || read.getParameterTypes().length != 0) {
					continue;
				}
				try {
					obj.add(pd.getName(), toJson(read.invoke(o), depth + 1));
				} catch (Exception ex) {
					// a property that cannot be read is left out
				}
			}
		} catch (Exception ex) {
			throw new JSONException("Cannot convert " + cn + " to JSON: " + ex.getMessage(), ex);
		}
		return obj;
	}
}
