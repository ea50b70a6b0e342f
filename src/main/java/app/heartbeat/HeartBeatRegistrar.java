/*
 * Supplies a component definition that registers one empty anonymous HeartBeatSource under the
 * HeartBeatSource type.
 */
package app.heartbeat;

import app.component.ComponentDefinition;

public abstract class HeartBeatRegistrar {
    public static ComponentDefinition getComponent() {
        return ComponentDefinition.of(new HeartBeatSource() {
        }, HeartBeatSource.class);
    }
}
