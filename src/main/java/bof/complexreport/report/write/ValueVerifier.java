package bof.complexreport.report.write;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLable;
import bof.complexreport.base.core.BaseXMLUtils;
import bof.complexreport.report.Report;
import bof.complexreport.report.io.xml.ReportXMLUtils;
import bof.complexreport.report.script.Calculator;
import bof.complexreport.report.script.Primitive;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Data-entry validation rule of a report in write mode: a formula that must hold (e.g. "=B3&gt;=0")
 * and the message shown when it does not. Failed verifiers are sent back to the client as template
 * XML.
 * <p>
 * XML (inner content): {@code <Attributes formula=".." message=".."/>}.
 */
public class ValueVerifier implements XMLable, Cloneable {
	private String formula;
	private String message;

	public ValueVerifier() {
	}

	/**
	 * Evaluates the formula on that report. It passes when the result is true, a non-zero number,
	 * or a list of passing values; an empty formula passes, a value that cannot be evaluated fails.
	 */
	public boolean verify(Report report) {
		// A blank formula or a lone "=" has nothing to evaluate, so it passes without building a
		// Calculator.
		if (formula == null || formula.trim().length() == 0 || "=".equals(formula.trim())) {
			return true;
		}
		// A new Calculator on each call, so nothing carries over between verifications.
		Calculator calculator = new Calculator(null, null, report, null);
		return passes(calculator.eval(formula));
	}

	private static boolean passes(Object value) {
		// Every element must pass; an empty list passes, so a range with no values never fails.
		if (value instanceof List) {
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				if (!passes(list.get(i))) {
					return false;
				}
			}
			return true;
		}
		// Checked before the type tests, so a missing or empty result fails instead of passing.
		if (value == null || value == Primitive.NULL) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// NaN is unequal to 0, so it needs its own check to fail.
			return d != 0 && !Double.isNaN(d);
		}
		// Any other value passes only as the text "true", in any case, with surrounding spaces
		// ignored.
		return "true".equalsIgnoreCase(value.toString().trim());
	}

	public void readXML(Element element) {
		Element attrs = ReportXMLUtils.getChildElement(element, "Attributes");
		if (attrs != null) {
			formula = BaseUtils.getAttrValue(attrs, "formula");
			message = BaseUtils.getAttrValue(attrs, "message");
		}
	}

	public void writeXML(PrintWriter writer) {
		writer.print("<Attributes");
		if (formula != null) {
			writer.print(" formula=\"" + BaseXMLUtils.xmlAttrEncode(formula) + "\"");
		}
		if (message != null) {
			writer.print(" message=\"" + BaseXMLUtils.xmlAttrEncode(message) + "\"");
		}
		writer.println("/>");
	}

	/**
	 * A shallow copy is enough here, because both fields are immutable Strings.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
