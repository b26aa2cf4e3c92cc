/*
 * One process-wide bus: post pushes any object to everyone subscribed to toObservable at that
 * moment, and earlier events are not replayed to later subscribers.
 */
package bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app-wide event bus: what is posted goes to every current subscriber.
 */
public class AppEventBus {

    private static final AppEventBus INSTANCE = new AppEventBus();
    /**
     * Serialized so that posts from different threads reach subscribers one at a time.
     */
    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static AppEventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> toObservable() {
        return subject;
    }
}
