package telvetor.mobicar2.library.i;

import com.b.a.a_2;
import com.b.a.c_2;
import com.b.a.g;

import rx.Observable;

public class EventRelay {
	private final g<Object, Object> events = c_2.a().c();
	private final a_2<Integer> intSubject = a_2.a();

	public <T> Observable<T> ofType(final Class<T> eventClass) {
		return this.events
			.b(o -> o.getClass().equals(eventClass))
			.e(o -> (T) o);
	}

	public void post(final Object e) {
		if (e != null) {
			this.events.b(e);
		}
	}

	public void postInt(final int e) {
		this.intSubject.b(e);
	}

	public Observable<Integer> intStream() {
		return this.intSubject;
	}
}
