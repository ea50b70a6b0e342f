package tracing.context;

import tracing.span.SpanContext;
import tracing.util.Preconditions2;

public abstract class TextMapPropagator {
    /**
     * Shared stateless instance. Its inject only checks that all three arguments are non-null and
     * writes nothing to the carrier.
     */
    private static final TextMapPropagator.NoopPropagator noop = new TextMapPropagator.NoopPropagator();

    public abstract void inject(SpanContext spanContext, Object carrier, TextMapPropagator.Setter setter);

    /**
     * A null argument still fails here, even though nothing is propagated.
     */
    private static final class NoopPropagator extends TextMapPropagator {
        @Override
        public void inject(SpanContext spanContext, Object carrier, TextMapPropagator.Setter setter) {
            Preconditions2.checkNotNull(spanContext, "spanContext");
            Preconditions2.checkNotNull(carrier, "carrier");
            Preconditions2.checkNotNull(setter, "setter");
        }
    }

    public abstract static class Setter {
        public Setter() {
        }

        public abstract void put(Object carrier, String key, String value);
    }
}
