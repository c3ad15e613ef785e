package de.eq3.cbcs.devicemanagement;

/**
 * The last known value of a state parameter of a channel.
 */
public interface IParameterValue {
    /**
     * @return the logical value
     */
    Object getValue();
}
