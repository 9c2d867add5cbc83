/*
 * Modal dialog that edits a ReportletInfo. It holds a path field with a selection dialog, a
 * parameter table with add, remove, edit and move buttons, and a button that fills the table from
 * the reportlet's own parameters. The usual sequence is showWindow, populate, setVisible, then
 * update to read the result back. The list held by ParameterTableModel is the working copy: every
 * action changes that list, fires a table change, restores a selection and calls
 * checkButtonEnabled to match the buttons to it.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.DefaultValues;
import bof.complexreport.base.FRContext;
import bof.complexreport.base.GUIUtils;
import bof.complexreport.base.Inter;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.base.core.GUICoreUtils;
import bof.complexreport.cell.core.LayoutFactory;
import bof.complexreport.design.core.gui.ListTableModel;
import bof.complexreport.design.dialog.ReportletParameterDialog;
import bof.complexreport.design.dialog.ReportletSelectionDialog;
import bof.complexreport.design.gui2.core.DesignUtils;
import bof.complexreport.dialog.BaseDialog;
import bof.complexreport.report.CellElement;
import bof.complexreport.report.Report;
import bof.complexreport.report.WorkSheet;
import bof.complexreport.report.core.ReportHelper;
import bof.complexreport.report.core.ReportUtils;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ReportletInfoDialog extends BaseDialog {
	private JTextField reporletTextField;

	protected JTable parameterTable;

	private AbstractButton addButton;

	private AbstractButton removeButton;

	private AbstractButton editButton;

	private AbstractButton moveUpButton;

	private AbstractButton moveDownButton;

	private JButton generateParameterButton;

	/**
	 * Read-only three-column view over the model's list. The columns show the name, the type as
	 * text and the value. A Date value is formatted with the context's default date format, a null
	 * value shows as an empty string, and a row that is not a Parameter shows null in every
	 * column.
	 */
	class ParameterTableModel extends ListTableModel {
		/**
		 * Column headers are localized once, when the model is created; a later change of locale
		 * does not affect an open table.
		 */
		private String[] columnNames = {
				Inter.getLocText("Name"),
				Inter.getLocText("Type"),
				Inter.getLocText("Value") };

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public ParameterTableModel() {

		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return getList().size();
		}

		public Object getValueAt(int row, int col) {
			List parameterList = this.getList();
			Object obj = parameterList.get(row);

			if (obj instanceof Parameter) {
				Parameter parameter = (Parameter) obj;
				if (col == 0) {
					return parameter.getName();
				} else if (col == 1) {
					return DesignUtils.parameterTypeToString(parameter.getType());
				} else if (col == 2) {
					Object value = parameter.getValue();
					if (value != null) {
						if (value instanceof Date) {
							FRContext frContext = FRContext.getFRContext();
							DefaultValues defaultValues = frContext.getDefaultValues();
							return defaultValues.getDateFormat().format(value);
						} else {
							return value;
						}
					} else {
						return "";
					}
				}
			}

			return null;
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	/**
	 * Chooses the constructor by owner type. Any Window that is not a Frame is cast to Dialog, so
	 * another Window subtype throws ClassCastException.
	 */
	public static ReportletInfoDialog showWindow(Window owner) {
		if (owner instanceof Frame) {
			return new ReportletInfoDialog((Frame) owner);
		} else {
			return new ReportletInfoDialog((Dialog) owner);
		}
	}

	private ReportletInfoDialog(Dialog owner) {
		super(owner);
		initComponents();
	}

	private ReportletInfoDialog(Frame owner) {
		super(owner);
		initComponents();
	}

	/**
	 * Builds three regions: the path row at the north, the parameter table with its buttons in the
	 * center, and the generate and dialog buttons at the south. super.initComponents() runs first,
	 * so the base dialog's setup is in place before content is added.
	 */
	protected void initComponents() {
		super.initComponents();

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout(2, 2));

		{
			reporletTextField = new JTextField(32);
			JButton browserButton = new JButton(Inter.getLocText("Select"));
			// Gives the button the text field's height so both line up in one flow row.
			browserButton.setPreferredSize(new Dimension(
					browserButton.getPreferredSize().width,
					reporletTextField.getPreferredSize().height));

			browserButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					ReportletSelectionDialog reportletSelectionDialog = ReportletSelectionDialog
							.showWindow(ReportletInfoDialog.this);
					reportletSelectionDialog.populate(reporletTextField.getText());
					reportletSelectionDialog.setVisible(true);
					// Only a return value of 0 copies the chosen path back; any other value leaves
					// the field as it was.
					if (reportletSelectionDialog.getReturnValue() == 0) {
						reporletTextField.setText(reportletSelectionDialog.getReportletPath());
					}
				}
			});

			contentPane.add(GUICoreUtils.createFlowPane(new JComponent[] {
					new JLabel(Inter.getLocText("Path") + ":"),
					reporletTextField, browserButton }, FlowLayout.LEFT, 2), BorderLayout.NORTH);
		}

		{
			{
				JPanel parameterPane = new JPanel();
				contentPane.add(parameterPane, BorderLayout.CENTER);
				parameterPane.setLayout(new BorderLayout(2, 0));
				parameterPane.setBorder(BorderFactory.createTitledBorder(Inter
						.getLocText("Parameter")));

				parameterTable = new JTable();
				parameterPane.add(new JScrollPane(parameterTable), BorderLayout.CENTER);
				parameterTable.setModel(new ParameterTableModel());
				parameterTable.setAutoscrolls(true);
				// Every change of selection, including one made in code through
				// setSelectionInterval, updates which buttons are enabled.
				parameterTable.getSelectionModel().addListSelectionListener(
						new ListSelectionListener() {
							public void valueChanged(ListSelectionEvent evt) {
								checkButtonEnabled();
							}
						});
				parameterTable.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						// Single clicks only change the selection; a double click opens the same
						// editor as the Edit button.
						if (evt.getClickCount() < 2) {
							return;
						}

						editRow();
					}
				});

				{
					JPanel rightPane = new JPanel();
					parameterPane.add(rightPane, BorderLayout.EAST);
					rightPane.setLayout(LayoutFactory.createBorderLayout());

					JPanel controlPane = new JPanel();
					rightPane.add(controlPane, BorderLayout.NORTH);
					// Five rows of a grid, one for each of the five buttons added below, with 2
					// pixels between them.
					controlPane.setLayout(new GridLayout(5, 1, 0, 2));

					addButton = new JButton(Inter.getLocText("Add"));
					addButton.setIcon(BaseUtils
							.readIcon("/bof/complexreport/cell/images/control/add.png"));
					addButton.setMnemonic('A');
					// The listener fields get their values from initializers. These run after
					// super(owner) returns but before the constructor calls initComponents, so
					// they are already set here.
					addButton.addActionListener(this.addActionListener);
					controlPane.add(addButton);

					removeButton = new JButton(Inter.getLocText("Remove"));
					removeButton
							.setIcon(BaseUtils
									.readIcon("/bof/complexreport/cell/images/control/remove.png"));
					removeButton.setMnemonic('R');
					removeButton.addActionListener(this.removeActionListener);
					controlPane.add(removeButton);

					editButton = new JButton(Inter.getLocText("Edit"));
					editButton.setIcon(BaseUtils
							.readIcon("/bof/complexreport/design/images/control/edit.png"));
					editButton.setMnemonic('E');
					editButton.addActionListener(this.editActionListener);
					controlPane.add(editButton);

					// The helper builds the move buttons bound to parameterTable; their enabled
					// state is still controlled by checkButtonEnabled.
					moveUpButton = GUICoreUtils.createMoveUpButton(parameterTable);
					controlPane.add(moveUpButton);

					moveDownButton = GUICoreUtils.createMoveDownButton(parameterTable);
					controlPane.add(moveDownButton);
				}
			}
		}

		{
			JPanel bottomControlPane = new JPanel();
			contentPane.add(bottomControlPane, BorderLayout.SOUTH);
			bottomControlPane.setLayout(LayoutFactory.createBorderLayout());

			generateParameterButton = new JButton(
					Inter.getLocText("Schedule-Generate_Parameters"));
			bottomControlPane.add(generateParameterButton, BorderLayout.WEST);
			generateParameterButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					String reportletPath = reporletTextField.getText();
					// An empty path stops here with a message and leaves the table untouched.
					if (reportletPath == null || reportletPath.length() <= 0) {
						JOptionPane.showMessageDialog(ReportletInfoDialog.this,
								Inter.getLocText("Utils-Need_to_select_a_reportlet_first"));
						return;
					}

					// The extension test ignores case, so "Sales.CPT" or "Job.Class" pass, while
					// "sales.xls" is rejected.
					if (!reportletPath.toLowerCase().endsWith(".cpt")
							&& !reportletPath.toLowerCase().endsWith(".class")) {
						JOptionPane
								.showMessageDialog(ReportletInfoDialog.this,
										"The selected reportlet is not a reportlet, cannot generate parameter.");
						return;
					}

					Parameter[] parameters = null;
					Report report = ReportHelper
							.generateReportFromReportletPath(reportletPath);
					if (report != null) {
						// An exception from getParameters is logged and handled like a reportlet
						// with no parameters, which leads to the message below.
						try {
							parameters = report.getParameters();
						} catch (Exception exp) {
							FRCoreContext.log(exp);
						}
					}

					if (parameters != null && parameters.length > 0) {
						int returnV = JOptionPane.showConfirmDialog(ReportletInfoDialog.this,
								"Founded \"" + parameters.length + "\" parameters, "
										+ "Are you sure to apply now ?\n"
										+ "The action cannot be undo!", "Apply", JOptionPane.YES_NO_OPTION);
						// 0 is JOptionPane.YES_OPTION; NO or closing the prompt keeps the current
						// table.
						if (returnV != 0) {
							return;
						}
					} else {
						JOptionPane.showMessageDialog(ReportletInfoDialog.this,
								Inter.getLocText("Utils-The_selected_reportlet_do_not_contain_any_parameter"));
						return;
					}

					ParameterTableModel parameterTableModel = (ParameterTableModel) parameterTable
							.getModel();
					List tableParameterList = parameterTableModel.getList();
					// Generation replaces every existing row rather than merging, which is why
					// confirmation is asked first.
					tableParameterList.clear();

					for (int i = 0; i < parameters.length; i++) {
						tableParameterList.add(parameters[i]);
					}

					parameterTableModel.fireTableDataChanged();
					// Selects the last generated row; for example, 4 parameters select row 3,
					// which enables Move Up but not Move Down.
					if (parameterTable.getRowCount() > 0) {
						parameterTable.getSelectionModel().setSelectionInterval(
								parameterTable.getRowCount() - 1,
								parameterTable.getRowCount() - 1);
					}
					checkButtonEnabled();
				}
			});

			// Called only after all five buttons exist, because it dereferences each of them. With
			// the table still empty, it disables the four selection-dependent buttons.
			this.checkButtonEnabled();
			bottomControlPane.add(this.createControlButtonPane(), BorderLayout.EAST);
		}

		this.setTitle(Inter.getLocText("Schedule-Reportlet_Info"));
		// The size is set before centerWindow, so the centering uses the final 550 by 350 bounds.
		this.setSize(550, 350);
		this.setModal(true);
		GUIUtils.centerWindow(this);
	}

	/**
	 * Resets the four selection-dependent buttons to disabled, then enables them from the current
	 * selection. Remove and Edit need any selected row. Move Up needs one that is not first, and
	 * Move Down one that is not last. With 3 rows and row 2 selected, Move Up is on and Move Down
	 * is off; with a single row, both stay off.
	 */
	private void checkButtonEnabled() {
		removeButton.setEnabled(false);
		editButton.setEnabled(false);
		moveUpButton.setEnabled(false);
		moveDownButton.setEnabled(false);

		int selectedRow = this.parameterTable.getSelectedRow();
		if (selectedRow != -1) {
			int rowCount = this.parameterTable.getRowCount();

			removeButton.setEnabled(true);
			editButton.setEnabled(true);
			if (selectedRow > 0)
				moveUpButton.setEnabled(true);
			if (selectedRow < (rowCount - 1))
				moveDownButton.setEnabled(true);
		}
	}

	private void editRow() {
		ParameterTableModel parameterTableModel = (ParameterTableModel) parameterTable.getModel();
		List parameterList = parameterTableModel.getList();

		// The parameter editor needs a report and its column-name class list, so a throwaway
		// one-cell WorkSheet is built to supply them.
		Report tmpReport = new WorkSheet();
		tmpReport.addCellElement(new CellElement(0, 0, new String("tmp")));
		List columnNameClassList = ReportUtils.getColumnNameClassList(tmpReport);

		int row = parameterTable.getSelectedRow();
		// With no selection, getSelectedRow returns -1 and nothing is edited.
		if (row < 0 || row >= parameterList.size()) {
			return;
		}

		Parameter parameter = (Parameter) parameterList.get(row);
		ReportletParameterDialog reportletParameterDialog = ReportletParameterDialog
				.showWindow(this, tmpReport, columnNameClassList, false);
		reportletParameterDialog.populate(parameter);
		reportletParameterDialog.setVisible(true);
		int returnValue = reportletParameterDialog.getReturnValue();

		// A return value of 0 means the editor was confirmed; the row is replaced by the object
		// that update() returns.
		if (returnValue == 0) {
			parameterList.set(row, reportletParameterDialog.update());
			((AbstractTableModel) parameterTable.getModel()).fireTableDataChanged();
			// fireTableDataChanged makes JTable clear its selection, so the edited row is selected
			// again to keep the buttons enabled.
			parameterTable.getSelectionModel().setSelectionInterval(row, row);
			checkButtonEnabled();
		}
	}

	/**
	 * reportletInfo must not be null. The table's rows are rebuilt from its parameters and the
	 * first row is selected when any exist.
	 */
	public void populate(ReportletInfo reportletInfo) {
		reporletTextField.setText(reportletInfo.getReporletPath());

		ParameterTableModel parameterTableModel = (ParameterTableModel) parameterTable.getModel();
		List tableParameterList = parameterTableModel.getList();
		tableParameterList.clear();

		for (int i = 0; i < reportletInfo.getParameterCount(); i++) {
			tableParameterList.add(reportletInfo.getParameter(i));
		}

		parameterTableModel.fireTableDataChanged();
		if (parameterTable.getRowCount() > 0) {
			parameterTable.getSelectionModel().setSelectionInterval(0, 0);
		}

		this.checkButtonEnabled();
	}

	/**
	 * Builds a new ReportletInfo each call. It takes the path as typed and the parameters in the
	 * table's current order, so reordering with the move buttons is kept.
	 */
	public ReportletInfo update() {
		ReportletInfo reportletInfo = new ReportletInfo();
		reportletInfo.setReporletPath(reporletTextField.getText());
		reportletInfo.clearParameters();

		ParameterTableModel parameterTableModel = (ParameterTableModel) parameterTable.getModel();
		List tableParameterList = parameterTableModel.getList();
		for (int i = 0; i < tableParameterList.size(); i++) {
			reportletInfo.addParameter((Parameter) tableParameterList.get(i));
		}

		return reportletInfo;
	}

	/**
	 * A fresh DefaultParameter seeds the editor. On confirmation (return value 0) the result is
	 * appended and selected as the new last row; on cancel the table is unchanged.
	 */
	ActionListener addActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ParameterTableModel parameterTableModel = (ParameterTableModel) parameterTable
					.getModel();
			List parameterList = parameterTableModel.getList();

			Report tmpReport = new WorkSheet();
			tmpReport.addCellElement(new CellElement(0, 0, new String("tmp")));
			List columnNameClassList = ReportUtils.getColumnNameClassList(tmpReport);

			Parameter parameter = new DefaultParameter();
			ReportletParameterDialog reportletParameterDialog = ReportletParameterDialog
					.showWindow(ReportletInfoDialog.this, tmpReport, columnNameClassList, false);
			reportletParameterDialog.populate(parameter);
			reportletParameterDialog.setVisible(true);
			int returnValue = reportletParameterDialog.getReturnValue();

			if (returnValue == 0) {
				parameterList.add(reportletParameterDialog.update());
				((AbstractTableModel) parameterTable.getModel()).fireTableDataChanged();
				parameterTable.getSelectionModel().setSelectionInterval(parameterList.size() - 1,
						parameterList.size() - 1);
				checkButtonEnabled();
			}
		}
	};

	ActionListener removeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// The table row removal is delegated to GUICoreUtils; the buttons are updated only
			// when it returns true.
			if (GUICoreUtils.removeJTableSelectedNodes(SwingUtilities
					.getWindowAncestor(parameterTable), parameterTable)) {
				checkButtonEnabled();
			}
		}
	};

	ActionListener editActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// Same path as a double-click on a row.
			editRow();
		}
	};
}
