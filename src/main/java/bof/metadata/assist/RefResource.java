package bof.metadata.assist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a reference analysis of one catalog element: the ids of the catalog resources it
 * refers to, the ids of resources that refer to it (null when the analyser does not know them),
 * its full catalog path, and the referenced non-catalog resources (metrics, attributes).
 */
public class RefResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> refIds;
	private final List<String> refByIds;
	private final String path;
	private final List<CategoryResource> extResources;

	public RefResource(List<String> refIds, List<String> refByIds, String path,
			List<CategoryResource> extResources) {
		// Null lists become empty lists, so getRefIds never returns null. Non-null lists are kept
		// as passed, and refByIds stays null to mean unknown.
		this.refIds = refIds == null ? new ArrayList<String>() : refIds;
		this.refByIds = refByIds;
		this.path = path;
		this.extResources = extResources == null ? new ArrayList<CategoryResource>() : extResources;
	}

	public List<String> getRefIds() {
		return refIds;
	}

	public String getPath() {
		return path;
	}
}
