package bof.complexreport.dialog;

import bof.complexreport.base.Inter;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base of the designer's modal dialogs: OK / Cancel buttons and a return value (0 = OK,
 * 1 = cancelled or closed). Subclasses build their content in initComponents() (calling super
 * first), add {@link #createControlButtonPane()} and may override {@link #doOK()} to validate.
 */
public class BaseDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;

    /**
     * Starts as CANCEL_OPTION, so any close that does not go through doOK() reports cancel.
     */
    private int returnValue = CANCEL_OPTION;

    public BaseDialog(Dialog owner) {
        super(owner);
    }

    public BaseDialog(Frame owner) {
        super(owner);
    }

    /**
     * Common set-up: modal, dispose on close (returning CANCEL_OPTION), Escape cancels.
     */
    protected void initComponents() {
        // Modal: setVisible(true) blocks until dispose(), after which callers read
        // getReturnValue().
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // Runs only for a close from the window frame. DISPOSE_ON_CLOSE then disposes the
                // dialog.
                returnValue = CANCEL_OPTION;
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever child holds the focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent evt) {
                doCancel();
            }
        });
    }

    /** A right-aligned pane with the OK and Cancel buttons. */
    public JComponent createControlButtonPane() {
        JPanel pane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
        JButton okButton = new JButton(Inter.getLocText("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doOK();
            }
        });
        JButton cancelButton = new JButton(Inter.getLocText("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCancel();
            }
        });
        pane.add(okButton);
        pane.add(cancelButton);
        // Enter triggers OK. Without this pane the dialog has no default button.
        getRootPane().setDefaultButton(okButton);
        return pane;
    }

    /** Closes the dialog with OK_OPTION. */
    protected void doOK() {
        // Set before dispose(), because dispose() is what lets the modal setVisible(true) return
        // to the caller.
        returnValue = OK_OPTION;
        dispose();
    }

    /** Closes the dialog with CANCEL_OPTION. */
    protected void doCancel() {
        returnValue = CANCEL_OPTION;
        dispose();
    }

    public int getReturnValue() {
        return returnValue;
    }
}
