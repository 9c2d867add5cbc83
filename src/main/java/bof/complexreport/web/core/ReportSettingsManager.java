/*
 * Stores ReportSettings as XML files kept separately for each client IP and each reportlet, under
 * the "settings" directory of the environment home. isLocaleSetting tests whether such a file
 * exists, adjustSetting parses it into a ReportSettings, and adjustXML writes one. All three
 * public methods are static and synchronized, so they share the class lock and run one at a time.
 */
package bof.complexreport.web.core;

import bof.complexreport.base.core.BaseCoreUtils;
import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.report.ReportSettings;
import bof.complexreport.util.Consts;
import bof.complexreport.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportSettingsManager {
  public synchronized static boolean isLocaleSetting(String ip, String reportletName) {
      String envHome = Consts.getEnvHome();
    File settingFile = new File(envHome + File.separator + "settings", createSettingsFileName(ip, reportletName));
    return settingFile.exists();
  }

  /*
    存在的调整 
     
     */
  public synchronized static ReportSettings adjustSetting(String ip, String reportletName) throws Exception {
      String envHome = Consts.getEnvHome();
      File settingFile = new File(envHome + File.separator + "settings", createSettingsFileName(ip, reportletName));
    // A missing file gives null rather than default settings, so callers must handle null.
    if (!settingFile.exists()) {
      return null;
    }

    Document doc = BaseCoreUtils.parseXML(new FileInputStream(settingFile), "UTF8");
    // If the XML can't be parsed, or has no root element, a plain Exception is thrown instead of
    // returning partial settings.
    if (doc == null) {
      throw new Exception("Cannot parse template file.");
    }

    Element docElem = doc.getDocumentElement();
    if (docElem == null) {
      throw new Exception("Error template file.");
    }

    ReportSettings reportSettings = new ReportSettings();
    reportSettings.readXML(docElem);

    return reportSettings;
  }

  /**
   * Builds the name as "<ip>_<reportletName>.xml", turning each character that
   * isFileNameInvalidChar rejects into '_'. Two inputs that differ only where such characters sit
   * therefore map to the same file.
   */
  private static String createSettingsFileName(String ip, String reportletName) {
    StringBuffer sbuf = new StringBuffer();
    for (int i = 0; i < ip.length(); i++) {
      char ch = ip.charAt(i);
      if (Utils.isFileNameInvalidChar(ch)) {
        sbuf.append("_");
      } else {
        sbuf.append(ch);
      }
    }
    sbuf.append("_");
    for (int i = 0; i < reportletName.length(); i++) {
      char ch = reportletName.charAt(i);
      if (Utils.isFileNameInvalidChar(ch)) {
        sbuf.append("_");
      } else {
        sbuf.append(ch);
      }
    }
    sbuf.append(".xml");

    return sbuf.toString();
  }

  public synchronized static void adjustXML(String ip, String reportletName, ReportSettings reportSettings) throws IOException {
      String envHome = Consts.getEnvHome();
      File settingFile = new File(envHome + File.separator + "settings", createSettingsFileName(ip, reportletName));
    // The settings directory is created on the first write if it does not exist yet.
    if (!settingFile.getParentFile().exists()) {
      Utils.mkdirs(settingFile.getParentFile());
    }

    // Opening the stream truncates any existing file, so the new settings replace the old ones
    // entirely.
    FileOutputStream outputStream = new FileOutputStream(settingFile);

    PrintWriter writer;
    try {
      writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF8"));
    } catch (UnsupportedEncodingException unsupportedEncodingException) {
      FRCoreContext.log(unsupportedEncodingException);
      writer = new PrintWriter(outputStream);
    }
    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    reportSettings.writeXML(writer);    
    writer.flush();
    // The writer is closed before the underlying stream; closing the stream again afterwards is
    // harmless.
    writer.close();
    outputStream.close();
  }
}
