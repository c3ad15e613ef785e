package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.HashMap;

/**
 * Dialog that renames an access point and shows its firmware versions and, if checked, the available ones with a
 * button that starts the update.
 */
public class EditAccessPointSettingsDialog {

	/**
	 * @param data
	 *            "accessPoint": the {@link HttpAccessPoint}, null if not known; "updateChecked",
	 *            "updateAvailable": Boolean; "availableVersion", "availableVersionCoprocessor": String
	 * @return the dialog's HTML fragment
	 */
	public String toHTML(HashMap<String, Object> data) {
		HttpAccessPoint accessPoint = AccessPointHtml.accessPoint(data);
		if (accessPoint == null) {
			return AccessPointHtml.message("Access point settings", "The access point is not known.");
		}
		String update;
		if (!Boolean.TRUE.equals(data.get("updateChecked"))) {
			update = "<p>No update information.</p>";
		} else {
			update = AccessPointHtml.text("Available version", data.get("availableVersion"))
					+ AccessPointHtml.text("Available coprocessor version", data.get("availableVersionCoprocessor"))
					+ (Boolean.TRUE.equals(data.get("updateAvailable"))
							? "<p>" + AccessPointHtml.button("startAccessPointUpdate", "Start update", accessPoint) + "</p>"
							: "<p>The firmware is up to date.</p>");
		}
		return AccessPointHtml.form("Access point settings", "setAccessPointName", "",
				AccessPointHtml.hidden("id", accessPoint.getId())
						+ AccessPointHtml.text("ID", accessPoint.getId())
						+ AccessPointHtml.text("Type", accessPoint.getType())
						+ AccessPointHtml.input("Name", "name", "text", accessPoint.getName())
						+ AccessPointHtml.text("Version", accessPoint.getVersion())
						+ AccessPointHtml.text("Coprocessor version", accessPoint.getVersionCoprocessor())
						+ update);
	}
}
