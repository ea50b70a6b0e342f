/*
 * A Trackable yields, when asked, the flat string map for one hit.
 */
package com.quanedex.notepat.analytics;

import com.quanedex.notepat.utils.functional.Supplier;

import java.util.Map;

public interface Trackable extends Supplier<Map<String, String>> {
}
