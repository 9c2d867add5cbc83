/* Stand-in for the platform SDK's managed-report contract (bof.sdk.managereport.IManageReport, not part of this product). */
package bof.sdk.managereport;

/** SDK marker type of a metric report handed to platform clients. */
public interface IManageReport {
}
