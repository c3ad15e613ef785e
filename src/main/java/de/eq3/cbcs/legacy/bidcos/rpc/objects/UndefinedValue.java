package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * A value with the information whether it is known (getValue mode 1 and the
 * undefined-value paramsets): UNDEFINED, VALUE and TIME. A null VALUE leaves
 * the member out, because RPC has no null.
 */
public class UndefinedValue extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * @param undefined
	 *            true if the value is not known (VALUE is then the default)
	 */
	public void setUndefined(boolean undefined) {
		put("UNDEFINED", undefined);
	}

	/**
	 * @param value
	 *            the VALUE
	 */
	public void setValue(Object value) {
		if (value == null) {
			remove("VALUE");
		} else {
			put("VALUE", value);
		}
	}

	/**
	 * @param timestamp
	 *            when the value was received, in ms since the epoch; stored as
	 *            TIME in whole seconds since the epoch (Integer)
	 */
	public void setTime(long timestamp) {
		put("TIME", (int) (timestamp / 1000L));
	}
}
