/*
 * Rewrites stored XML in two passes, first every tr_freereport row and then every
 * tr_reporttemplate row, replacing a com.fr. prefix in each function attribute with
 * bof.complexreport. Each pass lists all ids first, then for each id reads c_content as text,
 * parses it with XmlUtility, hands the root element to replaceAllClassName, saves the document to
 * a string and updates that row. The passes share isOracle and the stat and rs variables, and each
 * closes and nulls them before moving on. The first SQLException or IOException ends both passes
 * and returns false, so templates are never reached if a free report fails.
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

public class UpgradeTask_0_0_21 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_21.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        ResultSet rs = null;
        
        try
        {
            log.info("Begin update freereport content.");
            
            // Computed once and used by both passes to choose between the CLOB path and a
            // character stream.
            boolean isOracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
            stat = conn.createStatement();
            rs = stat.executeQuery("select c_reportid from tr_freereport");
            List<String> reportIdList = new ArrayList<String>();
            while (rs.next()) {
                String reportId = rs.getString(1);
                reportIdList.add(reportId);
            }
            
            // The id list is fully read and its statement closed before the per-report statements
            // start.
            rs.close(); rs = null;
            stat.close(); stat = null;

            for (String reportId : reportIdList) {
                PreparedStatement select = conn.prepareStatement("select c_content from tr_freereport where c_reportid = ?");
                select.setString(1, reportId);
                
                rs = select.executeQuery();
                // Ids whose row vanished after listing are skipped.
                if (!rs.next()) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                Reader reader = rs.getCharacterStream(1);
                
                // A NULL c_content gives a null reader; that report is left as it is.
                if (reader == null) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                StringBuilder buff = new StringBuilder(4096);
                char[] charbuf = new char[4096];
                int readed;
                // Chunks of up to 4096 chars are appended until read returns -1.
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
                // Oracle content of 3000 characters or more, for example 3200, is copied into the
                // CLOB of the t_emptyclob row locked by for update, after truncate(0) empties it.
                // That CLOB is then bound; anything shorter, or any other database, is streamed
                // with its exact length.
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
                prep.executeUpdate();
                prep.close(); prep = null;
                
                
            }
            // The second pass starts only after every free report is done; stat was nulled at the
            // end of the first listing, so a fresh statement is created here.
            stat = conn.createStatement();
            rs = stat.executeQuery("select c_templateid from tr_reporttemplate");
            List<String> templateIdList = new ArrayList<String>();
            while (rs.next()) {
                String templateId = rs.getString(1);
                templateIdList.add(templateId);
            }
            
            rs.close(); rs = null;
            stat.close(); stat = null;

            for (String templateId : templateIdList) {
                PreparedStatement select = conn.prepareStatement("select c_content from tr_reporttemplate where c_templateid = ?");
                select.setString(1, templateId);
                
                rs = select.executeQuery();
                // Templates missing by now are skipped, like free reports above.
                if (!rs.next()) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                Reader reader = rs.getCharacterStream(1);
                
                // Templates with NULL content are not rewritten.
                if (reader == null) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                StringBuilder buff = new StringBuilder(4096);
                char[] charbuf = new char[4096];
                int readed;
                while ((readed = reader.read(charbuf)) > 0) {
                    buff.append(charbuf, 0, readed);
                }
                String content = buff.toString();
                
                Document doc = XmlUtility.parse(content);
                replaceAllClassName(doc.getDocumentElement());
                content = XmlUtility.save(doc);
                
                rs.close(); rs = null;
                select.close(); select = null;
                
                PreparedStatement prep = conn.prepareStatement("update tr_reporttemplate set c_content = ? where c_templateid = ?");
                // Same size rule as the first pass: 3000 characters or more on Oracle go through
                // the locked CLOB, otherwise a character stream.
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
                prep.setString(2, templateId);
                // Each template row is updated on its own, so earlier rows stay written if a later
                // template fails.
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
            // Close errors here are swallowed so they cannot override the true or false already
            // chosen.
            try { if (rs != null) { rs.close(); } } catch (SQLException e) { }
            try { if (stat != null) { stat.close(); } } catch (SQLException e) { }
        }
	}

    /**
     * Depth first over element children only. It rewrites the function attribute, so a value such
     * as com.fr.fn.Sum becomes bof.complexreport.fn.Sum. class attributes, text nodes and values
     * without the prefix are left alone.
     */
    private void replaceAllClassName(Element element) {
        if (element.hasAttribute("function")) {
            String clz = element.getAttribute("function");
            if (clz.startsWith("com.fr.")) {
                clz = "bof.complexreport." + clz.substring("com.fr.".length());
                element.setAttribute("function", clz);
            }
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                replaceAllClassName((Element)node);
            }
        }
    }
    
    @Override
	public String getNewVersion() {
		return "0.0.22";
	}
}
