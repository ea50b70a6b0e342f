/*
 * Adapts a subclass-supplied java.util.Random to Kotlin's Random by forwarding nextInt.
 */
package app.random;

import kotlin.random.Random;

public abstract class RandomAdapter extends Random {
    public abstract java.util.Random delegate();

    @Override
    public int nextInt() {
        return delegate().nextInt();
    }
}
