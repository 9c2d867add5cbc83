package bof.complexreport.base;

import bof.complexreport.base.core.BaseCoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the configuration objects stored as one UTF-8 XML file in the env home
 * (ServerConfigManager, ScheduleManager): subclasses read/write their root element, this class
 * reads/writes the file.
 */
public abstract class XMLFileManager implements XMLable {

    public abstract void readXML(Element element);

    public abstract void writeXML(PrintWriter writer);

    /**
     * Reads the file's root element into this object. Returns false (object unchanged) when the
     * file does not exist; a file that cannot be parsed throws.
     */
    public boolean readFromFile(File file) throws Exception {
        if (file == null || !file.isFile()) {
            return false;
        }
        Document document = BaseCoreUtils.parseXML(new FileInputStream(file), "UTF-8");
        Element root = document.getDocumentElement();
        if (root == null) {
            return false;
        }
        readXML(root);
        return true;
    }

    /**
     * Writes this object as a UTF-8 XML file, creating parent directories.
     */
    public void writeToFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),
                "UTF-8"));
        try {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            writeXML(writer);
            writer.flush();
        } finally {
            writer.close();
        }
    }
}
