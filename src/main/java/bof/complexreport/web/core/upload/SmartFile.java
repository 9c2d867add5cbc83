package bof.complexreport.web.core.upload;

/**
 * One uploaded file held in memory.
 */
public class SmartFile {

    private final byte[] bytes;

    SmartFile(byte[] bytes) {
        // Null becomes an empty array, so getBytes never returns null. The given array is kept,
        // not copied.
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
