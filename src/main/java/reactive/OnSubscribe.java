package reactive;

/**
 * Called for a subscriber with an emitter through which the result is signalled.
 */
public interface OnSubscribe {
    /**
     * Declared to throw, so implementations need not catch checked exceptions.
     */
    void subscribe(Emitter emitter) throws Exception;
}
