package telvetor.mobicar2.library.back;

public interface StateCallback {
	boolean isActive();

	void deactivate();
}
