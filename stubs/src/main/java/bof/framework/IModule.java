/* Stand-in for the platform's module contract (bof.framework.IModule, not part of this product). */
package bof.framework;

/** A platform module; activate is called once after its collaborators are injected. */
public interface IModule {
	void activate();
}
