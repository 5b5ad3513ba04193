// Stand-in for the Capacitor bridge (no compiled package of it is served): names a plugin for the web side.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here. In Capacitor it has a default, and the annotation also takes permissions.
     */
    String name();
}
