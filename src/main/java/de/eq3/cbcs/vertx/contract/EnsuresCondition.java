package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that fulfils the named condition by calling
 * {@link Condition#fulfilled(Object)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnsuresCondition {
	/** The name of the condition. */
	String value();
}
