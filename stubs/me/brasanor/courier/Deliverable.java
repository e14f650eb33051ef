// Stand-in for Courier's @Deliverable (not served under this package): marks a class that has a
// generated <Class>$$DataMapPackager, which Courier and Packager find by name.
package me.brasanor.courier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Deliverable {
}
