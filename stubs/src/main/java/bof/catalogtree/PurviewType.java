/* Stand-in for the platform's catalog purviews (bof.catalogtree.PurviewType, not part of this product). */
package bof.catalogtree;

/** Rights on catalog nodes: read, write (create/change) and reference (use in other resources). */
public enum PurviewType {
	READ, WRITE, REF
}
