/*
 * Sends a text mail with an optional file attachment over SMTP through JavaMail, using server
 * settings kept in static fields. setSMTPHost stores the host, user and password under the class
 * lock. send reads them back under the same lock and splits an optional port off the host. It then
 * builds an authenticated or plain session, sets the sender, recipients, subject and a UTF-8
 * multipart body, and hands the message to Transport. Until a host has been set, send throws.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.FRContext;
import bof.complexreport.report.ReportWebAttr;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends report mails (text plus an optional attachment) through an SMTP server with JavaMail.
 * The host may be "host" or "host:port"; authentication is used when a user is set.
 */
public final class MailHelper {

    /**
     * Settings shared by every caller; written only by setSMTPHost and read only inside the
     * synchronized block in send.
     */
    private static String smtpHost;
    private static String smtpUser;
    private static String smtpPassword;

    /**
     * Only static methods are used, so no instances are created.
     */
    private MailHelper() {
    }

    /**
     * Replaces all three values together under the class lock, so a concurrent send never sees a
     * host from one call and a user from another.
     */
    public static synchronized void setSMTPHost(String host, String user, String password) {
        smtpHost = host;
        smtpUser = user;
        smtpPassword = password;
    }

    /**
     * Sends the mail. Address lists are comma separated; cc and bcc may be empty; an empty "from"
     * falls back to the sender of the server configuration, then to the SMTP user. Throws when there is no host, no recipient or sending fails.
     */
    public static void send(String to, String cc, String bcc, String from, String subject,
            String message, File attachment) throws Exception {
        String host;
        final String user;
        final String password;
        // Snapshot the settings once; the final locals are also what the anonymous Authenticator
        // captures.
        synchronized (MailHelper.class) {
            host = smtpHost;
            user = smtpUser;
            password = smtpPassword;
        }
        // Both checks run before any JavaMail object is built; blank means null or whitespace
        // only.
        if (isEmpty(host)) {
            throw new Exception("No SMTP host configured");
        }
        if (isEmpty(to)) {
            throw new Exception("No mail recipient");
        }

        Properties props = new Properties();
        String hostName = host.trim();
        // "relay:2525" gives port "2525" and host "relay"; a colon at index 0 is not split, so
        // ":25" stays the whole host name, and the port text is not checked to be numeric.
        int colon = hostName.lastIndexOf(':');
        if (colon > 0) {
            props.put("mail.smtp.port", hostName.substring(colon + 1).trim());
            hostName = hostName.substring(0, colon).trim();
        }
        props.put("mail.smtp.host", hostName);
        props.put("mail.transport.protocol", "smtp");

        Session session;
        // With a user, SMTP AUTH is switched on and the Authenticator answers with that user,
        // sending a null password as empty; without a user the session connects unauthenticated.
        if (!isEmpty(user)) {
            props.put("mail.smtp.auth", "true");
            session = Session.getInstance(props, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password == null ? "" : password);
                }
            });
        } else {
            session = Session.getInstance(props);
        }

        MimeMessage mimeMessage = new MimeMessage(session);
        // Sender order: the from argument, then the configured server sender, then the SMTP user;
        // when all are blank no From is set.
        String sender = isEmpty(from) ? configuredSender() : from;
        if (isEmpty(sender)) {
            sender = user;
        }
        if (!isEmpty(sender)) {
            mimeMessage.setFrom(new InternetAddress(sender.trim()));
        }
        // Non-strict parsing accepts comma-separated lists; a malformed address throws out of send
        // before anything is sent.
        mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        if (!isEmpty(cc)) {
            mimeMessage.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
        }
        if (!isEmpty(bcc)) {
            mimeMessage.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
        }
        mimeMessage.setSubject(subject == null ? "" : subject, "UTF-8");
        mimeMessage.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(message == null ? "" : message, "UTF-8");
        multipart.addBodyPart(textPart);
        // A missing file or a directory is skipped without error, and the mail goes out text-only.
        if (attachment != null && attachment.isFile()) {
            MimeBodyPart filePart = new MimeBodyPart();
            filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            // Encoding keeps non-ASCII file names intact in the MIME header.
            filePart.setFileName(MimeUtility.encodeText(attachment.getName(), "UTF-8", null));
            multipart.addBodyPart(filePart);
        }
        mimeMessage.setContent(multipart);
        // saveChanges updates the MIME headers from the content; Transport.send then connects with
        // the session properties and throws if delivery fails.
        mimeMessage.saveChanges();
        Transport.send(mimeMessage);
    }

    /** The sender address of the server configuration (ReportWebAttr mail "from"), or null. */
    private static String configuredSender() {
        // Read anew on every call, so a changed configuration applies to the next mail; a missing
        // ReportWebAttr gives null.
        ReportWebAttr attr = FRContext.getFRContext().getServerConfigManager().getReportWebAttr();
        return attr == null ? null : attr.getFromEmailAddress();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
