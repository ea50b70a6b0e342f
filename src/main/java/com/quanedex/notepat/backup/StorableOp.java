/*
 * Holds an immutable record of one value change: the value and type before and after, what storage
 * must do with it, and an attachment visible only inside the package.
 */
package com.quanedex.notepat.backup;

import app.support.AppUtils;

import ops.OpAttachment;

import model.ValueType;

public class StorableOp {
    private final Object fromValue;
    private final Object toValue;
    private final OpType opType;
    private final OpAttachment attachment;
    private final ValueType fromType;
    private final ValueType toType;

    public StorableOp(Object fromValue, ValueType fromType,
                      Object toValue, ValueType toType,
                      OpType insertMode, OpAttachment attachment) {
        this.fromValue = fromValue;
        this.fromType = fromType;
        this.toValue = toValue;
        this.toType = toType;
        this.opType = insertMode;
        this.attachment = attachment;
    }

    // Creates an operation that keeps the same value on both sides and does nothing in storage.
    public static StorableOp wrap(Object value) {
        // Both types stay null, so getFromType and getToType return null for a wrapped value.
        return new StorableOp(value, null, value, null, OpType.NONE, null);
    }

    public ValueType getFromType() {
        return fromType;
    }

    public Object getFromValue() {
        return fromValue;
    }

    public Object getToValue() {
        return toValue;
    }

    public OpType getOpType() {
        return opType;
    }

    /**
     * Package-private, unlike the other getters, so only classes in the backup package read the
     * attachment.
     */
    OpAttachment getAttachment() {
        return attachment;
    }

    public ValueType getToType() {
        return toType;
    }

    @Override
    public String toString() {
        // Absent values print as null, present ones are abbreviated, and the op type keeps two
        // letters, so UPDATE_IN_STORAGE prints as UP.
        return String.format("[StbOp]iF:%s iT:%s op:%s",
                getFromValue() != null ? AppUtils.abbreviate(getFromValue().toString()) : "null",
                getToValue() != null ? AppUtils.abbreviate(getToValue().toString()) : "null",
                getOpType().name().substring(0, 2));
    }

    public enum OpType { NONE, UPDATE_IN_STORAGE, DELETE_IN_STORAGE, CREATE_IN_STORAGE }
}
