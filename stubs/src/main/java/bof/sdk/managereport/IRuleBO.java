/* Stand-in for the platform SDK's managed-report contract (bof.sdk.managereport.IRuleBO, not part of this product). */
package bof.sdk.managereport;

/** SDK marker type of a calculation/verification rule handed to platform clients. */
public interface IRuleBO {
}
