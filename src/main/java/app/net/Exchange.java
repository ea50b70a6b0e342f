/*
 * Interface with a body accessor and an operation that aborts the exchange.
 */
package app.net;

import okio.p_2;

public interface Exchange {

    p_2 body();

    void abort();
}
