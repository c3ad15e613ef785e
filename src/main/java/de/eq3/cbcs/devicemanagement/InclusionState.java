package de.eq3.cbcs.devicemanagement;

/**
 * Where a device stands in its inclusion into (or exclusion from) the system.
 */
public enum InclusionState {
    UNKNOWN(0),
    ACCEPTED(1),
    INCLUDED(2),
    REINCLUDE_REQUESTED(3),
    REINCLUDE_ACCEPTED(4),
    TO_BE_EXCLUDED(5);

    private final int value;

    InclusionState(int value) {
        this.value = value;
    }

    /**
     * @return the stored value
     */
    public int getValue() {
        return value;
    }
}
