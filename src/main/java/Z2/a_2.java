/*
 * Declares abstract operations over header builders, connection pools, connections, TLS setup and
 * addresses. Callers reach them through one static instance, which other code must assign before
 * any use.
 */
package Z2;

import b3.f_2;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.i_2;
import okhttp3.j_2;
import okhttp3.q_2;
import okhttp3.x_2;
import okhttp3.z_2;

// Access point to connection and header internals of the HTTP client; the implementation is kept in a.
public abstract class a_2 {

    /**
     * Starts as null, so any call made through it before assignment throws NullPointerException;
     * being public and non-final, it can also be replaced at any time.
     */
    public static a_2 a;

    public abstract void a(q_2.a_2 builder, String line);

    public abstract void b(q_2.a_2 builder, String name, String value);

    public abstract void c(j_2 tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

    public abstract int d(x_2.a_2 builder);

    public abstract boolean e(i_2 connectionPool, b3.c_2 connection);

    public abstract b3.c_2 h(i_2 pool,
                             okhttp3.a_2 address,
                             f_2 streamAllocation,
                             z_2 request);

    public abstract Socket f(i_2 pool,
                             okhttp3.a_2 address,
                             f_2 streamAllocation);

    public abstract void i(i_2 connectionPool, b3.c_2 connection);

    public abstract b3.d_2 j(i_2 connectionPool);

    public abstract boolean g(okhttp3.a_2 first, okhttp3.a_2 second);
}
