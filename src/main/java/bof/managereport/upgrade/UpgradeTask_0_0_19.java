/*
 * Rewrites the XML held in c_content of every tr_reporttemplate row, changing each class attribute
 * that starts with com.fr. to the same name under bof.complexreport. doUpgrade first collects all
 * template ids and closes that query. For each id it then reads the content as text, parses it
 * with XmlUtility, passes the root element to replaceAllClassName, serialises the document again
 * and writes it back to the same row. Any SQLException or IOException stops the loop and makes
 * doUpgrade return false.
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

public class UpgradeTask_0_0_19 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_19.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        ResultSet rs = null;
        
        try
        {
            log.info("Begin update report content.");
            
            // ORACLE and ORACLE_OCI both take the CLOB path further down; every other DBType binds
            // the new content as a character stream.
            boolean isOracle = type == DBType.ORACLE || type == DBType.ORACLE_OCI;
            stat = conn.createStatement();
            rs = stat.executeQuery("select c_templateid from tr_reporttemplate");
            List<String> templateIdList = new ArrayList<String>();
            while (rs.next()) {
                String templateId = rs.getString(1);
                templateIdList.add(templateId);
            }
            
            // Closing and nulling the listing query here keeps just one result set open while each
            // template is read and rewritten.
            rs.close(); rs = null;
            stat.close(); stat = null;

            for (String templateId : templateIdList) {
                PreparedStatement select = conn.prepareStatement("select c_content from tr_reporttemplate where c_templateid = ?");
                select.setString(1, templateId);
                
                rs = select.executeQuery();
                // An id whose row no longer exists is skipped.
                if (!rs.next()) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                Reader reader = rs.getCharacterStream(1);
                
                // A NULL c_content yields a null reader, so that template is left unchanged.
                if (reader == null) {
                    rs.close();
                    select.close();
                    continue;
                }
                
                StringBuilder buff = new StringBuilder(4096);
                char[] charbuf = new char[4096];
                int readed;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
                // chars is appended exactly as read.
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
                // On Oracle, content of 3000 characters or more goes through a CLOB. For example,
                // 2999 characters are bound as a stream and 3000 as a CLOB. The select ... for
                // update locks the t_emptyclob row, so its CLOB can be emptied with truncate(0),
                // refilled, and bound as parameter 1.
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
                // Templates already updated before a later failure are not reverted in this
                // method.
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
            // Errors while closing are swallowed, so they cannot replace the value returned from
            // the try or catch blocks.
            try { if (rs != null) { rs.close(); } } catch (SQLException e) { }
            try { if (stat != null) { stat.close(); } } catch (SQLException e) { }
        }
	}

    /**
     * Walks the tree depth first from the given element, recursing only into element children, so
     * text and comment nodes are passed over. For example, a class value com.fr.report.Cell
     * becomes bof.complexreport.report.Cell; values without that prefix, and elements without the
     * attribute, stay as they are.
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
		return "0.0.20";
	}
}
