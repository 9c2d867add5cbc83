/* Stand-in for the platform's catalog import item (bof.catalogtree.ImportResourceItem, not part of this product). */
package bof.catalogtree;

import org.w3c.dom.Element;

/**
 * One node of an import package: the element named after the node type, with the attributes id,
 * name, alias, desc and customImage written by the exporter.
 */
public class ImportResourceItem {

	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	public String getId() {
		return attr("id");
	}

	/** The node type: the element's tag name. */
	public String getType() {
		return element.getTagName();
	}

	public String getName() {
		return attr("name");
	}

	public String getAlias() {
		return attr("alias");
	}

	public String getCustomImage() {
		return attr("customImage");
	}

	public Element getElement() {
		return element;
	}

	private String attr(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
