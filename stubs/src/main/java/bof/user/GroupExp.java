/* Stand-in for the platform's group expression implementation (not part of this product). */
package bof.user;

import java.io.Serializable;

/** A row of t_groupexp: a user's grant of a type (e.g. DATALIMIT) on a group (department). */
public class GroupExp implements IGroupExp, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String userId;
	private final String groupId;
	private final String type;
	private final String operate;

	public GroupExp(String id, String userId, String groupId, String type, String operate) {
		this.id = id;
		this.userId = userId;
		this.groupId = groupId;
		this.type = type;
		this.operate = operate;
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getType() {
		return type;
	}

	public String getOperate() {
		return operate;
	}
}
