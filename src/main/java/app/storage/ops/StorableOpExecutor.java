package app.storage.ops;

import logging.Logger2;

import app.storage.Identifiable;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.ArrayList;

import reactive.Completable;
import reactive.Maybe;
import reactive.Observable;

public abstract class StorableOpExecutor {

    static Completable createOperation(OperationFactory factory, Logger2 logger) {
        return factory.getFlow().p((StorableBlockOp operation) -> execute(operation, logger));
    }

    private static Completable execute(StorableBlockOp operation, Logger2 logger) {
        logger.log("[StbExe]" + "exBl" + ": " + operation);
        switch (operation.getOpType()) {
            case CREATE_IN_STORAGE: {
                return Observable.fromIterable(operation.getIdMap().keySet())
                        .u(key -> operation.getStore().get2(key))
                        .E(new ArrayList<>(), (list, block) -> {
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
                        .l(blocks -> operation.getRepository().createAll(blocks).z());
            }
            case UPDATE_IN_STORAGE: {
                return Observable.fromIterable(operation.getIdMap().keySet())
                        .u(key -> operation.getStore().get2(key))
                        .E(new ArrayList<>(), (list, block) -> {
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
                        .l((blocks) -> operation.getRepository().putAll(blocks));
            }
            case DELETE_IN_STORAGE: {
                return operation.getRepository().deleteAll(operation.getIdMap().values());
            }
            default:
                return Completable.u(Maybe.g());
        }
    }

}
