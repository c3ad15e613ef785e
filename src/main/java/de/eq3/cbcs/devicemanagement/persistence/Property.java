package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of an {@link Entity} as a stored property.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    /**
     * @return the position of the property in the record
     */
    int order();

    /**
     * @return the name of the property in the record
     */
    String name();

    /**
     * @return the stored type, e.g. "String", "int", "byte", "long", "boolean"
     */
    String type();

    /**
     * @return true if the getter returns an object whose {@link #subproperty()}
     *         gives the stored value
     */
    boolean embedded() default false;

    /**
     * @return for an embedded property, the name of the no-argument method of the
     *         returned object that gives the stored value
     */
    String subproperty() default "";
}
