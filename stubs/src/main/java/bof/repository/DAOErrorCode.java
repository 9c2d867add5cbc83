/* Stand-in for the platform's repository error codes (bof.repository.DAOErrorCode, not part of this product). */
package bof.repository;

import bof.util.MessageHelper;

/** Error codes of the repository (DAO/upgrade) layer. */
public enum DAOErrorCode {
	UPGRADE_FAIL;

	private static final MessageHelper helper = MessageHelper.getInstance(DAOErrorCode.class);

	public String toString() {
		return name() + ":" + helper.getMessage(name());
	}
}
