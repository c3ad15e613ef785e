package de.eq3.ccu.hmip.accesspoint.http.service;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * HTML pieces shared by the access point settings pages and dialogs. The buttons and forms call the script of
 * {@link AccessPointSettingsListPage}: a button posts <code>{"id","type"}</code> of its access point to its command,
 * a form posts its fields as JSON (check boxes as booleans) and then polls its "poll" command until done.
 */
final class AccessPointHtml {

	private AccessPointHtml() {
	}

	/**
	 * @return the text with &amp; &lt; &gt; " ' escaped; "" for null
	 */
	static String escape(Object value) {
		// Null becomes "" so callers can pass optional values such as a missing version.
		if (value == null) {
			return "";
		}
		StringBuilder html = new StringBuilder();
		// Both quote kinds are escaped, so the result can stand inside a single- or double-quoted
		// attribute.
		for (char c : value.toString().toCharArray()) {
			switch (c) {
			case '&':
				html.append("&amp;");
				break;
			case '<':
				html.append("&lt;");
				break;
			case '>':
				html.append("&gt;");
				break;
			case '"':
				html.append("&quot;");
				break;
			case '\'':
				html.append("&#39;");
				break;
			default:
				html.append(c);
			}
		}
		return html.toString();
	}

	/**
	 * @return the access point of a dialog's data (key "accessPoint"), may be null
	 */
	static HttpAccessPoint accessPoint(Map<String, Object> data) {
		// The value under "accessPoint" must be an HttpAccessPoint; any other type makes the cast
		// throw.
		return (HttpAccessPoint) data.get("accessPoint");
	}

	/**
	 * @return a table of the access points with the buttons <code>actions</code> gives for each
	 */
	static String table(List<HttpAccessPoint> accessPoints, Function<HttpAccessPoint, String> actions) {
		StringBuilder html = new StringBuilder("<table class=\"accessPoints\" border=\"1\"><tr><th>ID</th><th>Name</th>"
				+ "<th>Type</th><th>IP</th><th>Version</th><th>Coprocessor version</th><th>Active</th><th>Primary</th>"
				+ "<th></th></tr>");
		for (HttpAccessPoint accessPoint : accessPoints) {
			html.append("<tr>");
			// The order must match the header cells: eight value columns, then the actions column.
			for (Object value : new Object[] { accessPoint.getId(), accessPoint.getName(), accessPoint.getType(),
					accessPoint.getIp(), accessPoint.getVersion(), accessPoint.getVersionCoprocessor(),
					accessPoint.isActive(), accessPoint.isPrimary() }) {
				// Booleans print as "true" or "false".
				html.append("<td>").append(escape(value)).append("</td>");
			}
			// The actions result goes in unescaped, so it must already be HTML, such as the output
			// of button.
			html.append("<td>").append(actions.apply(accessPoint)).append("</td></tr>");
		}
		if (accessPoints.isEmpty()) {
			// colspan 9 spans all nine header columns.
			html.append("<tr><td colspan=\"9\">No access points</td></tr>");
		}
		return html.append("</table>").toString();
	}

	/**
	 * @return a button that posts the access point's id and type to the command
	 */
	static String button(String command, String label, HttpAccessPoint accessPoint) {
		// Only id and type are escaped; command and label go in as given, so they must be fixed
		// markup. apOpen reads the data-cmd, data-id and data-type attributes.
		return "<button type=\"button\" data-cmd=\"" + command + "\" data-id=\"" + escape(accessPoint.getId())
				+ "\" data-type=\"" + escape(accessPoint.getType()) + "\" onclick=\"apOpen(this)\">" + label
				+ "</button>";
	}

	/**
	 * @return a dialog form that posts its fields to the command and then polls <code>poll</code> ("" for none)
	 */
	static String form(String title, String command, String poll, String fields) {
		// An empty poll means the script does not poll after the post.
		return "<form class=\"dialog\" data-cmd=\"" + command + "\" data-poll=\"" + poll
				+ "\" onsubmit=\"return apSubmit(this)\"><h2>" + title + "</h2>" + fields
				+ "<p><button type=\"submit\">OK</button> <button type=\"button\" onclick=\"apClose()\">Cancel</button>"
				+ "</p></form>";
	}

	/**
	 * @return a dialog that only shows a message
	 */
	static String message(String title, String message) {
		return "<div class=\"dialog\"><h2>" + title + "</h2><p>" + message
				+ "</p><button type=\"button\" onclick=\"apClose()\">Close</button></div>";
	}

	/**
	 * @return a hidden field
	 */
	static String hidden(String name, Object value) {
		// The name goes in as given and only the value is escaped.
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
	}

	/**
	 * @return a labelled input field of the type ("text", "password" or "checkbox")
	 */
	static String input(String label, String name, String type, Object value) {
		// A check box is ticked only for Boolean.TRUE; its value attribute still holds the escaped
		// text "true" or "false".
		return "<p><label>" + label + " <input type=\"" + type + "\" name=\"" + name + "\" value=\"" + escape(value)
				+ (Boolean.TRUE.equals(value) ? "\" checked" : "\"") + "></label></p>";
	}

	/**
	 * @return a labelled read-only value
	 */
	static String text(String label, Object value) {
		return "<p>" + label + ": " + escape(value) + "</p>";
	}
}
