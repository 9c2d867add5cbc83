package bof.complexreport.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import bof.complexreport.base.Style;
import bof.complexreport.report.io.xml.ReportXMLUtils;

/**
 * The {@code <StyleList>} of a template: distinct styles (by equals) numbered in order; cells and
 * float elements refer to a style by that index ({@code s="index"}).
 */
public class StyleTable {

	/**
	 * styles gives position by index; indexMap gives the first index of an equal style. Style
	 * needs matching equals and hashCode.
	 */
	private final List<Style> styles = new ArrayList<Style>();
	private final Map<Style, Integer> indexMap = new HashMap<Style, Integer>();

	public StyleTable() {
	}

	/** Index of the style, adding it when not yet present; -1 for null. */
	public int indexOf(Style style) {
		if (style == null) {
			return -1;
		}
		Integer index = indexMap.get(style);
		if (index == null) {
			// The new index is the size before adding, e.g. the third distinct style gets 2.
			index = Integer.valueOf(styles.size());
			styles.add(style);
			indexMap.put(style, index);
		}
		return index.intValue();
	}

	/** Style at an index, or null when out of range. */
	public Style get(int index) {
		return index < 0 || index >= styles.size() ? null : styles.get(index);
	}

	/** Reads the {@code <Style>} children of a {@code <StyleList>} element (null gives an empty table). */
	public static StyleTable read(Element styleList) {
		StyleTable table = new StyleTable();
		for (Element e : ReportXMLUtils.getChildElements(styleList, "Style")) {
			Style style = Style.readStyle(e);
			// Every Style is kept, duplicates included, so the s="index" values in the file stay
			// valid. An equal duplicate maps to its first index.
			table.styles.add(style);
			if (!table.indexMap.containsKey(style)) {
				table.indexMap.put(style, Integer.valueOf(table.styles.size() - 1));
			}
		}
		return table;
	}

	/** Writes the complete {@code <StyleList>} element. */
	public void write(PrintWriter w) {
		w.println("<StyleList>");
		for (int i = 0; i < styles.size(); i++) {
			// Each style is written with its position, which is the index that cells refer to.
			styles.get(i).writeXML(w, i);
		}
		w.println("</StyleList>");
	}
}
