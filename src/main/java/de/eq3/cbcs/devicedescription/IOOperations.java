package de.eq3.cbcs.devicedescription;

/**
 * What can be done with the value of a parameter: the BidCos OPERATIONS bits
 * {@link #READ}, {@link #WRITE} and {@link #EVENT}.
 */
public class IOOperations {
	/** The value can be read. */
	public static final int READ = 1;
	/** The value can be written. */
	public static final int WRITE = 2;
	/** A change of the value is notified. */
	public static final int EVENT = 4;

	private final int value;


	/**
	 * @param value
	 *            the OPERATIONS bits
	 */
	public IOOperations(int value) {
		this.value = value;
	}


	/**
	 * @return the OPERATIONS bits
	 */
	public int getValue() {
		return value;
	}
}
