/*
 * Gives access to the ViewInjector that components receive dependencies through.
 */
package telvetor.mobicar2.library.j;

public interface InjectorProvider {
	ViewInjector getInjector();
}
