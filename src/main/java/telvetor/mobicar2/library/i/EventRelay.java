/*
 * A small in-process event bus: objects are pushed to subscribers by class, and a separate integer
 * stream replays its latest value to each new subscriber.
 */
package telvetor.mobicar2.library.i;

import com.jakewharton.rxrelay.BehaviorRelay;
import com.jakewharton.rxrelay.PublishRelay;
import com.jakewharton.rxrelay.SerializedRelay;

import rx.Observable;

public class EventRelay {
	private final SerializedRelay<Object, Object> events = PublishRelay.create().toSerialized();
	private final BehaviorRelay<Integer> intSubject = BehaviorRelay.create();

	/**
	 * Matches the exact class only, so a posted subclass instance never reaches observers of its
	 * superclass.
	 */
	public <T> Observable<T> observe(final Class<T> eventClass) {
		return this.events
			.filter(o -> o.getClass().equals(eventClass))
			.map(o -> (T) o);
	}

	public void post(final Object e) {
		if (e != null) {
			this.events.call(e);
		}
	}

	public void postInt(final int e) {
		this.intSubject.call(e);
	}

	public Observable<Integer> intStream() {
		return this.intSubject;
	}
}
