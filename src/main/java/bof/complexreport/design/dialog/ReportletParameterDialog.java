/*
 * Builds a modal form with three labelled rows (name, type combo, value text) and turns it into a
 * Parameter. The caller creates it through showWindow, may fill it from an existing parameter with
 * populate, shows it, and after OK reads the result with update. doOK checks the name and converts
 * the value text to the chosen type, keeping the result in convertedValue, which update then
 * reuses. The combo's index maps into DesignUtils.PARAMETER_TYPES, so the combo labels and that
 * array must stay in the same order.
 */
package bof.complexreport.design.dialog;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.GUIUtils;
import bof.complexreport.base.Inter;
import bof.complexreport.design.gui2.core.DesignUtils;
import bof.complexreport.dialog.BaseDialog;
import bof.complexreport.report.Report;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one report parameter: name, type (Parameter.TYPE_*) and value (typed in as text,
 * converted to the chosen type on OK). update() returns a new DefaultParameter.
 */
public class ReportletParameterDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private JTextField nameField;
    private JComboBox typeComboBox;
    private JTextField valueField;

    /**
     * Set only by a successful doOK and null until then; it is also null after OK when the value
     * was blank for a non-string type, in which case update simply converts again.
     */
    private Object convertedValue;

    /**
     * report, columnNameClassList and the boolean are unused.
     */
    public static ReportletParameterDialog showWindow(Window owner, Report report,
            List columnNameClassList, boolean flag) {
        // The dialog is only built here, not shown; an owner that is not a Frame is cast to
        // Dialog, so it must be one.
        ReportletParameterDialog dialog;
        if (owner instanceof Frame) {
            dialog = new ReportletParameterDialog((Frame) owner);
        } else {
            dialog = new ReportletParameterDialog((Dialog) owner);
        }
        return dialog;
    }

    private ReportletParameterDialog(Dialog owner) {
        super(owner);
        initComponents();
    }

    private ReportletParameterDialog(Frame owner) {
        super(owner);
        initComponents();
    }

    protected void initComponents() {
        super.initComponents();
        getContentPane().setLayout(new BorderLayout(2, 2));
        JPanel fieldPane = new JPanel(new GridLayout(3, 2, 4, 4));
        fieldPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        nameField = new JTextField(20);
        // Labels are built from PARAMETER_TYPES in order, so combo index i stands for
        // PARAMETER_TYPES[i].
        String[] typeNames = new String[DesignUtils.PARAMETER_TYPES.length];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = DesignUtils.parameterTypeToString(DesignUtils.PARAMETER_TYPES[i]);
        }
        typeComboBox = new JComboBox(typeNames);
        valueField = new JTextField(20);
        fieldPane.add(new JLabel(Inter.getLocText("Name") + ":"));
        fieldPane.add(nameField);
        fieldPane.add(new JLabel(Inter.getLocText("Type") + ":"));
        fieldPane.add(typeComboBox);
        fieldPane.add(new JLabel(Inter.getLocText("Value") + ":"));
        fieldPane.add(valueField);
        getContentPane().add(fieldPane, BorderLayout.CENTER);
        getContentPane().add(createControlButtonPane(), BorderLayout.SOUTH);
        setTitle(Inter.getLocText("Parameter"));
        setSize(360, 180);
        GUIUtils.centerWindow(this);
    }

    public void populate(Parameter parameter) {
        if (parameter == null) {
            return;
        }
        nameField.setText(parameter.getName() == null ? "" : parameter.getName());
        Object value = parameter.getValue();
        int type = parameter.getType();
        // When the parameter's type is not in the array, the combo keeps its current selection.
        for (int i = 0; i < DesignUtils.PARAMETER_TYPES.length; i++) {
            if (DesignUtils.PARAMETER_TYPES[i] == type) {
                typeComboBox.setSelectedIndex(i);
            }
        }
        // Dates are written with the context's default date format, the same one convertValue
        // parses with, so an unchanged date survives OK.
        if (value instanceof Date) {
            valueField.setText(FRContext.getFRContext().getDefaultValues().getDateFormat().format(
                    (Date) value));
        } else {
            valueField.setText(value == null ? "" : value.toString());
        }
    }

    /** A new parameter with the dialog's name and converted value. */
    public Parameter update() {
        // Without a prior OK the text is converted now; if that throws, the raw text becomes the
        // value instead of an error.
        Object value = convertedValue;
        if (value == null) {
            try {
                value = convertValue();
            } catch (Exception exp) {
                value = valueField.getText();
            }
        }
        Parameter parameter = new DefaultParameter(nameField.getText().trim(), value);
        parameter.setType(selectedType());
        return parameter;
    }

    private Object convertValue() throws Exception {
        String text = valueField.getText().trim();
        int type = selectedType();
        // Blank text means an empty string for the string type and null for every other type.
        if (text.length() == 0) {
            return type == DesignUtils.PARAMETER_TYPE_STRING ? "" : null;
        }
        switch (type) {
        case DesignUtils.PARAMETER_TYPE_INTEGER:
            return Integer.valueOf(text);
        case DesignUtils.PARAMETER_TYPE_DOUBLE:
            return Double.valueOf(text);
        case DesignUtils.PARAMETER_TYPE_DATE:
            return FRContext.getFRContext().getDefaultValues().getDateFormat().parse(text);
        // Boolean.valueOf gives true only for "true" in any letter case; other text, such as
        // "yes", becomes false without an error.
        case DesignUtils.PARAMETER_TYPE_BOOLEAN:
            return Boolean.valueOf(text);
        default:
            return text;
        }
    }

    private int selectedType() {
        // An index of -1 (nothing selected) is clamped to 0, the string type.
        return DesignUtils.PARAMETER_TYPES[Math.max(0, typeComboBox.getSelectedIndex())];
    }

    protected void doOK() {
        // Either check failing shows a message and returns without calling super, so the dialog
        // stays open and its return value is unchanged. For example, "12x" with Integer selected
        // fails in Integer.valueOf and the message carries that exception's text.
        if (nameField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, Inter.getLocText("Name") + "?");
            return;
        }
        try {
            convertedValue = convertValue();
        } catch (Exception exp) {
            JOptionPane.showMessageDialog(this, Inter.getLocText("Value") + ": "
                    + exp.getMessage());
            return;
        }
        super.doOK();
    }
}
