/*
 * Accepts StateCallback objects so an implementation can register them.
 */
package telvetor.mobicar2.library.g;

public interface StateListener {
	void addListener(StateCallback callback);
}
