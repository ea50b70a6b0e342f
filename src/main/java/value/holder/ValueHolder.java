/*
 * Abstract RxJava Observable carrying one value fixed at construction and read through getValue.
 */
package value.holder;

import io.reactivex.Observable;

public abstract class ValueHolder extends Observable {

    final Object value;

    protected ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

}
