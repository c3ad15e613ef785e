package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of an {@link Entity} that gives more than one stored property,
 * e.g. several subproperties of one embedded object.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Properties {
    /**
     * @return the stored properties
     */
    Property[] value();
}
