package bof.complexreport.report.cellElement;

import java.io.Serializable;

/**
 * A cell formula: the expression text (with a leading "=") and the result of its last
 * evaluation. When reserveExecute is set the Excel export writes the formula instead of the
 * result.
 */
public class Formula implements Cloneable, Serializable {

	private String content;
	private Object result;
	private boolean reserveExecute = false;

	public Formula(String content) {
		setContent(content);
	}

	public String getContent() {
		return content;
	}

	/** Sets the expression; a missing leading "=" is added. */
	public void setContent(String content) {
		// Null content stays null; "SUM(A1)" is stored as "=SUM(A1)".
		if (content != null && !content.startsWith("=")) {
			content = "=" + content;
		}
		this.content = content;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean isReserveExecute() {
		return reserveExecute;
	}

	public void setReserveExecute(boolean reserveExecute) {
		this.reserveExecute = reserveExecute;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Equality and hash use the content only; result and reserveExecute are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Formula)) {
			return false;
		}
		Formula f = (Formula) obj;
		return content == null ? f.content == null : content.equals(f.content);
	}

	public int hashCode() {
		return content == null ? 0 : content.hashCode();
	}

	public String toString() {
		// Null content prints as empty text.
		return content == null ? "" : content;
	}
}
