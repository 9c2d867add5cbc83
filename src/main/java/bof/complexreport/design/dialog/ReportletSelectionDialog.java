/*
 * Walks the reportlets directory tree once, when the dialog is built, and lists every matching
 * template path in sorted order for single selection. populate preselects a known path, OK or a
 * double-click closes the dialog only when a row is selected, and getReportletPath then gives the
 * chosen entry. The list's entries are the same strings that populate looks up and
 * getReportletPath returns.
 */
package bof.complexreport.design.dialog;

import bof.complexreport.base.FRContext;
import bof.complexreport.base.GUIUtils;
import bof.complexreport.base.Inter;
import bof.complexreport.dialog.BaseDialog;
import bof.complexreport.util.Consts;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick a reportlet template (*.cpt, *.fwb) from the reportlets directory: the web
 * application's /WEB-INF/reportlets when running in a container, else &lt;envHome&gt;/reportlets.
 * Paths are shown and returned relative to that directory, with a leading "/".
 */
public class ReportletSelectionDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private JList reportletList;
    /**
     * Holds the relative paths as Strings; populate finds entries by equals, so they must keep the
     * exact form built by collect.
     */
    private DefaultListModel listModel;

    public static ReportletSelectionDialog showWindow(Window owner) {
        if (owner instanceof Frame) {
            return new ReportletSelectionDialog((Frame) owner);
        }
        return new ReportletSelectionDialog((Dialog) owner);
    }

    private ReportletSelectionDialog(Dialog owner) {
        super(owner);
        initComponents();
    }

    private ReportletSelectionDialog(Frame owner) {
        super(owner);
        initComponents();
    }

    protected void initComponents() {
        super.initComponents();
        getContentPane().setLayout(new BorderLayout(2, 2));
        listModel = new DefaultListModel();
        List paths = new ArrayList();
        File root = getReportletsDirectory();
        // The empty prefix makes top-level files come out as "/a.cpt" and nested ones as
        // "/sub/a.cpt". Plain string sorting puts "/B.cpt" before "/a.cpt", since upper-case
        // letters sort first.
        collect(root, "", paths);
        Collections.sort(paths);
        for (int i = 0; i < paths.size(); i++) {
            listModel.addElement(paths.get(i));
        }
        reportletList = new JList(listModel);
        reportletList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        reportletList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // A double-click on a row accepts it; doOK still checks the selection.
                if (evt.getClickCount() >= 2 && reportletList.getSelectedIndex() >= 0) {
                    doOK();
                }
            }
        });
        getContentPane().add(new JScrollPane(reportletList), BorderLayout.CENTER);
        getContentPane().add(createControlButtonPane(), BorderLayout.SOUTH);
        setTitle(Inter.getLocText("Select") + " " + Inter.getLocText("Reportlet"));
        setSize(400, 360);
        GUIUtils.centerWindow(this);
    }

    /** The reportlets directory (may not exist). */
    public static File getReportletsDirectory() {
        ServletContext servletContext = FRContext.getFRContext().getServletContext();
        if (servletContext != null) {
            // getRealPath returns null when the container cannot map the path to a file, and the
            // environment home is then used.
            String realPath = servletContext.getRealPath("/WEB-INF/reportlets");
            if (realPath != null) {
                return new File(realPath);
            }
        }
        return new File(Consts.getEnvHome(), "reportlets");
    }

    private static void collect(File dir, String prefix, List paths) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is missing or not a directory, so a missing root yields an
        // empty list.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String path = prefix + "/" + file.getName();
            if (file.isDirectory()) {
                collect(file, path, paths);
            } else {
                // The extension test ignores case ("A.CPT" counts), while the stored path keeps
                // the file's own case.
                String lower = file.getName().toLowerCase();
                if (lower.endsWith(".cpt") || lower.endsWith(".fwb")) {
                    paths.add(path);
                }
            }
        }
    }

    /** Selects the given path in the list when it is there. */
    public void populate(String reportletPath) {
        if (reportletPath == null) {
            return;
        }
        // Brings the argument to the list's form: "sub\a.cpt" becomes "/sub/a.cpt". A path not in
        // the list leaves the selection as it was.
        String path = reportletPath.replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        int index = listModel.indexOf(path);
        if (index >= 0) {
            reportletList.setSelectedIndex(index);
            reportletList.ensureIndexIsVisible(index);
        }
    }

    /** The selected path, null when none. */
    public String getReportletPath() {
        Object selected = reportletList.getSelectedValue();
        return selected == null ? null : selected.toString();
    }

    protected void doOK() {
        // Without a selection OK does nothing and the dialog stays open.
        if (getReportletPath() == null) {
            return;
        }
        super.doOK();
    }
}
