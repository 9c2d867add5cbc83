package bof.complexreport.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebTestServer;

/**
 * The e-mail dialog and op=email export the session's report into the cache directory and
 * send it through the SMTP host and sender of the server configuration (an in-process SMTP server).
 */
public class MailJobTest {
	private static GreenMail smtp;
	private static WebTestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		// A dynamic port lets runs on one host coexist.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The host is written as host:port. from becomes the server's default sender.
		client = ExportJobTest.open("<ReportWebAttr><Mail host=\"127.0.0.1:" + smtp.getSmtp().getPort()
				+ "\" from=\"reports@example.org\"/></ReportWebAttr>");
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	/** The one mail that arrives next, removed from the server. */
	private static MimeMessage receive() throws Exception {
		// This waits up to 20 s.
		assertTrue("no mail", smtp.waitForIncomingEmail(20000, 1));
		MimeMessage message = smtp.getReceivedMessages()[0];
		// Purging keeps [0] pointing at the newest mail on the next call.
		smtp.purgeEmailFromAllMailboxes();
		return message;
	}

	private static byte[] attachment(MimeMessage message, String fileName) throws Exception {
		// parsed from the raw source: javax.mail's mailcap on the classpath confuses jakarta's getContent()
		BodyPart part = new MimeMultipart(message.getDataHandler().getDataSource()).getBodyPart(1);
		assertEquals(fileName, part.getFileName());
		InputStream in = part.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copy byte by byte until read() returns -1.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void emailDialogSendsThePdfFromTheConfiguredSender() throws Exception {
		// a template without web attributes of its own shows the server's sender
		assertTrue(client.get("/ReportServer?op=dialog_readEmailDialog&sessionID=" + ExportJobTest.id).text()
				.contains("reports@example.org"));
		String answer = client.get("/ReportServer?op=dialog_submitEmailDialog&format=pdf&to=boss@example.org&subject=Sales"
				+ "&message=attached&sessionID=" + ExportJobTest.id).text();
		// The dialog answers plain "true" or "false".
		assertEquals("true", answer.trim());
		MimeMessage mail = receive();
		assertEquals("reports@example.org", mail.getFrom()[0].toString());
		assertEquals("Sales", mail.getSubject());
		// The file name is the template name plus the format's extension.
		assertTrue(ExportJobTest.pdfText(attachment(mail, "export-demo.cpt.pdf")).contains("区域 Region 24"));
	}

	@Test
	public void emailOpSendsExcelToEveryRecipient() throws Exception {
		// from in the request overrides the configured sender.
		String page = client.get("/ReportServer?op=email&format=excel&to=a@example.org&cc=b@example.org&from=me@example.org"
				+ "&subject=S&message=M&sessionID=" + ExportJobTest.id).text();
		assertTrue(page, page.contains("Send successfully"));
		// The to and cc recipients each get a copy, so two deliveries arrive.
		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("b@example.org", mail.getRecipients(jakarta.mail.Message.RecipientType.CC)[0].toString());
		assertEquals("me@example.org", mail.getFrom()[0].toString());
		// the executed report, as op=export gives it, not the template's formulas
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(attachment(mail, "export-demo.cpt.xls"))).getSheetAt(0);
		assertEquals("销售报表 Sales", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
		// Purge so the later receive() sees only new mail.
		smtp.purgeEmailFromAllMailboxes();

		// With SMTP stopped, sending must fail and answer "false". The restart leaves the server
		// running for the other test and @AfterClass.
		smtp.stop();
		String failed = client.get("/ReportServer?op=dialog_submitEmailDialog&format=csv&to=x@example.org&sessionID="
				+ ExportJobTest.id).text();
		assertEquals("false", failed.trim());
		smtp.start();
	}
}
