/*
 * Rewrites the XML stored in c_content of every tr_freereport row, turning each class attribute
 * beginning with com.fr. into the same name under bof.complexreport. The report ids are listed in
 * one query that is closed before any row is touched. Each id is then handled in turn: its content
 * is read as text, parsed with XmlUtility, passed through replaceAllClassName from the root
 * element, saved back to a string, and written to the same row. The first SQLException or
 * IOException ends the work and yields false.
 */
package bof.managereport.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.XmlUtility;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpgradeTask_0_0_20 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_20.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        ResultSet rs = null;
        
        try
        {
            log.info("Begin update freereport content.");
            
            // Both Oracle driver types use the CLOB path below; other databases bind the content
            // as a character stream.
            boolean isOracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
            stat = conn.createStatement();
            rs = stat.executeQuery("select c_reportid from tr_freereport");
            List<String> reportIdList = new ArrayList<String>();
            while (rs.next()) {
                String reportId = rs.getString(1);
                reportIdList.add(reportId);
            }
            
            // Nulling after close leaves the finally block nothing to close from the id query, and
            // only one result set is open while each report is handled.
            rs.close(); rs = null;
            stat.close(); stat = null;

            for (String reportId : reportIdList) {
                PreparedStatement select = conn.prepareStatement("select c_content from tr_freereport where c_reportid = ?");
                select.setString(1, reportId);
                
                rs = select.executeQuery();
                // A report deleted since the id list was built is passed over.
                if (!rs.next()) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                Reader reader = rs.getCharacterStream(1);
                
                // getCharacterStream gives null for a NULL column, and such a report is not
                // rewritten.
                if (reader == null) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                StringBuilder buff = new StringBuilder(4096);
                char[] charbuf = new char[4096];
                int readed;
                // Reads in 4096-char chunks until read returns -1; partial chunks are appended by
                // their actual length.
                while ((readed = reader.read(charbuf)) > 0) {
                    buff.append(charbuf, 0, readed);
                }
                String content = buff.toString();
                
                Document doc = XmlUtility.parse(content);
                replaceAllClassName(doc.getDocumentElement());
                content = XmlUtility.save(doc);
                
                rs.close(); rs = null;
                select.close(); select = null;
                
                PreparedStatement prep = conn.prepareStatement("update tr_freereport set c_content = ? where c_reportid = ?");
                // With Oracle and a string of at least 3000 characters, for example 5000, the
                // content is written into the CLOB from the locked t_emptyclob row after
                // truncate(0) clears it, and that CLOB is bound. Shorter strings, or any other
                // database, use setCharacterStream with the exact length.
                if (isOracle && content.length() >= 3000) {
                    Statement statClob = conn.createStatement();
                    ResultSet rsClob = statClob.executeQuery("select c_clob from t_emptyclob for update");
                    rsClob.next();
                    java.sql.Clob c = rsClob.getClob(1);
                    c.truncate(0);
                    c.setString(1, content);
                    
                    prep.setClob(1, c);
                    rsClob.close();
                    statClob.close();
                } else {
                    prep.setCharacterStream(1, new StringReader(content), content.length());
                }
                prep.setString(2, reportId);
                // Reports written before a later failure keep their new content as far as this
                // method is concerned.
                prep.executeUpdate();
                prep.close(); prep = null;
            }
            
            return true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try { if (rs != null) { rs.close(); } } catch (SQLException e) { }
            try { if (stat != null) { stat.close(); } } catch (SQLException e) { }
        }
	}

    /**
     * Recurses depth first over element children only. A class value such as com.fr.chart.Bar
     * becomes bof.complexreport.chart.Bar; any other value, or a missing attribute, leaves the
     * element as it was.
     */
    private void replaceAllClassName(Element element) {
        if (element.hasAttribute("class")) {
            String clz = element.getAttribute("class");
            if (clz.startsWith("com.fr.")) {
                clz = "bof.complexreport." + clz.substring("com.fr.".length());
                element.setAttribute("class", clz);
            }
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                replaceAllClassName((Element) node);
            }
        }
    }
    
    @Override
	public String getNewVersion() {
		return "0.0.21";
	}
}
