/*
 * Runs a text console on Vert.x. The constructor fills a name-to-command table, and start
 * subscribes to the notification address and launches a reader thread. Each typed line is split
 * into words, looked up, checked for its argument count, and handed to EventBusLowLevelAPI with a
 * fresh request id. Shared helpers parse numbers and NAME=value pairs, and any
 * IllegalArgumentException they throw becomes a usage line. The event bus consumer and the reader
 * thread both write to the same output stream.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI.KeyType;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI.NumberSystem;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's console: reads typed commands line by line (one word, then arguments separated by blanks), calls
 * {@link EventBusLowLevelAPI} for each, and prints every notification on "backend.notification.hmip" as one line
 * of JSON. Numbers are read in {@link NumberSystem#HEX}.
 */
public class EventBusConsole {

    /** What a command does with its arguments and request id. */
    private interface Action {
        /**
         * a holds only the arguments after the command word; requestID is drawn just before run is
         * called.
         */
        void run(String[] a, int requestID);
    }

    /** A command: its argument count (max -1: any number more) and usage line. */
    private static final class Command {
        /**
         * Inclusive bounds on the argument count, where max -1 means no upper bound: "set", with
         * min 4, takes any count from 4 up.
         */
        final int min;
        final int max;
        final String usage;
        final Action action;

        Command(int min, int max, String usage, Action action) {
            this.min = min;
            this.max = max;
            this.usage = usage;
            this.action = action;
        }
    }

    private final NumberSystem numberSystem = NumberSystem.HEX;
    /**
     * Insertion-ordered, so help lists the commands in the order they were added. A second add
     * with the same name would replace the first.
     */
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Vertx vertx;
    private final InputStream in;
    private final PrintStream out;

    /**
     * @param vertx
     *            the server's Vert.x
     * @param in
     *            where the commands are typed
     * @param out
     *            where the answers are printed
     */
    public EventBusConsole(Vertx vertx, InputStream in, PrintStream out) {
        this.vertx = vertx;
        this.in = in;
        this.out = out;
        // One API instance is shared by every action; the lambdas capture it and call it later
        // from the reader thread.
        EventBusLowLevelAPI api = new EventBusLowLevelAPI(vertx);
        // The third word is optional and defaults to Normal. It must match a DeviceDeleteMode name
        // exactly, such as Force; any other name throws IllegalArgumentException and prints the
        // usage line.
        add("delete", 2, 3, "<ap> <device> [Normal|Force]", (a, id) -> api.deleteDevice(a[0], a[1],
                a.length > 2 ? DeviceDeleteMode.valueOf(a[2]) : DeviceDeleteMode.Normal, id));
        // Pairs start at index 3, after ap, device and channel.
        add("set", 4, -1, "<ap> <device> <channel> NAME=value...",
                (a, id) -> api.setValue(a[0], a[1], number(a[2]), values(a, 3), id));
        // The deviant address is the fourth word but is passed last, so the pairs start at index
        // 4.
        add("setdeviant", 5, -1, "<ap> <device> <channel> <deviantAddress> NAME=value...",
                (a, id) -> api.setValue(a[0], a[1], number(a[2]), values(a, 4), id, a[3]));
        add("get", 3, 3, "<ap> <device> <channel>", (a, id) -> api.getValue(a[0], a[1], number(a[2]), id));
        add("ask", 3, 3, "<ap> <device> <channel>", (a, id) -> api.askValue(a[0], a[1], number(a[2]), id));
        add("setconfig", 4, -1, "<ap> <device> <channel> NAME=value...",
                (a, id) -> api.setConfig(a[0], a[1], number(a[2]), values(a, 3), id));
        add("getconfig", 3, 3, "<ap> <device> <channel>", (a, id) -> api.getConfig(a[0], a[1], number(a[2]), id));
        add("askconfig", 3, 3, "<ap> <device> <channel>", (a, id) -> api.askConfig(a[0], a[1], number(a[2]), id));
        add("cloneconfig", 4, 4, "<ap> <device> <channel> <device2>",
                (a, id) -> api.cloneConfig(a[0], a[1], number(a[2]), a[3], id));
        add("restoreconfig", 3, 3, "<ap> <device> <channel>",
                (a, id) -> api.restoreConfig(a[0], a[1], number(a[2]), id));
        add("askservice", 2, 2, "<ap> <device>", (a, id) -> api.askServiceParameter(a[0], a[1], id));
        add("askrouting", 2, 2, "<ap> <device>", (a, id) -> api.askRoutingTable(a[0], a[1], id));
        // The typed order is ap, device, channel, device2, channel2, but the API takes both device
        // ids before both channel numbers, hence a[3] before number(a[2]).
        add("link", 5, 5, "<ap> <device> <channel> <device2> <channel2>",
                (a, id) -> api.createLink(a[0], a[1], a[3], number(a[2]), number(a[4]), id));
        add("unlink", 5, 5, "<ap> <device> <channel> <device2> <channel2>",
                (a, id) -> api.removeLink(a[0], a[1], a[3], number(a[2]), number(a[4]), id));
        add("centrallink", 4, 4, "<ap> <device> <channel> <centralChannel>",
                (a, id) -> api.createCentralDeviceLink(a[0], a[1], number(a[2]), number(a[3]), id));
        add("centralunlink", 4, 4, "<ap> <device> <channel> <centralChannel>",
                (a, id) -> api.removeCentralDeviceLink(a[0], a[1], number(a[2]), number(a[3]), id));
        add("getlinks", 3, 3, "<ap> <device> <channel>", (a, id) -> api.getLinks(a[0], a[1], number(a[2]), id));
        add("asklinks", 3, 3, "<ap> <device> <channel>", (a, id) -> api.askLinks(a[0], a[1], number(a[2]), id));
        add("setlinkconfig", 6, -1, "<ap> <device> <channel> <device2> <channel2> NAME=value...",
                (a, id) -> api.setLinkConfig(a[0], a[1], number(a[2]), a[3], number(a[4]), values(a, 5), id));
        add("getlinkconfig", 5, 5, "<ap> <device> <channel> <device2> <channel2>",
                (a, id) -> api.getLinkConfig(a[0], a[1], number(a[2]), a[3], number(a[4]), id));
        add("asklinkconfig", 5, 5, "<ap> <device> <channel> <device2> <channel2>",
                (a, id) -> api.askLinkConfig(a[0], a[1], number(a[2]), a[3], number(a[4]), id));
        // No key is passed, and MASTERKEY is chosen.
        add("include", 2, 2, "<ap> <device>", (a, id) -> api.enableInclusionMode(a[0], a[1], id, null,
                KeyType.MASTERKEY));
        // With a third word, its bytes are used as a local key with LOCALKEY. Without it,
        // DEFAULT_DEVICE_LOCAL_KEY goes with KeyType.DEFAULT.
        add("includekey", 2, 3, "<ap> <device> [key, default: the default local key]",
                (a, id) -> api.enableInclusionMode(a[0], a[1], id, a.length > 2 ? ByteArrayUtils.getBytes(a[2])
                        : EventBusLowLevelAPI.DEFAULT_DEVICE_LOCAL_KEY, a.length > 2 ? KeyType.LOCALKEY
                                : KeyType.DEFAULT));
        add("includeall", 1, 1, "<ap>", (a, id) -> api.enableInclusionModeAllDevices(a[0], id));
        add("includeoff", 1, 1, "<ap>", (a, id) -> api.stopInclusionMode(a[0], id));
        add("devices", 1, 1, "<ap>", (a, id) -> api.getAllDevices(a[0], id));
        // The usage text is empty; help trims the line, so no trailing blank is printed.
        add("accesspoints", 0, 0, "", (a, id) -> api.getAllAccessPoints(id));
        add("cpreset", 1, 1, "<ap>", (a, id) -> api.resetAccessPointCoprocessor(a[0], id));
        add("dutycycle", 1, 1, "<ap>", (a, id) -> api.getDutyCycleAccessPointCoprocessor(a[0], id));
        add("defaultip", 1, 1, "<ap>", (a, id) -> api.getDefaultIpAccessPointCoprocessor(a[0], id));
        add("readdpartners", 1, 1, "<ap>", (a, id) -> api.readdLinkPartnerAccessPointCoprocessor(a[0], id));
        add("update", 2, 2, "<ap> <device>", (a, id) -> api.update(a[0], a[1], id));
        add("updatecancel", 2, 2, "<ap> <device>", (a, id) -> api.updateCancel(a[0], a[1], id));
        add("updateap", 1, 1, "<ap>", (a, id) -> api.updateAP(a[0], id));
        // Both arguments are numbers in the console's number system. No request id is passed on,
        // though one is still drawn and printed.
        add("loadfirmware", 2, 2, "<deviceType> <manufacturerCode>",
                (a, id) -> api.loadFirmware(number(a[0]), number(a[1])));
        add("exchange", 2, 2, "<oldAp> <newAp>", (a, id) -> api.accessPointExchangeInit(a[0], a[1], id));
        add("loadap", 1, 1, "<ap>", (a, id) -> api.accessPointLoad(a[0], id));
        add("blacklist", 1, 1, "<ap>", (a, id) -> api.addAccessPointToBlacklist(a[0], id));
        add("unblacklist", 1, 1, "<ap>", (a, id) -> api.removeAccessPointFromBlacklist(a[0], id));
    }

    /**
     * Prints the notifications and starts reading commands on a daemon thread; the end of the input ends only the
     * reading.
     */
    public void start() {
        // Registered before the reader starts. Each body is printed as one line of encoded JSON,
        // and the consumer stays registered after input ends.
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", m -> out.println(m.body().encode()));
        Thread reader = new Thread(this::readLines, "EventBusConsole");
        // A daemon thread does not keep the JVM running, so a readLine that is still blocked does
        // not hold up shutdown.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLines() {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Reads until readLine returns null at end of input. Each line is trimmed so that
            // leading blanks do not produce an empty first word.
            for (String line; (line = lines.readLine()) != null;) {
                execute(line.trim());
            }
        } catch (IOException e) {
            // Only an IOException while reading ends up here. Command failures are caught inside
            // execute, so one bad command does not stop the loop.
            out.println("console input closed: " + e.getMessage());
        }
    }

    private void execute(String line) {
        // Blank lines, after trimming, are skipped without drawing a request id.
        if (line.isEmpty()) {
            return;
        }
        // Any run of whitespace separates words: "get  ap1 dev 1" gives four words.
        String[] words = line.split("\\s+");
        // The lookup is case-sensitive, so "GET" does not match "get".
        Command command = commands.get(words[0]);
        if (command == null) {
            // "help" is not in the table, so it falls through to here and prints the list without
            // the unknown-command line.
            if (!"help".equals(words[0])) {
                out.println("unknown command: " + words[0]);
            }
            out.println("commands (numbers in " + numberSystem + ", ids as typed; help prints this):");
            commands.forEach((name, c) -> out.println("  " + (name + " " + c.usage).trim()));
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            // Checked inside the try so that a wrong count reaches the usage catch: "get ap dev"
            // has 2 arguments, below the minimum of 3.
            if (args.length < command.min || (command.max >= 0 && args.length > command.max)) {
                throw new IllegalArgumentException();
            }
            // Drawn only once the count fits, so rejected lines use no id. The id is printed only
            // when run returns without throwing.
            int requestID = EventBusLowLevelAPI.nextRequestID();
            command.action.run(args, requestID);
            out.println(words[0] + ": request.id " + requestID);
        } catch (IllegalArgumentException e) {
            out.println("usage: " + words[0] + " " + command.usage);
        } catch (RuntimeException e) {
            // Any other runtime failure is reported with the exception's text, and the reading
            // loop carries on.
            out.println(words[0] + " failed: " + e);
        }
    }

    private void add(String name, int min, int max, String usage, Action action) {
        // Uses put, so adding a name twice keeps only the last command.
        commands.put(name, new Command(min, max, usage, action));
    }

    /** @return the number in the console's number system; NumberFormatException if it is none */
    private int number(String text) {
        // With HEX, "1A" gives 26 and "10" gives 16, not ten. A leading "-" is accepted by
        // parseInt.
        return Integer.parseInt(text, numberSystem == NumberSystem.HEX ? 16 : 32);
    }

    /** @return the NAME=value arguments from index first on, each value a boolean, number, double or string */
    private Map<String, Object> values(String[] a, int first) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String pair : Arrays.copyOfRange(a, first, a.length)) {
            int eq = pair.indexOf('=');
            // Rejects a pair without '=' or with an empty name, such as "=5"; the value after '='
            // may be empty.
            if (eq <= 0) {
                throw new IllegalArgumentException(pair);
            }
            // Splits at the first '=', so "A=b=c" yields name A and value "b=c". A repeated name
            // keeps the last value but the position of the first.
            values.put(pair.substring(0, eq), value(pair.substring(eq + 1)));
        }
        return values;
    }

    private Object value(String text) {
        // Case is ignored, so "TRUE" becomes Boolean.TRUE.
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        try {
            // The number parse comes first, so any text valid in the number system becomes an
            // Integer: "ff" gives 255, and even "abc" gives 2748.
            return number(text);
        } catch (NumberFormatException e) {
            try {
                // Reached only if the integer parse fails: "2.5" gives the double 2.5.
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                // Anything else stays a string, such as "on".
                return text;
            }
        }
    }
}
