package ops;

/**
 * Extra data carried by a storage operation (StorableOp).
 */
public interface OpAttachment {
}
