/* Stand-in for the platform SDK's catalog element (bof.sdk.catalog.CatalogElement, not part of this product). */
package bof.sdk.catalog;

import bof.catalogtree.ICatalogElement;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A node of the platform catalog tree (folder or resource), stored in the platform table t_catalog.
 * A resource node has the id of the resource it shows.
 */
@Entity
@Table(name = "t_catalog")
public class CatalogElement implements ICatalogElement, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String parentId;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private int sortOrder;
	private String customImage;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_parentid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc", length = 1000)
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_order")
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Column(name = "c_customimage")
	public String getCustomImage() {
		return customImage;
	}

	public void setCustomImage(String customImage) {
		this.customImage = customImage;
	}

	public String toString() {
		return type + ":" + id;
	}
}
