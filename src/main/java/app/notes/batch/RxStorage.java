package app.notes.batch;

import app.storage.BinaryStorable;

import java.util.Collection;
import java.util.List;

import reactive.a_2;
import reactive.n_2;
import reactive.t_2;

/**
 * Batch operations. In AbstractZipStorage each of them rewrites the archive once.
 */
public interface RxStorage {

    // ids of all stored entries
    t_2<List<String>> getAll();

    a_2 putAll(Collection<? extends BinaryStorable> items);

    a_2 deleteAll(Collection<String> ids);

    n_2<String> createAll(Collection<? extends BinaryStorable> items);

}
