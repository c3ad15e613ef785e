/*
 * Renders the access point settings page as one HTML string: a table of the given access points, a
 * search button and empty areas that the embedded script fills. The script posts JSON to the
 * page's routes and passes on the sid taken from the page's own query string. It puts the answers
 * either into the result line or, for HTML answers, into the dialog area.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.List;

/**
 * The access point settings page: the known access points, a search for addable ones and a place for the dialogs.
 * Its script calls the page's routes with the page's "sid" and JSON bodies.
 */
public class AccessPointSettingsListPage {

	/**
	 * Answers beginning with '{' are read as JSON results, and others are shown as dialog HTML.
	 * The search fetches the addable list 4 seconds after it starts. A submitted form sends
	 * checkboxes as booleans. With data-poll, it then re-asks that command every 2 seconds while
	 * the error code is '2' and reloads once the answer is valid; without data-poll, it reloads
	 * after 1 second.
	 */
	private static final String SCRIPT = "<script type=\"text/javascript\">\n"
			+ "var apBase = '/pages/jpages/hmip/AccessPointSettings/';\n"
			+ "var apSid = (location.search.match(/[?&]sid=([^&]*)/) || [])[1] || '';\n"
			+ "function apPost(cmd, data, done) {\n"
			+ "  var x = new XMLHttpRequest();\n"
			+ "  x.open('POST', apBase + cmd + '?sid=' + apSid);\n"
			+ "  x.onload = function () { done(x.responseText); };\n"
			+ "  x.send(JSON.stringify(data));\n"
			+ "}\n"
			+ "function apShow(id, html) { document.getElementById(id).innerHTML = html; }\n"
			+ "function apClose() { apShow('apDialog', ''); }\n"
			+ "function apResult(text) {\n"
			+ "  var r = JSON.parse(text);\n"
			+ "  document.getElementById('apResult').textContent = r.isValid ? r.content : r.message + ' (' + r.errorCode + ')';\n"
			+ "  return r;\n"
			+ "}\n"
			+ "function apOpen(b) {\n"
			+ "  apPost(b.getAttribute('data-cmd'), {id: b.getAttribute('data-id'), type: b.getAttribute('data-type')},\n"
			+ "    function (t) { if (t.charAt(0) == '{') { apResult(t); } else { apShow('apDialog', t); } });\n"
			+ "}\n"
			+ "function apSearch() {\n"
			+ "  apPost('startSearchAddable', {}, function (t) { apResult(t); setTimeout(function () {\n"
			+ "    apPost('showAddableList', {}, function (t) { var r = apResult(t); if (r.isValid) { apShow('apAddable', r.content); } });\n"
			+ "  }, 4000); });\n"
			+ "}\n"
			+ "function apPoll(cmd, id) {\n"
			+ "  apPost(cmd, {id: id}, function (t) { var r = apResult(t);\n"
			+ "    if (r.isValid) { location.reload(); } else if (r.errorCode == '2') { setTimeout(function () { apPoll(cmd, id); }, 2000); } });\n"
			+ "}\n"
			+ "function apSubmit(f) {\n"
			+ "  var d = {};\n"
			+ "  for (var i = 0; i < f.elements.length; i++) { var e = f.elements[i];\n"
			+ "    if (e.name) { d[e.name] = e.type == 'checkbox' ? e.checked : e.value; } }\n"
			+ "  var poll = f.getAttribute('data-poll');\n"
			+ "  apPost(f.getAttribute('data-cmd'), d, function (t) { if (apResult(t).isValid) {\n"
			+ "    if (poll) { apPoll(poll, d.id); } else { setTimeout(function () { location.reload(); }, 1000); } } });\n"
			+ "  return false;\n"
			+ "}\n"
			+ "</script>\n";

	/**
	 * @param accessPoints
	 *            the known access points, in display order
	 * @return the whole page
	 */
	public String accessPointList(List<HttpAccessPoint> accessPoints) {
		// Primary access points get only the Edit button, and the others also get Delete. The ids
		// apResult, apAddable and apDialog must match the ones the script writes to.
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Access point settings</title>" + SCRIPT
				+ "</head><body><h1>Access point settings</h1>"
				+ AccessPointHtml.table(accessPoints, accessPoint -> AccessPointHtml.button("showEdit", "Edit", accessPoint)
						+ (accessPoint.isPrimary() ? "" : " " + AccessPointHtml.button("showDelete", "Delete", accessPoint)))
				+ "<p><button type=\"button\" onclick=\"apSearch()\">Search access points</button></p>"
				+ "<p id=\"apResult\"></p><div id=\"apAddable\"></div><div id=\"apDialog\"></div></body></html>";
	}
}
