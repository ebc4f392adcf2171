/*
 * Lets a holder report whether it is active and be deactivated.
 */
package telvetor.mobicar2.library.g;

public interface StateCallback {
	boolean isActive();

	void deactivate();
}
