package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;

/**
 * A generic RPC struct: member name to value. The values are plain RPC types
 * (String, Integer, Double, Boolean, arrays, lists, maps), so the RPC layer
 * serialises the struct as a map.
 */
public class RpcStruct extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
