/*
 * Boots the platform and a web test server, opens a report session and starts the schedule through
 * op=schedule_start while no tasks are loaded. It then writes a schedule file with two daily tasks
 * timed three seconds ahead, one for PDF and one for Excel, reads it into the context's schedule
 * manager and starts the schedule again. The output directory is polled until both exports appear,
 * and each file is opened with its format's library to check the page count and the title filled
 * in from the task's parameter.
 */
package bof.complexreport.web.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.complexreport.base.FRContext;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import testsupport.TestPlatform;
import testsupport.WebTestServer;

/**
 * op=schedule_start runs the tasks of &lt;env&gt;/ScheduleManager.xml; a daily task whose time
 * has come exports each of its reportlets, with the task's parameter values, into the saved directory.
 * Started without tasks, the schedule stops, and a later start runs it again.
 */
public class ScheduleJobTest {

	@Test
	public void dailyTaskWhoseTimeHasComeWritesItsExports() throws Exception {
		File home = TestPlatform.boot();
		WebTestServer.Client client = WebTestServer.start().client();
		String id = client.call("openReport", "schedule-test").getAsString();
		assertEquals("Sheule Starting.", client.get("/ReportServer?op=schedule_start&clientId=" + id).text().trim());
		// The first start runs with no tasks; the pause gives it a second before the tasks are
		// written and the schedule is started again.
		Thread.sleep(1000);

		// The task time is three seconds from now, so a clock reading of 10:15:58 gives
		// "10:16:01", a time that has not yet come when the second start is made.
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000));
		// The %s is filled with the format name, so the title parameter reads "Nightly pdf" or
		// "Nightly xls", which the checks at the end look for.
		String reportlet = "<ReportletInfo reporletPath=\"/export-demo.cpt\"><Parameters>"
				+ "<Parameter name=\"title\" type=\"0\"><O t=\"S\">Nightly %s</O></Parameter></Parameters></ReportletInfo>";
		String xml = "<ScheduleManager><Attributes savedDirectoryPath=\"out\"/>"
				+ "<ScheduleTask name=\"daily\" type=\"3\" time=\"" + time + "\" format=\"pdf\">" + String.format(reportlet, "pdf") + "</ScheduleTask>"
				+ "<ScheduleTask name=\"daily2\" type=\"3\" time=\"" + time + "\" format=\"excel\">" + String.format(reportlet, "xls") + "</ScheduleTask>"
				+ "</ScheduleManager>";
		Files.write(new File(home, "ScheduleManager.xml").toPath(), xml.getBytes("UTF-8"));
		// The file must be read into the schedule manager before the second start, so that this
		// start has the two tasks to run.
		FRContext.getFRContext().getScheduleManager().readFromFile(new File(home, "ScheduleManager.xml"));
		assertEquals("Sheule Starting.", client.get("/ReportServer?op=schedule_start&clientId=" + id).text().trim());

		File out = new File(home, "out");
		File pdf = null;
		File xls = null;
		// Up to 60 polls of 500 ms, about 30 seconds in all, ending early once both files have
		// been seen.
		for (int i = 0; i < 60 && (pdf == null || xls == null); i++) {
			Thread.sleep(500);
			// The output directory may not exist before the first export, and then the scan sees
			// no files.
			for (File f : out.exists() ? out.listFiles() : new File[0]) {
				// A name is the task name, the template's base name and 14 digits, so each task is
				// told apart by its prefix.
				if (f.getName().matches("daily_export-demo_\\d{14}\\.pdf")) {
					pdf = f;
				} else if (f.getName().matches("daily2_export-demo_\\d{14}\\.xls")) {
					xls = f;
				}
			}
		}
		assertTrue("no export in " + out, pdf != null && xls != null);
		Thread.sleep(1000);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).startsWith("Nightly pdf"));
		// Row 0, cell 0 of the first sheet holds the title that the task's parameter filled in.
		String title = new HSSFWorkbook(new FileInputStream(xls)).getSheetAt(0).getRow(0).getCell((short) 0)
				.getRichStringCellValue().getString();
		assertEquals("Nightly xls", title);
	}
}
