package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.HashMap;

/**
 * Dialog that adds a found access point as router: name, passphrase (the device's key) and an optional local key.
 */
public class NewAccessPointDialog {

	/**
	 * @param data
	 *            "accessPoint": the {@link HttpAccessPoint} to add
	 * @return the dialog's HTML fragment
	 */
	public String toHTML(HashMap<String, Object> data) {
		HttpAccessPoint accessPoint = AccessPointHtml.accessPoint(data);
		return AccessPointHtml.form("Add access point", "assignAccessPoint", "isAssignmentDone",
				AccessPointHtml.hidden("id", accessPoint.getId())
						+ AccessPointHtml.hidden("type", accessPoint.getType())
						+ AccessPointHtml.text("ID", accessPoint.getId())
						+ AccessPointHtml.text("Type", accessPoint.getType())
						+ AccessPointHtml.input("Name", "name", "text", accessPoint.getName())
						+ AccessPointHtml.input("Passphrase", "passphrase", "password", "")
						+ AccessPointHtml.input("Use local key", "localKeyChecked", "checkbox", "")
						+ AccessPointHtml.input("Local key", "localKey", "text", ""));
	}
}
