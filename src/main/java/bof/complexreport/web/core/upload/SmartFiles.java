package bof.complexreport.web.core.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The uploaded (non-empty) files of a multipart request, in request order.
 */
public class SmartFiles {

    private final List files = new ArrayList();

    void addFile(SmartFile file) {
        files.add(file);
    }

    public int getCount() {
        return files.size();
    }

    /**
     * Index must be 0 to getCount()-1, else List.get throws IndexOutOfBoundsException.
     */
    public SmartFile getFile(int index) {
        return (SmartFile) files.get(index);
    }
}
