/* Stand-in for the platform's remote-call entry of its client (not part of this product). */
package bof.framework;

import bof.managereport.ManageReportModule;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.repository.IDAOModule;
import bof.state.IStateModule;

import com.galtanor.managereport.ManageReportService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;

/**
 * Calls a public method of ManageReportService by name, the way the platform's client does:
 * {@code POST /service/<method>} with a JSON array of arguments as the body (or as the parameter
 * {@code args}; GET with {@code ?args=[..]} works too). The arguments are converted to the
 * method's parameter types (gson); among overloads the first with as many parameters whose
 * arguments convert is called. The call runs inside the request: the state module holds the
 * request and its HTTP session, as ReportServlet sets them. The DAO unit of work is committed
 * after the call and rolled back in any case at the end.
 * <p>
 * Answer: {@code {"result": ..}} (200), or {@code {"error": message, "type": exception class}}
 * (400 unknown method or arguments that do not convert, 500 the method failed). The result is
 * written field by field: an object already on the path (a cycle) is left out, a Hibernate proxy
 * or collection not yet loaded gives its id or is left out.
 */
public class ServiceCallServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ServiceCallServlet.class);

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Nesting depth after which objects are left out. */
	private static final int MAX_DEPTH = 12;

	private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		// the body is read before any parameter, so that a form content type does not consume it
		String body = req.getContentType() != null && req.getContentType().startsWith("multipart/") ? ""
				: IOUtils.toString(req.getInputStream(), req.getCharacterEncoding()).trim();
		String name = req.getPathInfo();
		name = name == null ? param(req, body, "method") : name.substring(1);
		IStateModule state = ManageReportModule.getInstance().getStateModule();
		IDAOModule dao = ManageReportModule.getInstance().getDaoModule();
		int status = HttpServletResponse.SC_OK;
		JsonObject answer = new JsonObject();
		try {
			JsonArray args = readArguments(req, body);
			Method method = null;
			Object[] values = null;
			for (Method m : candidates(name, args.size())) {
				try {
					values = convert(m, args);
					method = m;
					break;
				} catch (RuntimeException e) {
					answer.addProperty("error", "Arguments do not fit " + m + ": " + e.getMessage());
				}
			}
			if (method == null) {
				status = HttpServletResponse.SC_BAD_REQUEST;
				if (!answer.has("error")) {
					answer.addProperty("error", "No public method " + name + " with " + args.size() + " parameters on ManageReportService");
				}
			} else {
				state.setSession(req.getSession());
				state.setRequest(req);
				Object result = method.invoke(ManageReportService.getInstance(), values);
				dao.doCommit();
				answer = new JsonObject();
				answer.add("result", toJson(result, new IdentityHashMap<Object, Boolean>(), 0));
			}
		} catch (InvocationTargetException e) {
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			answer = error(e.getCause());
			log.error("Service call " + name + " failed: " + e.getCause(), e.getCause());
		} catch (Exception e) {
			status = e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			answer = error(e);
			log.error("Service call " + name + " failed: " + e, e);
		} finally {
			dao.doRollback();
			state.setRequest(null);
			state.setSession(null);
		}
		resp.setStatus(status);
		resp.setContentType("application/json;charset=UTF-8");
		PrintWriter w = resp.getWriter();
		w.write(answer.toString());
		w.flush();
	}

	private static JsonObject error(Throwable t) {
		JsonObject o = new JsonObject();
		o.addProperty("error", t.getMessage() == null ? t.toString() : t.getMessage());
		o.addProperty("type", t.getClass().getName());
		return o;
	}

	/** The body when it is a JSON array, else the form or query parameter args; none = no arguments. */
	private static JsonArray readArguments(HttpServletRequest req, String body) throws IOException {
		String text = body.startsWith("[") ? body : param(req, body, "args");
		if (text == null || text.trim().length() == 0) {
			return new JsonArray();
		}
		JsonElement e = JsonParser.parseString(text);
		if (!e.isJsonArray()) {
			throw new IllegalArgumentException("The arguments must be a JSON array: " + text);
		}
		return e.getAsJsonArray();
	}

	/** A parameter of the form body (already read), else of the query string. */
	private static String param(HttpServletRequest req, String body, String name) throws IOException {
		if (!body.startsWith("[")) {
			for (String pair : body.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return req.getParameter(name);
	}

	private static List<Method> candidates(String name, int count) {
		List<Method> list = new ArrayList<Method>();
		for (Method m : ManageReportService.class.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == count
					&& !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
				list.add(m);
			}
		}
		// overloads in a fixed order: String parameters first
		java.util.Collections.sort(list, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				return Arrays.toString(b.getParameterTypes()).compareTo(Arrays.toString(a.getParameterTypes()));
			}
		});
		return list;
	}

	private Object[] convert(Method m, JsonArray args) {
		Class<?>[] types = m.getParameterTypes();
		Type[] generic = m.getGenericParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			JsonElement a = args.get(i);
			if (a.isJsonNull()) {
				if (types[i].isPrimitive()) {
					throw new IllegalArgumentException("null for " + types[i]);
				}
				values[i] = null;
			} else if (types[i] == String.class) {
				values[i] = a.isJsonPrimitive() ? a.getAsString() : a.toString();
			} else if (types[i] == JSONObject.class) {
				values[i] = JSONObject.fromString(a.isJsonPrimitive() ? a.getAsString() : a.toString());
			} else if (types[i] == JSONArray.class) {
				values[i] = new JSONArray(a.isJsonPrimitive() ? a.getAsString() : a.toString());
			} else {
				values[i] = gson.fromJson(a, generic[i]);
			}
		}
		return values;
	}

	/** The value as JSON; objects on the current path (cycles) and unloaded proxies are left out. */
	static JsonElement toJson(Object value, IdentityHashMap<Object, Boolean> path, int depth) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof HibernateProxy) {
			HibernateProxy p = (HibernateProxy) value;
			if (p.getHibernateLazyInitializer().isUninitialized()) {
				JsonObject o = new JsonObject();
				o.add("id", toJson(p.getHibernateLazyInitializer().getIdentifier(), path, depth + 1));
				return o;
			}
			value = p.getHibernateLazyInitializer().getImplementation();
		}
		if (value instanceof String || value instanceof Character || value instanceof Enum) {
			return new JsonPrimitive(value.toString());
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof java.util.Date) {
			return new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format((java.util.Date) value));
		}
		if (value instanceof Class) {
			return new JsonPrimitive(((Class<?>) value).getName());
		}
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return JsonParser.parseString(value.toString());
		}
		if (value instanceof PersistentCollection && !Hibernate.isInitialized(value)) {
			return null;
		}
		if (depth > MAX_DEPTH || path.containsKey(value)) {
			return null;
		}
		path.put(value, Boolean.TRUE);
		try {
			if (value instanceof Collection || value.getClass().isArray()) {
				JsonArray a = new JsonArray();
				Collection<?> c = value instanceof Collection ? (Collection<?>) value : arrayList(value);
				for (Object item : c) {
					JsonElement e = toJson(item, path, depth + 1);
					a.add(e == null ? JsonNull.INSTANCE : e);
				}
				return a;
			}
			JsonObject o = new JsonObject();
			if (value instanceof Map) {
				for (Map.Entry<?, ?> en : ((Map<?, ?>) value).entrySet()) {
					JsonElement e = toJson(en.getValue(), path, depth + 1);
					if (e != null) {
						o.add(String.valueOf(en.getKey()), e);
					}
				}
				return o;
			}
			if (!isOwn(value.getClass())) {
				return new JsonPrimitive(value.toString());
			}
			for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || o.has(f.getName())) {
						continue;
					}
					Object v;
					try {
						f.setAccessible(true);
						v = f.get(value);
					} catch (Exception e) {
						continue;
					}
					if (v != null && !isValue(v)) {
						continue;
					}
					JsonElement e = toJson(v, path, depth + 1);
					if (e != null) {
						o.add(f.getName(), e);
					}
				}
			}
			return o;
		} finally {
			path.remove(value);
		}
	}

	private static List<Object> arrayList(Object array) {
		int n = Array.getLength(array);
		List<Object> list = new ArrayList<Object>(n);
		for (int i = 0; i < n; i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}

	/** Classes of the product and the platform, written field by field. */
	private static boolean isOwn(Class<?> c) {
		String n = c.getName();
		return n.startsWith("bof.") || n.startsWith("com.galtanor.") || n.startsWith("com.freereport.");
	}

	/** Field values worth writing: data, not loggers, sessions, streams or other machinery. */
	private static boolean isValue(Object v) {
		if (v instanceof HibernateProxy || v instanceof Map || v instanceof Collection || v.getClass().isArray()
				|| isOwn(v.getClass())) {
			return true;
		}
		String n = v.getClass().getName();
		return n.startsWith("java.lang.") && !(v instanceof Thread) && !(v instanceof ClassLoader)
				|| n.startsWith("java.math.") || v instanceof java.util.Date || v instanceof Enum
				|| v instanceof java.util.Locale || v instanceof java.awt.Color;
	}
}
