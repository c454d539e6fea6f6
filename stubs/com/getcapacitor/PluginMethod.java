// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin method that the web layer may call with a {@link PluginCall}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
