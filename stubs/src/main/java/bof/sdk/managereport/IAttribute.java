/* Stand-in for the platform SDK's managed-report contract (bof.sdk.managereport.IAttribute, not part of this product). */
package bof.sdk.managereport;

/** SDK marker type of a metric attribute handed to platform clients. */
public interface IAttribute {
}
