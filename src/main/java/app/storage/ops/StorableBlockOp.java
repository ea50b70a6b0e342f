/*
 * Bundles one batch of work: a map from source blocks to target blocks, the source Repository they
 * are read from, the target RxStorage written to, the operation type, and the converter that turns
 * a source block into its target form.
 */
package app.storage.ops;

import app.notes.batch.Repository;
import app.notes.batch.RxStorage;
import app.support.AppUtils;

import com.quanedex.notepat.backup.StorableOp;

import app.json.JsonConverter;

import java.util.Iterator;
import java.util.Map;

public class StorableBlockOp {

    /**
     * Keys are source blocks and values the target blocks they correspond to; the map is held as
     * passed.
     */
    private final Map<Object, Object> idMap;
    private final Repository store;
    private final RxStorage repository;
    private final StorableOp.OpType opType;
    private final JsonConverter converter;

    StorableBlockOp(Map<Object, Object> idMap, Repository store,
                    RxStorage repository, StorableOp.OpType opType, JsonConverter converter) {
        this.idMap = idMap;
        this.store = store;
        this.repository = repository;
        this.opType = opType;
        this.converter = converter;
    }

    Repository getStore() {
        return store;
    }

    Map<Object, Object> getIdMap() {
        return idMap;
    }

    StorableOp.OpType getOpType() {
        return opType;
    }

    JsonConverter getConverter() {
        return converter;
    }

    RxStorage getRepository() {
        return repository;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator<Object> iterator = idMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object sourceKey = iterator.next();
            String sourceValue = sourceKey != null ? AppUtils.abbreviate(sourceKey.toString()) : "null";
            String targetValue = "null";
            Object targetKey = idMap.get(sourceKey);
            if (targetKey != null) {
                targetValue = AppUtils.abbreviate(targetKey.toString());
            }
            String mapProperty = sourceValue + "->" + targetValue + ",";
            builder.append(mapProperty);
        }
        return String.format("[StbBlkOp]\n\tidsMap:%s\n\t op:%s", builder.toString(), getOpType().name());
    }

}
