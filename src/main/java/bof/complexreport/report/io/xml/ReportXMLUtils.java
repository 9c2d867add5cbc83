package bof.complexreport.report.io.xml;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.cellElement.Formula;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.report.script.Primitive;

import com.galtanor.managereport.metricreport.FreeReportBaseBinding;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared helpers of the template XML: the polymorphic cell value element
 * {@code <O t="..">} (t = S string, I integer, L long, D double, B boolean, DT date, F formula,
 * N Primitive.NULL, IM image as base64 PNG, XMLable with class="FQN"; a metric binding element
 * {@code <FreeReportXxx>} inside an {@code <O>} without class is read too), the {@code <Parameters>}
 * list, the shared thread-safe date text format and small DOM helpers.
 */
public final class ReportXMLUtils {

	/** The shared date text format "yyyy-MM-dd HH:mm:ss"; safe to use from many threads. */
	public static final DateFormat dateFmt = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss");

	private ReportXMLUtils() {
	}

	// ------------------------------------------------------------------ values

	/**
	 * Reads the value of an {@code <O>} element. An unknown type or class is skipped with a log
	 * entry (null is returned).
	 */
	public static Object readObject(Element o) {
		if (o == null) {
			return null;
		}
		String t = BaseUtils.getAttrValue(o, "t");
		String text = getText(o);
		// The first child is tried as a metric binding only when no class is named. On a match,
		// readXML gets the whole <O> element, not the child.
		if ((t == null || "XMLable".equals(t)) && BaseUtils.getAttrValue(o, "class") == null) {
			// a metric binding stored without class name: <O><FreeReportMetric .../></O>
			Element child = getChildElement(o, null);
			// Any other child, or no child at all, falls through to the type dispatch below.
			FreeReportBaseBinding binding = child == null ? null : FreeReportBaseBinding.createByTagName(child.getTagName());
			if (binding != null) {
				binding.readXML(o);
				return binding;
			}
		}
		try {
			// A missing t reads as a string, so untyped text is kept.
			if (t == null || "S".equals(t)) {
				return text;
			} else if ("I".equals(t)) {
				// Text beyond int range falls back to Long; for example, "3000000000" becomes a
				// Long.
				String s = text.trim();
				try {
					return Integer.valueOf(s);
				} catch (NumberFormatException e) {
					// If Long fails too, the exception reaches the outer catch and the result is
					// null.
					return Long.valueOf(s);
				}
			} else if ("L".equals(t)) {
				return Long.valueOf(text.trim());
			} else if ("D".equals(t)) {
				return Double.valueOf(text.trim());
			} else if ("B".equals(t)) {
				return Boolean.valueOf(text.trim());
			} else if ("DT".equals(t)) {
				// The full date-time pattern is tried first, then date only.
				return parseDate(text.trim());
			} else if ("F".equals(t)) {
				return new Formula(text);
			} else if ("N".equals(t)) {
				return Primitive.NULL;
			} else if ("IM".equals(t)) {
				// The MIME decoder accepts line breaks inside the base64 text.
				byte[] bytes = Base64.getMimeDecoder().decode(text.trim());
				// ImageIO.read gives null when no reader recognises the bytes.
				return ImageIO.read(new ByteArrayInputStream(bytes));
			} else if ("XMLable".equals(t)) {
				String className = BaseUtils.getAttrValue(o, "class");
				// newInstance already logs its own failure, so null is returned here without a
				// second entry.
				Object value = newInstance(className);
				if (value == null) {
					return null;
				}
				if (!(value instanceof XMLable)) {
					log("Skipped cell value of class " + className + ": not an XMLable", null);
					return null;
				}
				((XMLable) value).readXML(o);
				return value;
			}
			// Reached only for an unknown t; every known branch returns.
			log("Skipped cell value of unknown type t=" + t, null);
		} catch (Exception e) {
			// A bad number, date, base64 text or a readXML failure all end in null, with the cause
			// logged.
			log("Skipped unreadable cell value t=" + t + ": " + e, e);
		}
		return null;
	}

	/**
	 * Writes a value as one {@code <O>} element; nothing for null. A value of a type that cannot be
	 * written is skipped with a log entry.
	 */
	public static void writeObject(PrintWriter w, Object value) {
		if (value == null) {
			return;
		}
		// StringBuffer and Character are written as S and come back as String.
		if (value instanceof String || value instanceof StringBuffer || value instanceof Character) {
			w.print("<O t=\"S\">");
			w.print(BaseXMLUtils.xmlAttrEncode(value.toString()));
			w.println("</O>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			w.println("<O t=\"I\">" + value + "</O>");
		} else if (value instanceof Long) {
			w.println("<O t=\"L\">" + value + "</O>");
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent form, so 1E+3 is written as 1000. It is read back as
			// Double, so precision beyond double is lost.
			w.println("<O t=\"D\">" + ((BigDecimal) value).toPlainString() + "</O>");
		} else if (value instanceof Number) {
			// Other Number types (Float, BigInteger, ...) pass through double.
			w.println("<O t=\"D\">" + Double.toString(((Number) value).doubleValue()) + "</O>");
		} else if (value instanceof Boolean) {
			w.println("<O t=\"B\">" + value + "</O>");
		} else if (value instanceof Date) {
			// Milliseconds are dropped by the pattern. The text is in the default time zone.
			w.println("<O t=\"DT\">" + dateFmt.format((Date) value) + "</O>");
		} else if (value instanceof Formula) {
			String content = ((Formula) value).getContent();
			w.print("<O t=\"F\">");
			// CDATA keeps characters like '<' and '&' of the formula as written; readObject gets
			// them back through getTextContent.
			writeCDATA(w, content == null ? "" : content);
			w.println("</O>");
		} else if (value == Primitive.NULL) {
			w.println("<O t=\"N\"/>");
		} else if (value instanceof XMLable) {
			// The class name lets readObject rebuild the value through newInstance, which needs a
			// public no-arg constructor.
			w.println("<O t=\"XMLable\" class=\"" + BaseXMLUtils.xmlAttrEncode(value.getClass().getName()) + "\">");
			((XMLable) value).writeXML(w);
			w.println("</O>");
		} else if (value instanceof Image) {
			String png = imageToBase64((Image) value);
			// An image that cannot be encoded writes no element at all.
			if (png != null) {
				w.print("<O t=\"IM\">");
				w.print(png);
				w.println("</O>");
			}
		} else {
			log("Skipped cell value of class " + value.getClass().getName() + ": no XML form", null);
		}
	}

	/** Creates an object by its class name (public no-arg constructor); null with a log entry if impossible. */
	public static Object newInstance(String className) {
		if (className == null || className.length() == 0) {
			return null;
		}
		try {
			Class<?> cls;
			// The context class loader is tried first, then this class's loader when there is
			// none, and finally Class.forName with the caller's loader.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			try {
				cls = Class.forName(className, true, loader != null ? loader : ReportXMLUtils.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				cls = Class.forName(className);
			}
			return cls.newInstance();
		} catch (Throwable e) {
			log("Skipped object of class " + className + ": " + e, null);
			return null;
		}
	}

	private static Date parseDate(String text) throws ParseException {
		try {
			return dateFmt.parse(text);
		} catch (ParseException e) {
			// Date-only text reads as midnight. If this parse also fails, its ParseException
			// propagates to the caller.
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		}
	}

	private static String imageToBase64(Image image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BaseUtils.writeImage(image, "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			log("Skipped image value: " + e, e);
			return null;
		}
	}

	// ------------------------------------------------------------------ parameters

	/** Reads the {@code <Parameter>} children of a {@code <Parameters>} element; null for a null element. */
	public static Parameter[] readParameters(Element parameters) {
		if (parameters == null) {
			return null;
		}
		// Only direct <Parameter> children are read. An element without any gives an empty array,
		// not null.
		List<Element> list = getChildElements(parameters, "Parameter");
		Parameter[] result = new Parameter[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// Every entry is read as a DefaultParameter, whatever subclass wrote it.
			DefaultParameter p = new DefaultParameter();
			p.readXML(list.get(i));
			result[i] = p;
		}
		return result;
	}

	/** Writes {@code <Parameters>} with each parameter's own {@code <Parameter>} element. */
	public static void writeParameters(PrintWriter w, Parameter[] parameters) {
		// A null array still writes an empty <Parameters> element, and null entries are skipped.
		w.println("<Parameters>");
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i] != null) {
					parameters[i].writeXML(w);
				}
			}
		}
		w.println("</Parameters>");
	}

	// ------------------------------------------------------------------ DOM and text helpers

	/** Element text including CDATA ("" for none). */
	public static String getText(Element e) {
		// getTextContent joins the text of all descendants, CDATA included.
		String s = e == null ? null : e.getTextContent();
		return s == null ? "" : s;
	}

	/** The direct child elements with that tag name (all child elements for a null name). */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Text, comment and other non-element nodes are skipped.
			if (n instanceof Element && (tagName == null || tagName.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The first direct child element with that tag name, or null. */
	public static Element getChildElement(Element parent, String tagName) {
		List<Element> list = getChildElements(parent, tagName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Prints {@code name="value"} (with a leading blank) when value is not null. */
	public static void writeAttr(PrintWriter w, String name, Object value) {
		if (value != null) {
			// Only the value is encoded; the name is written as given.
			w.print(" " + name + "=\"" + BaseXMLUtils.xmlAttrEncode(value.toString()) + "\"");
		}
	}

	/** Writes text as CDATA (a "]]>" inside is split over two sections; null as empty). */
	public static void writeCDATA(PrintWriter w, String text) {
		w.print("<![CDATA[");
		// For example, "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to
		// "a]]>b".
		w.print(text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>"));
		w.print("]]>");
	}

	private static void log(String msg, Throwable t) {
		FRContext.getFRContext().getLogger().log(Level.WARNING, msg, t);
	}

	/** A DateFormat whose work is done by one SimpleDateFormat per thread. */
	private static final class ThreadSafeDateFormat extends DateFormat {
		private static final long serialVersionUID = 1L;
		private final String pattern;
		private final transient ThreadLocal<SimpleDateFormat> local;

		ThreadSafeDateFormat(final String pattern) {
			this.pattern = pattern;
			// Each thread gets its own SimpleDateFormat, since one instance must not be used by
			// several threads at once.
			this.local = new ThreadLocal<SimpleDateFormat>() {
				protected SimpleDateFormat initialValue() {
					return new SimpleDateFormat(pattern);
				}
			};
			// These fill the inherited DateFormat fields so that their getters see non-null
			// values. Formatting and parsing use only the per-thread instance.
			this.calendar = Calendar.getInstance();
			this.numberFormat = NumberFormat.getIntegerInstance();
		}

		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			return local.get().format(date, toAppendTo, fieldPosition);
		}

		public Date parse(String source, ParsePosition pos) {
			return local.get().parse(source, pos);
		}

		/**
		 * The clone gets a fresh ThreadLocal instead of sharing this one.
		 */
		public Object clone() {
			return new ThreadSafeDateFormat(pattern);
		}

		/**
		 * Two instances are equal when their patterns are equal.
		 */
		public boolean equals(Object o) {
			return o instanceof ThreadSafeDateFormat && ((ThreadSafeDateFormat) o).pattern.equals(pattern);
		}

		public int hashCode() {
			return pattern.hashCode();
		}
	}
}
