package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The BidCos struct returned by getLinkInfo: the NAME and DESCRIPTION of a link.
 */
public class LinkShortInfo extends RpcStruct {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name
	 *            the NAME of the link
	 */
	public void setName(String name) {
		put("NAME", name);
	}

	/**
	 * @param description
	 *            the DESCRIPTION of the link
	 */
	public void setDescription(String description) {
		put("DESCRIPTION", description);
	}
}
