package telvetor.mobicar2.library.inject;

public interface InjectorProvider {
	ViewInjector getInjector();
}
