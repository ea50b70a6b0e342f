/*
 * Batch operations over string-keyed binary entries, returned as RxJava sources;
 * AbstractZipStorage performs each change with a single archive rewrite.
 */
package app.notes.batch;

import app.storage.BinaryStorable;

import java.util.Collection;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

public interface RxStorage {

    // ids of all stored entries
    Single<List<String>> getAll();

    Completable putAll(Collection<? extends BinaryStorable> items);

    Completable deleteAll(Collection<String> ids);

    Observable<String> createAll(Collection<? extends BinaryStorable> items);

}
