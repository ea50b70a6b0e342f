package model;

/**
 * The type of a value on one side of a storage operation (StorableOp).
 */
public interface ValueType {
}
