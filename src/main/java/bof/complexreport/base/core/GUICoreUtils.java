package bof.complexreport.base.core;

import bof.complexreport.base.Inter;
import bof.complexreport.design.core.gui.ListTableModel;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Swing helpers for the designer dialogs: flow panes and row move / remove buttons for tables
 * backed by a ListTableModel.
 */
public final class GUICoreUtils {

    private GUICoreUtils() {
    }

    /** A panel laying the components out in a row (FlowLayout alignment, horizontal gap). */
    public static JComponent createFlowPane(JComponent[] comps, int flowAlignment, int hgap) {
        JPanel pane = new JPanel(new FlowLayout(flowAlignment, hgap, 0));
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] != null) {
                pane.add(comps[i]);
            }
        }
        return pane;
    }

    /** A button moving the selected row one place up. */
    public static AbstractButton createMoveUpButton(final JTable table) {
        JButton button = new JButton(Inter.getLocText("Up"));
        button.setMnemonic('U');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedRow(table, -1);
            }
        });
        return button;
    }

    /** A button moving the selected row one place down. */
    public static AbstractButton createMoveDownButton(final JTable table) {
        JButton button = new JButton(Inter.getLocText("Down"));
        button.setMnemonic('D');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedRow(table, 1);
            }
        });
        return button;
    }

    private static void moveSelectedRow(JTable table, int offset) {
        TableModel model = table.getModel();
        if (!(model instanceof ListTableModel)) {
            return;
        }
        List list = ((ListTableModel) model).getList();
        int row = table.getSelectedRow();
        int target = row + offset;
        if (row < 0 || row >= list.size() || target < 0 || target >= list.size()) {
            return;
        }
        Object obj = list.remove(row);
        list.add(target, obj);
        ((ListTableModel) model).fireTableDataChanged();
        table.getSelectionModel().setSelectionInterval(target, target);
    }

    /**
     * Asks for confirmation, then removes the selected rows of a ListTableModel table. Returns true
     * when rows were removed.
     */
    public static boolean removeJTableSelectedNodes(Window owner, JTable table) {
        TableModel model = table.getModel();
        int[] rows = table.getSelectedRows();
        if (!(model instanceof ListTableModel) || rows == null || rows.length == 0) {
            return false;
        }
        int answer = JOptionPane.showConfirmDialog(owner,
                Inter.getLocText("Utils-Are_you_sure_to_remove_the_selected_item") + "?",
                Inter.getLocText("Remove"), JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return false;
        }
        List list = ((ListTableModel) model).getList();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] >= 0 && rows[i] < list.size()) {
                list.remove(rows[i]);
            }
        }
        ((ListTableModel) model).fireTableDataChanged();
        if (list.size() > 0) {
            int select = Math.min(rows[0], list.size() - 1);
            table.getSelectionModel().setSelectionInterval(select, select);
        }
        return true;
    }
}
