package testsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real webapp (src/main/webapp, its WEB-INF/web.xml) in an embedded Jetty 7 on a free port,
 * once per JVM, over the private platform of {@link TestPlatform}. Classes come from the test
 * classpath, so tests and requests share the platform singletons.
 */
public final class WebTestServer {

	/**
	 * One server per JVM. start is synchronized, so concurrent first calls start it once.
	 */
	private static WebTestServer instance;

	private final Server server;
	private final int port;

	private WebTestServer(Server server, int port) {
		this.server = server;
		this.port = port;
	}

	public static synchronized WebTestServer start() {
		if (instance == null) {
			TestPlatform.boot();
			try {
				// Port 0 lets the system pick a free port. The chosen port is read back from the
				// connector after start.
				Server server = new Server(0);
				File webapp = new File("src/main/webapp");
				WebAppContext context = new WebAppContext(webapp.getAbsolutePath(), "/");
				context.setDescriptor(new File(webapp, "WEB-INF/web.xml").getAbsolutePath());
				// Classes come from the test classpath first, so the tests and the webapp share
				// the same platform singletons.
				context.setParentLoaderPriority(true);
				// a URLClassLoader over the test classpath: the JSP compiler of the tag pages needs one
				context.setClassLoader(new URLClassLoader(new URL[0], WebTestServer.class.getClassLoader()));
				// A failed webapp startup throws here instead of leaving a server that answers
				// errors, so start fails with IllegalStateException.
				context.setThrowUnavailableOnStartupException(true);
				server.setHandler(context);
				server.start();
				instance = new WebTestServer(server, server.getConnectors()[0].getLocalPort());
			} catch (Exception e) {
				throw new IllegalStateException("webapp did not start: " + e, e);
			}
		}
		return instance;
	}

	public int getPort() {
		return port;
	}

	/** http://localhost:port */
	public String getBaseURL() {
		return "http://localhost:" + port;
	}

	/** A new client with its own cookies (its own HTTP session). */
	public Client client() {
		return new Client(getBaseURL());
	}

	/** An HTTP answer. */
	public static final class Response {
		public final int status;
		public final byte[] bytes;
		public final Map<String, List<String>> headers;

		Response(int status, byte[] bytes, Map<String, List<String>> headers) {
			this.status = status;
			this.bytes = bytes;
			this.headers = headers;
		}

		/** The body as text (charset of the Content-Type, else UTF-8). */
		public String text() {
			String type = header("Content-Type");
			String cs = "UTF-8";
			if (type != null && type.toLowerCase().contains("charset=")) {
				// +8 skips "charset=": "text/html; charset=GBK" gives "GBK".
				cs = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			}
			try {
				return new String(bytes, cs);
			} catch (IOException e) {
				return new String(bytes);
			}
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				// HttpURLConnection keys the status line with null, and that entry never matches.
				// Empty value lists are skipped.
				if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public String toString() {
			return status + " " + text();
		}
	}

	/** A failed remote call: HTTP status, the server's error message and exception class. */
	public static final class CallException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;
		public final String type;

		CallException(int status, String message, String type) {
			super(status + " " + type + ": " + message);
			this.status = status;
			this.type = type;
		}
	}

	/** A cookie-keeping HTTP client (one HTTP session). */
	public static final class Client {
		private final String base;
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();
		/**
		 * serializeNulls keeps a null argument in its place in the JSON array, so later arguments
		 * do not shift.
		 */
		private final Gson gson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		Client(String base) {
			this.base = base;
		}

		public Response get(String pathAndQuery) {
			return send("GET", pathAndQuery, null, null);
		}

		/** POST of a ready body (e.g. multipart/form-data) with its content type. */
		public Response post(String path, String contentType, byte[] body) {
			return send("POST", path, contentType, body);
		}

		/** POST of form parameters. */
		public Response post(String path, Map<String, String> params) {
			StringBuilder b = new StringBuilder();
			try {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (b.length() > 0) {
						b.append('&');
					}
					b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
				return send("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", b.toString().getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Calls ManageReportService.&lt;method&gt;(args) through the remote-call entry (POST /service/method,
		 * JSON array body) inside a request of this client's session; returns the result as JSON.
		 * @throws CallException when the call answers an error
		 */
		public JsonElement call(String method, Object... args) {
			Response r;
			try {
				r = send("POST", "/service/" + method, "application/json; charset=UTF-8",
						gson.toJson(args == null ? new Object[] { null } : args).getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Error answers are parsed as JSON too; a body that is not a JSON object throws here.
			JsonObject o = JsonParser.parseString(r.text()).getAsJsonObject();
			if (r.status != 200) {
				// Any status other than 200 fails. The message is "error", else the raw body, and
				// type may be null.
				throw new CallException(r.status, o.has("error") ? o.get("error").getAsString() : r.text(),
						o.has("type") ? o.get("type").getAsString() : null);
			}
			return o.get("result");
		}

		private Response send(String method, String path, String contentType, byte[] body) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
				c.setRequestMethod(method);
				// Redirects are not followed, so the status and Set-Cookie of the first answer are
				// what the caller sees.
				c.setInstanceFollowRedirects(false);
				if (!cookies.isEmpty()) {
					StringBuilder b = new StringBuilder();
					for (Map.Entry<String, String> e : cookies.entrySet()) {
						// Sent as "a=1; b=2".
						b.append(b.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
					}
					c.setRequestProperty("Cookie", b.toString());
				}
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", contentType);
					OutputStream out = c.getOutputStream();
					out.write(body);
					out.close();
				}
				int status = c.getResponseCode();
				List<String> set = c.getHeaderFields().get("Set-Cookie");
				if (set != null) {
					for (String s : set) {
						// Only the name=value part before the first ';' is kept. A later cookie of
						// the same name replaces the earlier one, and a pair without a name (eq 0
						// or -1) is dropped.
						String pair = s.split(";", 2)[0];
						int eq = pair.indexOf('=');
						if (eq > 0) {
							cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
						}
					}
				}
				// For statuses of 400 and up the body is in the error stream, which may be null;
				// the body is then empty.
				InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				if (in != null) {
					byte[] b = new byte[8192];
					// read gives -1 at the end; it does not give 0 for a non-empty buffer.
					for (int n; (n = in.read(b)) > 0;) {
						buf.write(b, 0, n);
					}
					in.close();
				}
				return new Response(status, buf.toByteArray(), c.getHeaderFields());
			} catch (IOException e) {
				throw new IllegalStateException(method + " " + path + ": " + e, e);
			}
		}
	}
}
