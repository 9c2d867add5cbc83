package bof.complexreport.web.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bof.complexreport.report.parameter.DefaultParameter;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Test;

/**
 * The designer's ReportletInfoDialog (under Xvfb, started by .ci/run): opened on a ReportletInfo it
 * shows its template and parameters and, on OK, gives them back; Cancel returns 1.
 */
public class ReportletInfoDialogTest {

	/** Shows the modal dialog on that info and presses its default (OK) button or Escape. */
	private static ReportletInfoDialog show(ReportletInfo info, final boolean ok) {
		final ReportletInfoDialog dialog = ReportletInfoDialog.showWindow(new JFrame());
		dialog.populate(info);
		// The presses are scheduled before setVisible(true), because that call blocks until the
		// modal dialog closes. The timer then fires on the event thread 500 ms after the dialog
		// shows.
		Timer timer = new Timer(500, e -> {
			if (ok) {
				dialog.getRootPane().getDefaultButton().doClick();
			} else {
				// Closing the window takes the Escape/Cancel path, which the test expects to leave
				// a return value of 1.
				dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
		timer.setRepeats(false);
		timer.start();
		// Returns only after the timer's OK click or close event has ended the modal loop.
		dialog.setVisible(true);
		return dialog;
	}

	@Test
	public void returnsTheTemplateAndParametersItWasGiven() {
		Assume.assumeFalse("needs a display (Xvfb from .ci/run)", GraphicsEnvironment.isHeadless());
		ReportletInfo info = new ReportletInfo();
		info.setReporletPath("/export-demo.cpt");
		DefaultParameter title = new DefaultParameter("title", "Q3");
		info.addParameter(title);
		info.addParameter(new DefaultParameter("year", 2024));

		ReportletInfoDialog dialog = show(info, true);
		assertEquals(0, dialog.getReturnValue());
		assertEquals(2, dialog.parameterTable.getRowCount());
		// Row 1 is "year", because rows follow the order in which the parameters were added.
		// Column 2 holds the value.
		assertEquals("2024", String.valueOf(dialog.parameterTable.getValueAt(1, 2)));
		ReportletInfo edited = dialog.update();
		assertEquals("/export-demo.cpt", edited.getReporletPath());
		assertEquals(2, edited.getParameterCount());
		// An untouched parameter comes back as the same object, not an equal copy.
		assertSame(title, edited.getParameter(0));
		assertEquals("year", edited.getParameter(1).getName());

		assertEquals(1, show(info, false).getReturnValue());
	}
}
