package bof.complexreport.report.io;

import java.io.OutputStream;

/**
 * Writes the cells of the executed report row by row as tab-separated text (.txt) in the given
 * charset; tabs and line breaks inside a value become spaces.
 */
public class TextExporter extends CSVExporter {

	public TextExporter(OutputStream outputStream) {
		super(outputStream);
	}

	protected String getSeparator() {
		return "\t";
	}

	protected String encodeField(String text) {
		// "\r\n" is replaced first so that a Windows line break becomes one space, not two.
		return text.replace("\r\n", " ").replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}
}
