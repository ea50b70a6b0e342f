/*
 * Asynchronous storage of per-message states: lookup by id, save, and load all.
 */
package app.inapp;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public interface MessageDao {
    Maybe findById(String messageId);

    Completable save(MessageState messageState);

    Single loadAll();
}
