package bof.complexreport.web.core.upload;

/**
 * One uploaded file held in memory.
 */
public class SmartFile {

    private final String fieldName;
    private final String fileName;
    private final String contentType;
    private final byte[] bytes;

    SmartFile(String fieldName, String fileName, String contentType, byte[] bytes) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.contentType = contentType;
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** File name without the client's directory part. */
    public String getFileName() {
        if (fileName == null) {
            return null;
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(slash + 1);
    }

    public String getContentType() {
        return contentType;
    }

    public int getSize() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
