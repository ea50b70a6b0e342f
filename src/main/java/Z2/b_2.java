package Z2;

// Runs k() with the current thread renamed to a, then restores the previous name.
public abstract class b_2 implements Runnable {

    protected final String a;

    public b_2(String format, Object... args) {
        this.a = String.format(java.util.Locale.US, format, args);
    }

    @Override public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(a);
        try {
            k();
        } finally {
            // Restored in finally, so the thread gets its old name back even when k() throws.
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void k();
}
