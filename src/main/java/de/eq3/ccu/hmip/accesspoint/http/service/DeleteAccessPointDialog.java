package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.HashMap;

/**
 * Dialog that removes a router: its passphrase to reset it, or "force" to only forget it.
 */
public class DeleteAccessPointDialog {

	/**
	 * @param data
	 *            "accessPoint": the {@link HttpAccessPoint} to remove, null if not known
	 * @return the dialog's HTML fragment
	 */
	public String toHTML(HashMap<String, Object> data) {
		HttpAccessPoint accessPoint = AccessPointHtml.accessPoint(data);
		if (accessPoint == null) {
			return AccessPointHtml.message("Remove access point", "The access point is not known.");
		}
		return AccessPointHtml.form("Remove access point", "deleteAccessPoint", "isDeletionDone",
				AccessPointHtml.hidden("id", accessPoint.getId())
						+ AccessPointHtml.text("ID", accessPoint.getId())
						+ AccessPointHtml.text("Name", accessPoint.getName())
						+ AccessPointHtml.input("Passphrase", "passphrase", "password", "")
						+ AccessPointHtml.input("Remove without resetting the device", "forceChecked", "checkbox", ""));
	}
}
