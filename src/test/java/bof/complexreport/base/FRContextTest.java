/*
 * Round-trips the server and schedule settings through files in the env home that
 * TestPlatform.boot() prepares, and checks that the core session map accepts a null key. The first
 * test deletes both files and clears the managers held by the context, expecting empty defaults
 * from the getters. It then writes settings to the files, clears the managers again and reads the
 * values back.
 */
package bof.complexreport.base;

import static org.junit.Assert.assertEquals;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.parameter.DefaultParameter;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.web.config.ServerConfigManager;
import bof.complexreport.web.schedule.ScheduleManager;
import bof.complexreport.web.schedule.ScheduleTask;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import testsupport.TestPlatform;

/** The server settings kept in the env home, and the shared session map. */
public class FRContextTest {

	@Test
	public void settingsFilesOfTheEnvHomeAreReadBackWithDefaultsWhenAbsent() throws Exception {
		File home = TestPlatform.boot();
		FRContext context = FRContext.getFRContext();
		File serverFile = new File(home, FRContext.SERVER_CONFIG_FILE);
		File scheduleFile = new File(home, FRContext.SCHEDULE_CONFIG_FILE);
		serverFile.delete();
		scheduleFile.delete();
		// Setting null makes the following getters yield new managers, so the assertions see what
		// the files hold rather than earlier in-memory state.
		context.setServerConfigManager(null);
		context.setScheduleManager(null);
		ServerConfigManager server = context.getServerConfigManager();
		assertEquals(0, server.getGlobeParameters().size());
		assertEquals(0, context.getScheduleManager().getScheduleTaskCount());

		server.getGlobeParameters().add(new DefaultParameter("year", "2024"));
		server.getPrinterAliasListMap().put("office", "HP LaserJet");
		server.writeToFile(serverFile);
		ScheduleManager schedule = new ScheduleManager();
		schedule.setSavedDirectoryPath("out");
		ScheduleTask task = new ScheduleTask();
		task.setName("nightly");
		task.setType(ScheduleTask.TYPE_DAILY);
		task.setFormat(ScheduleTask.FORMAT_PDF);
		schedule.addScheduleTask(task);
		schedule.writeToFile(scheduleFile);

		context.setServerConfigManager(null);
		context.setScheduleManager(null);
		// This re-read comes after the second reset, so the parameter, printer alias and task can
		// only have come from the files written above.
		Parameter year = (Parameter) context.getServerConfigManager().getGlobeParameters().get(0);
		assertEquals("year=2024", year.getName() + "=" + year.getValue());
		assertEquals("HP LaserJet", context.getServerConfigManager().getPrinterAliasListMap().get("office"));
		ScheduleTask read = context.getScheduleManager().getScheduleTask(0);
		// The type prints as 3, the value written through ScheduleTask.TYPE_DAILY, and the format
		// as the text pdf.
		assertEquals("out nightly 3 pdf", context.getScheduleManager().getSavedDirectoryPath() + " " + read.getName()
				+ " " + read.getType() + " " + read.getFormat());
	}

	@Test
	public void sessionMapAcceptsNullKey() {
		Map map = FRCoreContext.getFRCoreContext().getSessionIDMap();
		map.put(null, "no id");
		assertEquals("no id", map.get(null));
		// Removes the null entry so the shared map is left as it was found for other tests.
		map.remove(null);
	}
}
