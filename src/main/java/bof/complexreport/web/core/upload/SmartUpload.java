/*
 * Parses a multipart/form-data request with commons-fileupload: each non-empty uploaded file's
 * bytes go into a SmartFiles and each form field's value into a SmartRequest, both kept in memory.
 * initialize must be called first to supply the request, then upload fills both holders. getFiles
 * and getRequest return the same instances every time, so a second upload call appends to what the
 * first one collected.
 */
package bof.complexreport.web.core.upload;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads a multipart/form-data request (commons-fileupload): the uploaded files into
 * {@link SmartFiles} (in memory) and the other form fields into {@link SmartRequest}.
 */
public class SmartUpload {

    /** Largest accepted request, 20 MB. */
    public static final long MAX_REQUEST_SIZE = 20L * 1024 * 1024;

    /**
     * Null until initialize; upload refuses to run while it is null.
     */
    private HttpServletRequest request;
    private final SmartFiles files = new SmartFiles();
    private final SmartRequest smartRequest = new SmartRequest();

    public SmartUpload() {
    }

    /**
     * Only the request is kept; the servlet context and response are not used.
     */
    public void initialize(ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response) {
        this.request = request;
    }

    /**
     * Parses the request. Empty file fields are skipped; form fields are decoded in the request's
     * character encoding (UTF-8 when it has none).
     */
    public void upload() throws SmartUploadException, IOException {
        if (request == null) {
            throw new SmartUploadException("SmartUpload is not initialized");
        }
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new SmartUploadException("The request is not multipart/form-data");
        }
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // The memory threshold equals the size limit (20971520 bytes, which fits in an int), so
        // any item the limit accepts stays in memory instead of a temporary file.
        factory.setSizeThreshold((int) MAX_REQUEST_SIZE);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(MAX_REQUEST_SIZE);
        // The same encoding decodes part headers such as file names and the form field values
        // further down.
        String encoding = request.getCharacterEncoding();
        if (encoding == null) {
            encoding = "UTF-8";
        }
        upload.setHeaderEncoding(encoding);

        List items;
        try {
            // An oversized request becomes a SmartUploadException whose message starts with
            // "Upload too large"; other parse errors are wrapped with their message only.
            items = upload.parseRequest(request);
        } catch (FileUploadBase.SizeLimitExceededException exp) {
            throw new SmartUploadException("Upload too large: " + exp.getMessage());
        } catch (FileUploadException exp) {
            throw new SmartUploadException(exp.getMessage());
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            FileItem item = (FileItem) it.next();
            if (item.isFormField()) {
                smartRequest.addParameter(item.getFieldName(), item.getString(encoding));
            } else {
                String fileName = item.getName();
                // An empty file input still posts a part with no name and zero bytes; skipping it
                // keeps SmartFiles to real files only. The file name itself is not stored.
                if (fileName == null || fileName.length() == 0 || item.getSize() <= 0) {
                    continue;
                }
                files.addFile(new SmartFile(item.get()));
            }
        }
    }

    public SmartFiles getFiles() {
        return files;
    }

    public SmartRequest getRequest() {
        return smartRequest;
    }
}
