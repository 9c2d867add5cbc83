package bof.complexreport.report.core;

/**
 * A toolbar icon given by name; the web layer serves it as resource "&lt;iconName&gt;_ToolbarIcon".
 */
public class ToolbarIconNameImage {

	private String iconName;

	public ToolbarIconNameImage(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}

	/**
	 * Equal when both icon names match, two null names counting as equal; hashCode agrees by
	 * giving 0 for null.
	 */
	public boolean equals(Object o) {
		return o instanceof ToolbarIconNameImage
				&& (iconName == null ? ((ToolbarIconNameImage) o).iconName == null : iconName
						.equals(((ToolbarIconNameImage) o).iconName));
	}

	public int hashCode() {
		return iconName == null ? 0 : iconName.hashCode();
	}

	public String toString() {
		return iconName + "_ToolbarIcon";
	}
}
