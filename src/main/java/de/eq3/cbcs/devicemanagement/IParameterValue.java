package de.eq3.cbcs.devicemanagement;

/**
 * The last known value of a state parameter of a channel.
 */
public interface IParameterValue {
    /**
     * @return the logical value
     */
    Object getValue();

    /**
     * @return when the value was received, in ms since the epoch
     */
    long getTimestamp();
}
