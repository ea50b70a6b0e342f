package reactive;

/**
 * A source that delivers its result to a {@link SingleObserver}.
 */
public interface SingleSource {
        /**
         * Delivers at most one success or one error to the observer.
         */
        void subscribe(SingleObserver observer);
}
