/*
 * Checked exception that carries only a message and can be created only within its own package.
 */
package bof.complexreport.web.core.upload;

public class SmartUploadException extends Exception {
	SmartUploadException(String s) {
		super(s);
	}
}
