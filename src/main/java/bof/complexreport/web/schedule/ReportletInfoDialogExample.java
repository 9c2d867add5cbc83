package bof.complexreport.web.schedule;

import bof.complexreport.report.parameter.DefaultParameter;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JFrame;

/**
 * Example: opens the designer's ReportletInfoDialog on a ReportletInfo (template path and a "title"
 * parameter, or the path and title given as arguments). Pick another template with "Select" (the
 * templates under &lt;env home&gt;/reportlets), edit the parameters, press OK: the edited
 * ReportletInfo is printed as the XML a ScheduleTask reads.
 */
public final class ReportletInfoDialogExample {

	private ReportletInfoDialogExample() {
	}

	public static void main(String[] args) throws Exception {
		ReportletInfo info = new ReportletInfo();
		// Without arguments, template "/export-demo.cpt" and a fixed default title are used.
		info.setReporletPath(args.length > 0 ? args[0] : "/export-demo.cpt");
		info.addParameter(new DefaultParameter("title", args.length > 1 ? args[1] : "销售报表 Sales"));

		JFrame owner = new JFrame();
		ReportletInfoDialog dialog = ReportletInfoDialog.showWindow(owner);
		dialog.populate(info);
		dialog.setVisible(true); // modal: returns when the dialog is closed
		// Only 0 is taken as OK; any other return value counts as cancelled.
		if (dialog.getReturnValue() == 0) {
			// UTF-8 so non-ASCII parameter values print intact whatever the platform default is.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
			dialog.update().writeXML(writer);
			writer.flush();
		} else {
			System.out.println("cancelled");
		}
		owner.dispose();
		// Ends the process, which the Swing event thread would otherwise keep alive.
		System.exit(0);
	}
}
