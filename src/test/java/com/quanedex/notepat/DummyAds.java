/*
 * Reaches, by reflection, the static config field of DummyAdNetwork. config() returns the shared
 * DummyAdConfig whose switches tests set, and reset() puts a new one in its place.
 */
package com.quanedex.notepat;

import java.lang.reflect.Field;

import solrolin.DummyAdConfig;
import solrolin.DummyAdNetwork;

/** The dummy ad network's one shared configuration (its switches), and its reset after a test. */
final class DummyAds {
    private DummyAds() {
    }

    private static Field field() throws ReflectiveOperationException {
        Field config = DummyAdNetwork.class.getDeclaredField("config");
        config.setAccessible(true);
        return config;
    }

    static DummyAdConfig config() {
        try {
            // The field is static, so get takes null as its instance.
            return (DummyAdConfig) field().get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void reset() {
        try {
            field().set(null, new DummyAdConfig());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
