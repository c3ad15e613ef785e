package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A verticle annotated with this is deployed by contract: only after the
 * named condition has been fulfilled (see {@link Condition}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForCondition {
	/** The name of the condition. */
	String value();
}
