/* Stand-in for the platform's repackaged json-lib 1.x JSONObject (bof.net.sf.json, not part of this product), on gson. */
package bof.net.sf.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** A JSON object with json-lib 1.x style accessors; errors are unchecked JSONExceptions. */
public class JSONObject {

	private final JsonObject json;

	public JSONObject() {
		this(new JsonObject());
	}

	JSONObject(JsonObject json) {
		this.json = json;
	}

	/** Parses a JSON object text; null or blank text gives an empty object. */
	public static JSONObject fromString(String text) {
		if (text == null || text.trim().length() == 0) {
			return new JSONObject();
		}
		try {
			JsonElement e = JsonParser.parseString(text);
			if (!e.isJsonObject()) {
				throw new JSONException("Not a JSON object: " + text);
			}
			return new JSONObject(e.getAsJsonObject());
		} catch (RuntimeException e) {
			if (e instanceof JSONException) {
				throw e;
			}
			throw new JSONException("Invalid JSON object: " + e.getMessage(), e);
		}
	}

	public boolean has(String key) {
		return json.has(key);
	}

	/** true/false from a boolean or the strings "true"/"false". */
	public boolean getBoolean(String key) {
		JsonElement e = get(key);
		if (e.isJsonPrimitive()) {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if (p.isBoolean()) {
				return p.getAsBoolean();
			}
			String s = p.getAsString();
			if ("true".equalsIgnoreCase(s)) {
				return true;
			}
			if ("false".equalsIgnoreCase(s)) {
				return false;
			}
		}
		throw new JSONException("JSONObject[" + key + "] is not a Boolean.");
	}

	/** The value as text (a JSON null gives null, objects and arrays their JSON text). */
	public String getString(String key) {
		JsonElement e = get(key);
		if (e.isJsonNull()) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private JsonElement get(String key) {
		JsonElement e = json.get(key);
		if (e == null) {
			throw new JSONException("JSONObject[" + key + "] not found.");
		}
		return e;
	}

	public String toString() {
		return json.toString();
	}
}
