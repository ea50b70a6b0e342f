/*
 * Defines how a span context is written into a carrier object: implementations call a Setter to
 * put key and value strings into it. The private NoopPropagator only checks that its three
 * arguments are non-null and writes nothing. Its single instance is kept in the static noop field.
 */
package tracing.context;

import io.opencensus.internal.Utils;
import io.opencensus.trace.SpanContext;

public abstract class TextMapPropagator {
    private static final TextMapPropagator.NoopPropagator noop = new TextMapPropagator.NoopPropagator();

    public abstract void inject(SpanContext spanContext, Object carrier, TextMapPropagator.Setter setter);

    private static final class NoopPropagator extends TextMapPropagator {
        @Override
        public void inject(SpanContext spanContext, Object carrier, TextMapPropagator.Setter setter) {
            Utils.checkNotNull(spanContext, "spanContext");
            Utils.checkNotNull(carrier, "carrier");
            Utils.checkNotNull(setter, "setter");
        }
    }

    public abstract static class Setter {
        public Setter() {
        }

        public abstract void put(Object carrier, String key, String value);
    }
}
