package bof.complexreport.report.core.headerfooter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.logging.Level;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;

/**
 * One element of a header/footer list. XML: {@code <HFElement class="<FQN>" ...>...</HFElement>};
 * {@link #readHFElement(Element)} creates the element by its class name.
 */
public abstract class HFElement implements Cloneable, Serializable {

	/** Reads the attributes/children of the {@code <HFElement>} element. */
	public abstract void readXML(Element element);

	/** Writes the complete {@code <HFElement>} element. */
	public abstract void writeXML(PrintWriter w);

	public static HFElement readHFElement(Element element) {
		String className = BaseUtils.getAttrValue(element, "class");
		if (className == null) {
			return null;
		}
		try {
			// The named class needs a public no-argument constructor; any failure is caught,
			// logged and gives null.
			Object obj = Class.forName(className).newInstance();
			// A loadable class that is not an HFElement is dropped without logging.
			if (!(obj instanceof HFElement)) {
				return null;
			}
			HFElement hfElement = (HFElement) obj;
			// readXML runs on the new instance, so a subclass keeps its constructor defaults for
			// anything the XML omits.
			hfElement.readXML(element);
			return hfElement;
		} catch (Exception exp) {
			FRContext.getFRContext().getLogger().log(Level.WARNING,
					"Unknown header/footer element " + className + ": " + exp.getMessage());
			return null;
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
