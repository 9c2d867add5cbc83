package bof.complexreport.design.core.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a mutable list of row objects; subclasses give the columns and cell values.
 * Change the list, then call fireTableDataChanged().
 */
public abstract class ListTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * The list object is never replaced, so a reference taken from getList() stays the live row
     * store.
     */
    private List list = new ArrayList();

    /** The rows (never null, mutable). */
    public List getList() {
        return list;
    }

    public int getRowCount() {
        // The count follows the list directly, so the view sees list changes only after
        // fireTableDataChanged().
        return list.size();
    }
}
