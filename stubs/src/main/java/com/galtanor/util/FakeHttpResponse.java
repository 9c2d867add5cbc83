/* Stand-in for the platform's FakeHttpResponse (com.galtanor.util.FakeHttpResponse, not part of this product). */
package com.galtanor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's throw-away response (not part of this product): an HttpServletResponse
 * (servlet 2.5) for running a request processor in-process. Headers, status and cookies are ignored and
 * everything written to its writer or stream is discarded. The constructor takes the real response it
 * stands beside (may be null), used only for the default character encoding and locale.
 */
public class FakeHttpResponse implements HttpServletResponse {

	private final HttpServletResponse original;
	private String contentType;
	private String characterEncoding;
	private Locale locale;
	private int bufferSize = 8192;
	private PrintWriter writer;
	private ServletOutputStream outputStream;

	public FakeHttpResponse(HttpServletResponse original) {
		this.original = original;
	}

	private static final class NullOutputStream extends ServletOutputStream {
		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b, int off, int len) {
		}
	}

	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new NullOutputStream();
		}
		return outputStream;
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			OutputStream out = getOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()));
		}
		return writer;
	}

	public String getCharacterEncoding() {
		if (characterEncoding != null) {
			return characterEncoding;
		}
		if (original != null && original.getCharacterEncoding() != null) {
			return original.getCharacterEncoding();
		}
		return "ISO-8859-1";
	}

	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		this.contentType = type;
		if (type != null) {
			int i = type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
			if (i >= 0) {
				characterEncoding = type.substring(i + 8).trim();
			}
		}
	}

	public void setContentLength(int len) {
	}

	public void setBufferSize(int size) {
		this.bufferSize = size;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	public void resetBuffer() {
	}

	public boolean isCommitted() {
		return false;
	}

	public void reset() {
	}

	public void setLocale(Locale loc) {
		this.locale = loc;
	}

	public Locale getLocale() {
		if (locale != null) {
			return locale;
		}
		return original != null ? original.getLocale() : Locale.getDefault();
	}

	public void addCookie(Cookie cookie) {
	}

	public boolean containsHeader(String name) {
		return false;
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	/** @deprecated servlet API */
	@Deprecated
	public String encodeUrl(String url) {
		return url;
	}

	/** @deprecated servlet API */
	@Deprecated
	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) {
	}

	public void sendError(int sc) {
	}

	public void sendRedirect(String location) {
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void addHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
	}

	/** @deprecated servlet API */
	@Deprecated
	public void setStatus(int sc, String sm) {
	}
}
