package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * The priority of a {@link Transaction}. A smaller value is more urgent; the
 * {@link TransactionManager} runs the most urgent transaction first.
 */
public enum TransactionPriority {
    AS_SOON_AS_POSSIBLE(0),
    PERMANENT_LISTENER(1),
    MULTICAST_LISTENER(2),
    BURST_LISTENER(3),
    CYCLIC_LISTENER(4),
    EVENT_LISTENER(5),
    BACKGROUND(6);

    private final int value;

    TransactionPriority(int value) {
        this.value = value;
    }

    /**
     * @return the priority value; smaller is more urgent
     */
    public int getValue() {
        return value;
    }

    /**
     * Gives the priority of a transaction addressed to a device in the given
     * listener mode: devices that listen all the time come first, devices that
     * have to be woken by a burst next, devices that only listen now and then
     * last.
     *
     * @param listenerMode the listener mode of the device; null counts as permanent listener
     * @return the priority
     */
    public static TransactionPriority getByListenerMode(ListenerMode listenerMode) {
        if (listenerMode == null) {
            return PERMANENT_LISTENER;
        }
        switch (listenerMode) {
        case PERMANENT_LISTENER:
        case PERMANENT_LISTENER_WIRED:
            return PERMANENT_LISTENER;
        case TRIPLE_BURST_LISTENER:
        case CYCLIC_AND_TRIPLE_BURST_LISTENER:
        case SINGLE_BURST_LISTENER:
        case CYCLIC_AND_SINGLE_BURST_LISTENER:
            return BURST_LISTENER;
        case CYCLIC_LISTENER:
            return CYCLIC_LISTENER;
        default:
            return EVENT_LISTENER;
        }
    }
}
