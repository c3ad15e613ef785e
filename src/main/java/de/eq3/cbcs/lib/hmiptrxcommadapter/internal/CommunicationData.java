/*
 * Holds the state one comm device needs per access point. It keeps transaction IDs keyed by
 * subsystem type byte, and one Command buffer and one SequenceCounter per SubSystem, each created
 * lazily on first request. Subsystems reach their pending command and counter through this object,
 * so a response can be matched to what was sent.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;

import java.util.HashMap;

/**
 * Class which stores to be used Subsystem specific logic
 */
public class CommunicationData {
	private ICommDevice commdevice;
	private String accessPointId;
	// Commands to be addressed by transaction IDs to a specific subsystem
	private HashMap<Byte, Integer> transactionIDMap;
	/**
	 * One command per subsystem, keyed by the SubSystem object; a later request for the same
	 * subsystem reuses the same Command.
	 */
	private HashMap<SubSystem, Command> commandMap;
	// sequence counters for every subsystem
	private HashMap<SubSystem, SequenceCounter> sequenceCounterMap;

	public CommunicationData(ICommDevice commDevice) {
		this.commdevice = commDevice;
		this.transactionIDMap = new HashMap<Byte, Integer>();
		this.commandMap = new HashMap<SubSystem, Command>();
		this.sequenceCounterMap = new HashMap<SubSystem, SequenceCounter>();
	}

	public CommunicationData(ICommDevice commDevice, String accessPointId) {
		this(commDevice);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	/**
	 * Creates and stores a fresh counter the first time a subsystem asks, so callers never get
	 * null.
	 */
	public SequenceCounter getSequenceCounter(SubSystem subsystem) {
		SequenceCounter seqCounter = sequenceCounterMap.get(subsystem);
		if (seqCounter == null) {
			seqCounter = new SequenceCounter();
			sequenceCounterMap.put(subsystem, seqCounter);
		}
		return seqCounter;
	}

	public ICommDevice getCommdevice() {
		return commdevice;
	}

	public Command getCommand(SubSystem subsystem) {
		Command command = commandMap.get(subsystem);
		if (command == null) {
			command = new Command();
			commandMap.put(subsystem, command);
		}
		return command;
	}

	/**
	 * setTransactionID must have run for this type first: a missing entry yields null, and
	 * unboxing it throws NullPointerException.
	 */
	public int getTransactionID(byte subsystemType) {
		return transactionIDMap.get(subsystemType).intValue();
	}

	/**
	 * A second call for the same type replaces the earlier ID.
	 */
	public void setTransactionID(byte subsystemType, int transactionID) {
		transactionIDMap.put(subsystemType, transactionID);
	}

}
