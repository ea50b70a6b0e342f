/*
 * Compares every block from a source Repository with every block in a target RxStorage. It turns
 * the differences into a stream of StorableBlockOp batches, one per operation type, for
 * StorableOpExecutor to run. Both collections are fetched together by zipWith, and blocks are
 * classified with equals through Collection.contains. Each batch maps a source block to the target
 * block it becomes. Nothing is classified until the flow returned by getFlow is subscribed.
 */
package app.storage.ops;

import android.util.Pair;

import app.functional.ObjectFilter;
import app.functional.ThrowingFunction;
import app.notes.batch.Repository;
import app.notes.batch.RxStorage;

import com.quanedex.notepat.backup.StorableOp;

import app.json.JsonConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

class OperationFactory {

    private Observable<StorableBlockOp> flow;

    private OperationFactory(Observable<StorableBlockOp> flow) {
        this.flow = flow;
    }

    /**
     * Compares blocks as they are, using the identity mapper.
     */
    static OperationFactory create(Repository repository, RxStorage target, JsonConverter converter) {
        return createMapped(repository, target, converter, o -> o);
    }

    /**
     * @param <S> store value
     * @param <D> target value
     */
    static <S, D> OperationFactory createMapped(Repository repository, RxStorage target,
                                                JsonConverter converter, ThrowingFunction mapper) {
        // Accepts every source block, so only the mapping decides which batch each block joins.
        return createFiltered(repository, target, converter, (S) -> true, mapper);
    }

    static <S, D> OperationFactory createFiltered(Repository repository, RxStorage target,
                                                  JsonConverter converter, ObjectFilter filter,
                                                  ThrowingFunction mapper) {
        // zipWith waits until both getAll results are available; the pair's first element is the
        // source collection and its second the target collection.
        Observable<StorableBlockOp> flow = repository.getAll().zipWith(target.getAll(), Pair::create)
                .flatMapObservable((zippedBlocks) -> Observable.create((emitter) -> {
                    Collection<S> sourceBlocks = (Collection<S>) ((Pair) zippedBlocks).first;
                    Collection<D> targetBlocks = (Collection<D>) ((Pair) zippedBlocks).second;
                    Map<Object, Object> idsForUpdateMap = new HashMap<>();
                    Map<Object, Object> idsForCreationMap = new HashMap<>();
                    // create ids maps for operations
                    for (S sourceBlock : sourceBlocks) {
                        if (filter.test(sourceBlock)) {
                            D targetBlock = (D) mapper.apply(sourceBlock);
                            // Membership uses equals on the mapped block: with sources {a, b, c},
                            // target {b} and the identity mapper, b goes to the update batch and a
                            // and c to the creation batch. Equal source blocks collapse into one
                            // HashMap entry.
                            if (targetBlocks.contains(targetBlock)) {
                                idsForUpdateMap.put(sourceBlock, targetBlock);
                            } else {
                                idsForCreationMap.put(sourceBlock, targetBlock);
                            }
                        }
                    }
                    // create updating on target op
                    if (!idsForUpdateMap.isEmpty()) {
                        // Empty batches are never emitted, and the update batch always precedes
                        // the creation batch.
                        emitter.onNext(new StorableBlockOp(idsForUpdateMap, repository, target, StorableOp.OpType.UPDATE_IN_STORAGE, converter));
                    }
                    // create positing on creation op
                    if (!idsForCreationMap.isEmpty()) {
                        emitter.onNext(new StorableBlockOp(idsForCreationMap, repository, target, StorableOp.OpType.CREATE_IN_STORAGE, converter));
                    }
                    emitter.onComplete();
                }));
        return new OperationFactory(flow);
    }

    /**
     * Compares blocks without mapping, so each batch maps a block to itself. The update flag
     * decides whether blocks on both sides are rewritten, and delete decides whether target-only
     * blocks are removed. Example: store {a, b}, target {b, c}, update false, delete true emits a
     * delete batch {c} then a creation batch {a}, and b is left alone.
     */
    static <S, D> OperationFactory createWithFlags(Repository repository, RxStorage target,
                                                   JsonConverter converter, ObjectFilter filter,
                                                   boolean update, boolean delete) {
        Observable<StorableBlockOp> flow = repository.getAll().zipWith(target.getAll(), Pair::create)
                .flatMapObservable((zippedBlocks) -> Observable.create((emitter) -> {
                    Collection<S> onStore = (Collection<S>) ((Pair) zippedBlocks).first;
                    Collection<D> onTarget = (Collection<D>) ((Pair) zippedBlocks).second;
                    Map<Object, Object> idsForUpdateMap = new HashMap<>();
                    Map<Object, Object> idsForCreationMap = new HashMap<>();
                    for (S element : onStore) {
                        if (filter.test(element)) {
                            if (onTarget.contains(element)) {
                                idsForUpdateMap.put(element, element);
                            } else {
                                idsForCreationMap.put(element, element);
                            }
                        }
                    }
                    if (delete) {
                        Map<Object, Object> idsForDelete = new HashMap<>();
                        for (D element : onTarget) {
                            // Target blocks are tested with the same filter, so target blocks it
                            // rejects are never deleted.
                            if (filter.test((S) element) && !onStore.contains(element)) {
                                idsForDelete.put(element, element);
                            }
                        }
                        if (!idsForDelete.isEmpty()) {
                            emitter.onNext(new StorableBlockOp(idsForDelete, repository, target, StorableOp.OpType.DELETE_IN_STORAGE, converter));
                        }
                    }
                    // Emission order is delete, then update, then create.
                    if (!idsForUpdateMap.isEmpty() && update) {
                        emitter.onNext(new StorableBlockOp(idsForUpdateMap, repository, target, StorableOp.OpType.UPDATE_IN_STORAGE, converter));
                    }
                    if (!idsForCreationMap.isEmpty()) {
                        emitter.onNext(new StorableBlockOp(idsForCreationMap, repository, target, StorableOp.OpType.CREATE_IN_STORAGE, converter));
                    }
                    emitter.onComplete();
                }));
        return new OperationFactory(flow);
    }

    Observable<StorableBlockOp> getFlow() {
        return flow;
    }

}
