package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The BidCos PARAMSET_DESCRIPTION struct: parameter name to its
 * {@link ParameterDescription}.
 */
public class ParamsetDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * @param struct
	 *            the members to start with; they are copied
	 */
	public ParamsetDescription(RpcStruct struct) {
		putAll(struct);
	}

	/**
	 * @param name
	 *            the parameter name
	 * @param description
	 *            the description of the parameter
	 */
	public void setParameterDescription(String name, ParameterDescription description) {
		// A second description under the same name replaces the first.
		put(name, description);
	}
}
