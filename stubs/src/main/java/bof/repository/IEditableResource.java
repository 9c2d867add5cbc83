/* Stand-in for the platform's editable resource contract (bof.repository.IEditableResource, not part of this product). */
package bof.repository;

/** A catalog resource whose identity and labels can be changed. */
public interface IEditableResource extends IResource {
	void setId(String id);

	void setName(String name);

	void setAlias(String alias);

	void setDesc(String desc);
}
