package de.eq3.ccu.hmip.accesspoint.http.service.internal;

import java.util.Comparator;

/**
 * Orders access points: primary ones first, then by name (ignoring case; no name sorts last), then by id.
 */
public class HttpAccessPointComparator implements Comparator<HttpAccessPoint> {

	private static final Comparator<String> NULLS_LAST = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

	@Override
	public int compare(HttpAccessPoint a, HttpAccessPoint b) {
		if (a.isPrimary() != b.isPrimary()) {
			return a.isPrimary() ? -1 : 1;
		}
		int result = NULLS_LAST.compare(a.getName(), b.getName());
		return result != 0 ? result : Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(a.getId(), b.getId());
	}
}
