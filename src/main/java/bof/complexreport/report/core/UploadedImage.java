package bof.complexreport.report.core;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import bof.complexreport.base.FRContext;

/**
 * Image uploaded into a cell in write mode: keeps the raw bytes and decodes them on demand.
 */
public class UploadedImage implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;
	/**
	 * Transient, so after deserialization it is null and getImage decodes the kept bytes again.
	 */
	private transient Image image;

	public UploadedImage(byte[] bytes) {
		// Null becomes an empty array, so getImage needs no null check and simply returns null.
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	/**
	 * The decoded image, or null when the bytes are not a readable image.
	 */
	public Image getImage() {
		// ImageIO.read returns null when no reader accepts the bytes; image then stays null and
		// each later call tries again.
		if (image == null && bytes.length > 0) {
			try {
				image = ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IOException e) {
				FRContext.getFRContext().getLogger().log(Level.WARNING, e.getMessage(), e);
			}
		}
		return image;
	}
}
