/*
 * Wraps an Apache XML-RPC client that is bound to one callback URL. The three interface methods
 * pass their method name and arguments through call, which turns an XmlRpcException into an
 * IllegalStateException. listDevices turns each returned struct into a DeviceDescription, and
 * newDevices converts its descriptions with BidCosRpcServer.toRpc before sending.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * A registered BidCos-RPC client (the CCU logic layer) at its callback URL, called over XML-RPC. A failed call is an
 * {@link IllegalStateException}.
 */
public class XmlRpcBackendApi implements IBackendApi {

	private final XmlRpcClient client = new XmlRpcClient();

	/**
	 * @param url
	 *            the client's callback URL
	 */
	public XmlRpcBackendApi(String url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			// A bad URL fails here, in the constructor, so no instance exists without a server
			// URL.
			throw new IllegalArgumentException("Not a URL: " + url, e);
		}
		client.setConfig(config);
	}

	@Override
	public DeviceDescription[] listDevices(String interfaceId) {
		Object result = call("listDevices", interfaceId);
		// Any answer that is not an array, null included, gives null rather than an empty array.
		if (!(result instanceof Object[])) {
			return null;
		}
		Object[] structs = (Object[]) result;
		DeviceDescription[] descriptions = new DeviceDescription[structs.length];
		for (int i = 0; i < structs.length; i++) {
			descriptions[i] = new DeviceDescription();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) structs[i]).entrySet()) {
				// Keys are stringified, so non-String struct keys still land as String members.
				descriptions[i].put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		return descriptions;
	}

	@Override
	public void deleteDevices(String interfaceId, String[] addresses) {
		call("deleteDevices", interfaceId, addresses);
	}

	@Override
	public void newDevices(String interfaceId, DeviceDescription[] descriptions) {
		call("newDevices", interfaceId, BidCosRpcServer.toRpc(descriptions));
	}

	private Object call(String method, Object... parameters) {
		try {
			// The varargs array is sent as the positional XML-RPC parameter list, in the given
			// order.
			return client.execute(method, parameters);
		} catch (XmlRpcException e) {
			throw new IllegalStateException(method + " failed: " + e.getMessage(), e);
		}
	}
}
