package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.List;

/**
 * The list of found access points that can be added; a fragment of {@link AccessPointSettingsListPage}.
 */
public class AddableAccessPointSettingsListPage {

	/**
	 * @param accessPoints
	 *            the found access points that are not known yet, in display order
	 * @return the HTML fragment
	 */
	public String accessPointList(List<HttpAccessPoint> accessPoints) {
		return "<h2>Found access points</h2>"
				+ AccessPointHtml.table(accessPoints, accessPoint -> AccessPointHtml.button("showAdd", "Add", accessPoint));
	}
}
