/**
 * The LAN device protocol of eQ-3 LAN devices (HmIP-HAP, HmIPW-DRAP): UDP discovery ({@link de.eq3.tools.liblandevice.DeviceFinder})
 * and configuration ({@link de.eq3.tools.liblandevice.LanDeviceUtils}) of one device.
 * <p>
 * One datagram per request and one per answer, numbers big endian:
 * <ul>
 * <li>request: <code>"eQ3L" | command (1) | request id (4) | body</code></li>
 * <li>answer: <code>"eQ3L" | command | 0x80 (1) | request id (4) | status (1) | body</code>, sent to the source of the
 * request; status 0 OK, 1 ERROR (failed or malformed), 2 UNKNOWN_COMMAND, 3 NOT_AUTHORIZED (a sealed request that
 * does not open under the device's key); answers other than OK have an empty body.</li>
 * <li>string: <code>length (2) | UTF-8 bytes</code>; value: <code>type (1) | string, or integer (4)</code>, type 0
 * STRING, 1 INTEGER; IP configuration: <code>address (4) | netmask (4) | gateway (4) | dhcp (1: 0 or 1)</code>,
 * IPv4.</li>
 * </ul>
 * Commands with bit 0x40 are <em>sealed</em>: the request body is <code>IV (12, random) | AES-128-GCM</code> of the
 * plain body (128-bit tag appended) under the device's key, with the request header (9 bytes) as associated data; an
 * OK answer's body is sealed the same way under a new IV, with the answer header (10 bytes) as associated data. The
 * key is the device's 16-byte AES key, or the first 16 bytes of SHA-256 of the UTF-8 passphrase
 * ({@link de.eq3.tools.liblandevice.utils.UdpDevice#setAesKey(String)}).
 * <table summary="commands">
 * <tr><th>command</th><th>request body</th><th>answer body</th></tr>
 * <tr><td>0x01 DISCOVER</td><td>-</td><td>type, serial number (SGTIN, 24 hex digits), version "a.b.c" (strings);
 * the answer's source address is the device's address for all other commands</td></tr>
 * <tr><td>0x02 GET_RUNTIME_IP_CONFIGURATION</td><td>-</td><td>IP configuration in use</td></tr>
 * <tr><td>0x41 GET_IP_CONFIGURATION</td><td>-</td><td>stored IP configuration</td></tr>
 * <tr><td>0x42 SET_IP_CONFIGURATION</td><td>IP configuration</td><td>-</td></tr>
 * <tr><td>0x43 GET_PARAMETER_DESCRIPTIONS</td><td>-</td><td>count (2), each: id, name (strings), type (1)</td></tr>
 * <tr><td>0x44 GET_PARAMETER</td><td>id</td><td>value</td></tr>
 * <tr><td>0x45 SET_PARAMETERS</td><td>count (2), each: id, value</td><td>- (ERROR, nothing set, if an id is
 * unknown or a value has the wrong type)</td></tr>
 * <tr><td>0x46 REBOOT</td><td>-</td><td>-, then the device restarts with its configuration</td></tr>
 * <tr><td>0x47 FACTORY_RESET</td><td>-</td><td>-, then the device clears its configuration and restarts</td></tr>
 * </table>
 * Discovery goes to 255.255.255.255, port {@value de.eq3.tools.liblandevice.DeviceFinder#DEFAULT_PORT}, unless
 * {@link de.eq3.tools.liblandevice.DeviceFinder#setDiscoveryTarget(String, int)} names another target; devices
 * answer all commands on the same port. There is no replay protection beyond the random request id.
 */
package de.eq3.tools.liblandevice;
