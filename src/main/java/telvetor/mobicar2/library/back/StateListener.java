package telvetor.mobicar2.library.back;

public interface StateListener {
	void addListener(StateCallback callback);
}
