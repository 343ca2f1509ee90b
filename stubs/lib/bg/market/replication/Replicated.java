/*
 * Stand-in for the maker's replication core (bg.market.replication), which is not in this repository.
 * Single node: the logical name is kept, no row is sent anywhere.
 */
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an entity whose rows replicate between tills, under a logical name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Replicated {
    String value();
}
