package bof.complexreport.report.cellElement;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.logging.Level;

import org.w3c.dom.Element;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.FRContext;

/**
 * Editor of a cell or parameter in fill-in mode; the subclass gives the editor kind (text,
 * number, date, combo box, parameter-linked combo box, file). XML:
 * {@code <Editor class="<subclass FQN>" ...attributes...>...</Editor>}; subclasses read and write
 * their own attributes and children.
 */
public abstract class CellEditorDef implements Cloneable, Serializable {

	/** Reads the attributes/children of the {@code <Editor>} element. */
	protected void readAttributes(Element editor) {
	}

	/** Writes this editor's attributes (each with a leading blank). */
	protected void writeAttributes(PrintWriter w) {
	}

	/** Writes this editor's child elements. */
	protected void writeContent(PrintWriter w) {
	}

	public void readXML(Element editor) {
		readAttributes(editor);
	}

	/** Writes the complete {@code <Editor>} element. */
	public void writeXML(PrintWriter w) {
		// readEditor loads this class name, so renaming or moving a subclass makes existing XML
		// read as no editor.
		w.print("<Editor class=\"" + getClass().getName() + "\"");
		writeAttributes(w);
		w.println(">");
		writeContent(w);
		w.println("</Editor>");
	}

	/** Creates the editor named by the class attribute of an {@code <Editor>} element (null if unknown). */
	public static CellEditorDef readEditor(Element editor) {
		String className = BaseUtils.getAttrValue(editor, "class");
		// Without a class attribute there is no editor.
		if (className == null) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor; every subclass declares one.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof CellEditorDef)) {
				return null;
			}
			CellEditorDef def = (CellEditorDef) obj;
			def.readXML(editor);
			return def;
		} catch (Exception exp) {
			FRContext.getFRContext().getLogger().log(Level.WARNING, "Unknown cell editor " + className + ": " + exp.getMessage());
			return null;
		}
	}

	/**
	 * Shallow copy; a subclass with mutable state must copy that state itself, as
	 * ComboBoxCellEditorDef does with its map.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
