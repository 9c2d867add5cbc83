/* Stand-in for the platform's catalog resource contract (bof.repository.IResource, not part of this product). */
package bof.repository;

import java.io.Serializable;

/** A stored object that can hang in the catalog tree: the node is built from id, name, alias and desc. */
public interface IResource extends Serializable {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
