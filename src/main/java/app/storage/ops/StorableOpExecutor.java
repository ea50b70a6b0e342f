/*
 * Runs the batches from an OperationFactory against their target storage as one Completable. For
 * creation and update batches each key is fetched from the source store and converted. It is then
 * given the id its map entry points to and written in one bulk call. Deletion batches remove the
 * map's values directly.
 */
package app.storage.ops;

import logging.Logger2;

import app.storage.Identifiable;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.ArrayList;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;

public abstract class StorableOpExecutor {

    /**
     * flatMapCompletable subscribes to each batch as it arrives without waiting for the previous
     * one, so batches may run concurrently; the result completes after all of them and fails with
     * the first error.
     */
    static Completable createOperation(OperationFactory factory, Logger2 logger) {
        return factory.getFlow().flatMapCompletable((StorableBlockOp operation) -> execute(operation, logger));
    }

    private static Completable execute(StorableBlockOp operation, Logger2 logger) {
        logger.log("[StbExe]" + "exBl" + ": " + operation);
        switch (operation.getOpType()) {
            case CREATE_IN_STORAGE: {
                return Observable.fromIterable(operation.getIdMap().keySet())
                        .flatMapSingle(key -> (Single<Object>) operation.getStore().get(key))
                        .reduce(new ArrayList<Identifiable>(), (list, block) -> {
                            try {
                                Identifiable targetBlock = (Identifiable) operation.getConverter().convert(block);
                                // The converted block's id is looked up in the batch map and
                                // replaced by the value stored there.
                                Object targetId = operation.getIdMap().get(targetBlock.getId());
                                targetBlock.setId(targetId);
                                list.add(targetBlock);
                            } catch (Throwable e) {
                                throw new StorageException(StorageExceptionType.StorableOpException, e);
                            }
                            return list;
                        })
                        .flatMapCompletable(blocks -> operation.getRepository().createAll((Collection) blocks).ignoreElements());
            }
            case UPDATE_IN_STORAGE: {
                return Observable.fromIterable(operation.getIdMap().keySet())
                        .flatMapSingle(key -> (Single<Object>) operation.getStore().get(key))
                        .reduce(new ArrayList<Identifiable>(), (list, block) -> {
                            try {
                                Identifiable targetBlock = (Identifiable) operation.getConverter().convert(block);
                                Object targetId = operation.getIdMap().get(targetBlock.getId());
                                targetBlock.setId(targetId);
                                list.add(targetBlock);
                            } catch (Throwable e) {
                                throw new StorageException(StorageExceptionType.StorableOpException, e);
                            }
                            return list;
                        })
                        .flatMapCompletable((blocks) -> operation.getRepository().putAll((Collection) blocks));
            }
            case DELETE_IN_STORAGE: {
                // Deletion needs no source reads: the map's values are passed straight to
                // deleteAll.
                return operation.getRepository().deleteAll((Collection) operation.getIdMap().values());
            }
            default:
                // Any other operation type completes at once with no work.
                return Completable.fromMaybe(Maybe.empty());
        }
    }

}
