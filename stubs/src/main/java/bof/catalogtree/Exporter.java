/* Stand-in for the platform's catalog exporter base (bof.catalogtree.Exporter, not part of this product). */
package bof.catalogtree;

import bof.user.User;
import bof.usermanager.IUserManagerModule;
import bof.usermanager.UserManagerModule;
import bof.util.StringUtil;

import java.text.SimpleDateFormat;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the resource nodes of the types it accepts into an export package (SAX): one element
 * named after the node type with the node attributes of buildAttributes, then whatever the resource
 * needs. Dates are written with datetimeFormat (yyyy-MM-dd HH:mm:ss).
 */
public abstract class Exporter {

	protected IUserManagerModule userManagerModule;
	protected ICatalogTreeModule catalogTreeModule;
	protected SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = userManagerModule;
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	/** id, name, alias, desc, type and (when set) customImage of the node. */
	protected AttributesImpl buildAttributes(ICatalogElement element) {
		return nodeAttributes(element);
	}

	static AttributesImpl nodeAttributes(ICatalogElement element) {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "", "id", "CDATA", StringUtil.nullToEmpty(element.getId()));
		atts.addAttribute("", "", "name", "CDATA", StringUtil.nullToEmpty(element.getName()));
		atts.addAttribute("", "", "alias", "CDATA", StringUtil.nullToEmpty(element.getAlias()));
		atts.addAttribute("", "", "desc", "CDATA", StringUtil.nullToEmpty(element.getDesc()));
		atts.addAttribute("", "", "type", "CDATA", StringUtil.nullToEmpty(element.getType()));
		if (!StringUtil.isNullOrEmpty(element.getCustomImage())) {
			atts.addAttribute("", "", "customImage", "CDATA", element.getCustomImage());
		}
		return atts;
	}

	/**
	 * Writes &lt;permissions&gt; with one &lt;permission user=".." purviews=".."/&gt; per platform user that
	 * holds a right on the node (rights are per user in this platform, not per node).
	 */
	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		handler.startElement("", "", "permissions", new AttributesImpl());
		for (User u : UserManagerModule.getInstance().getUsers()) {
			StringBuilder p = new StringBuilder();
			for (PurviewType t : PurviewType.values()) {
				if (u.hasPurview(t.name())) {
					p.append(p.length() == 0 ? "" : ",").append(t.name());
				}
			}
			if (p.length() > 0) {
				AttributesImpl atts = new AttributesImpl();
				atts.addAttribute("", "", "user", "CDATA", u.getId());
				atts.addAttribute("", "", "purviews", "CDATA", p.toString());
				handler.startElement("", "", "permission", atts);
				handler.endElement("", "", "permission");
			}
		}
		handler.endElement("", "", "permissions");
	}
}
