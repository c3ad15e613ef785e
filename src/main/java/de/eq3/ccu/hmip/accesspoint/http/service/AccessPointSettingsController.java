/*
 * Serves the access point settings pages of the web UI. Every request handler except init and
 * createHttpAccessPointFromUdpDevice first checks the session id with SessionVerifier, then
 * returns an HTML page or a JSON response built by JsonResponseFactory. Access points found on the
 * LAN by a UDP search are kept in deviceCache, keyed by serial number. The background search, the
 * list of addable devices, the dialogs and the assign and delete actions all share that cache.
 * Assigning unlocks a device with its passphrase, writes URLs, a primary id and an encryption mode
 * into its configuration parameters, and reboots it, while the listener registers it as a router;
 * clients then poll isAssignmentDone or isDeletionDone. init must run first, because it creates
 * the comparator and LanDeviceUtils and stores the listener that most handlers call.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;
import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPointComparator;
import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.util.Eq3Logger;
import de.eq3.tools.liblandevice.DeviceFinder;
import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Holds no per-request state apart from deviceCache, which is filled both by the background search
 * thread and by synchronous single-device searches.
 */
public class AccessPointSettingsController {
    private static Eq3Logger logger = new Eq3Logger(AccessPointSettingsController.class);

    /**
     * The prefix is matched case-sensitively when it is stripped from a device type in
     * createHttpAccessPointFromUdpDevice.
     */
    private static final String ACCESS_POINT_VENDOR = "eQ3-";
    public static final String ACCESS_POINT_TYPE_HAP = "HMIP-HAP";
    public static final String ACCESS_POINT_TYPE_DRAP = "HmIPW-DRAP";
    /**
     * Both combined prefixes are uppercased because the search methods compare them against the
     * uppercased device type, so "eQ3-HmIPW-DRAP-App" and "EQ3-HMIPW-DRAP-APP" are treated alike.
     */
    private static final String ACCESS_POINT_TYPE_HAP_WITH_VENDOR = ACCESS_POINT_VENDOR.toUpperCase() + ACCESS_POINT_TYPE_HAP.toUpperCase();
    private static final String ACCESS_POINT_TYPE_DRAP_WITH_VENDOR = ACCESS_POINT_VENDOR.toUpperCase() + ACCESS_POINT_TYPE_DRAP.toUpperCase();
    /**
     * Exactly 32 uppercase hex digits. Local keys are uppercased before matching, and passphrases
     * are uppercased for the test, so lowercase input also passes.
     */
    private static final String HEX_KEY_REGEX = "^[0-9A-F]{32}$";
    /**
     * Exactly 26 characters taken from the digits and the uppercase letters except D, I, O and V;
     * a local key matching this form is stored with localKeyIsHex set to false.
     */
    private static final String BG_KEY_REGEX = "^[0-9A-CE-HJ-NP-UW-Z]{26}$";
    /**
     * A character class used with find(), so a single occurrence of any listed character anywhere
     * in the passphrase rejects it, e.g. "abc#1" fails while "abc-1" passes.
     */
    private static final String INVALID_PASSPHRASE = "[<>'\"&$\\?#\\[\\]{}\\\\]";

    /**
     * Configuration parameter names that assignAccessPoint reads from the device; parameters with
     * any other name are only logged and skipped.
     */
    private static final String PARAMETER_NAME_LOOKUP_URL = "lookup_URL";
    private static final String PARAMETER_NAME_CRRFD_URL = "crRFD_URL";
    private static final String PARAMETER_NAME_UPDATE_URL = "update_URL";
    private static final String PARAMETER_NAME_PRIMARY_ACCESS_POINT_ID = "cu_SNr_or_SGTIN";
    private static final String PARAMETER_NAME_CONNECTION_ENC_MODE = "connection_enc_mode";

    private LanDeviceUtils lanDeviceUtils;
    private HttpAccessPointComparator comparator;
    /**
     * A concurrent map because the search thread started by clearAndSearchAccessPoints writes to
     * it while request threads read it.
     */
    private Map<String, UdpDevice> deviceCache = new ConcurrentHashMap<>();
    private IAccessPointControllerActionListener actionListener;
    private Gson gson = new Gson();

    /**
     * If LanDeviceUtils cannot be created, the IOException is only logged: lanDeviceUtils stays
     * null and the listener is still stored.
     */
    public void init(IAccessPointControllerActionListener actionListener) {
        this.comparator = new HttpAccessPointComparator();
        try {
            this.lanDeviceUtils = new LanDeviceUtils(3000);
        } catch (IOException ex) {
            logger.error("Could not initialize lan device utils", ex);
        }
        this.actionListener = actionListener;
    }

    /**
     * Same page as index; kept as a separate entry point that simply delegates.
     */
    public String get(String sid) {
        return this.index(sid);
    }

    /**
     * Lists the access points the listener already knows, sorted by the comparator, as a full HTML
     * page. An invalid session gets a small HTML page whose text uses ${...} placeholders instead
     * of a JSON error.
     */
    public String index(String sid) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        Map<String, HttpAccessPoint> accessPointMap = this.actionListener.getKnownAccessPoints();
        List<HttpAccessPoint> accessPoints = new ArrayList<>();

        // The map values are copied into a list because a map's values view cannot be sorted in
        // place.
        accessPoints.addAll(accessPointMap.values());

        Collections.sort(accessPoints, this.comparator);

        return new AccessPointSettingsListPage().accessPointList(accessPoints);
    }

    /**
     * Lists devices found by the last search that the listener does not know yet, as HTML wrapped
     * in a JSON response. Because the search runs in the background, the result holds whatever the
     * cache contains at the moment of the call.
     */
    public String showAccessPointList(String sid) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, HttpAccessPoint> accessPointMap = actionListener.getKnownAccessPoints();
        List<HttpAccessPoint> accessPoints = new ArrayList<>();

        for (UdpDevice device : this.deviceCache.values()) {
            //Remove already known access points from list
            if (accessPointMap.get(device.getSerialNumber()) == null) {
                // A device is addable only when its serial number is not a key of the known access
                // point map.
                HttpAccessPoint accessPoint = createHttpAccessPointFromUdpDevice(device);
                accessPoints.add(accessPoint);
            }
        }

        Collections.sort(accessPoints, this.comparator);

        String html = new AddableAccessPointSettingsListPage().accessPointList(accessPoints);

        return JsonResponseFactory.getInstance().getValidResponse(html).toJson();
    }

    /**
     * Builds the view model of a discovered device with the vendor prefix and mode suffix removed
     * from the type. Example: "eQ3-HmIPW-DRAP-App" loses "eQ3-" to give "HmIPW-DRAP-App", and its
     * case-insensitive "-APP" suffix is cut to give "HmIPW-DRAP"; "eQ3-HMIP-HAP-BL" becomes
     * "HMIP-HAP". The IP is an empty string when no runtime IP configuration has been read.
     */
    public HttpAccessPoint createHttpAccessPointFromUdpDevice(UdpDevice device) {
        // The constructor receives the raw type, which setType below replaces with the stripped
        // form.
        HttpAccessPoint accessPoint = new HttpAccessPoint(device.getSerialNumber(), device.getType());
        String modusLessType = device.getType();

        /* Remove vendor and modus information from type */
        if (modusLessType.startsWith(ACCESS_POINT_VENDOR)) {
            modusLessType = modusLessType.substring(ACCESS_POINT_VENDOR.length());
        }
        // At most one suffix is removed; "-APP" is checked first, and only one of the two can
        // match a given type.
        if (modusLessType.toUpperCase().endsWith("-APP")) {
            modusLessType = modusLessType.substring(0, modusLessType.length() - 4);
        }
        else if (modusLessType.toUpperCase().endsWith("-BL")) {
            modusLessType = modusLessType.substring(0, modusLessType.length() - 3);
        }
        accessPoint.setType(modusLessType);
        accessPoint.setVersion(device.getVersion());
        accessPoint.setIp(device.getRuntimeIPConfiguration() != null
                ? device.getRuntimeIPConfiguration().getIpAddress().getHostAddress() : "");
        return accessPoint;
    }

    /**
     * Starts a new thread and returns at once, so callers get no result; clients read the cache
     * later through showAccessPointList or the dialogs. An IOException ends the search, and
     * devices added before the failure stay in the cache.
     */
    private void clearAndSearchAccessPoints() {
        Thread t = new Thread(() -> {
            try {
                // The cache is cleared inside the thread, so a reader between the clear and the
                // end of the search sees a partial or empty list.
                this.deviceCache.clear();

                for (UdpDevice device : DeviceFinder.listCubes(3000, "eQ3-*")) {
                    String deviceType = device.getType().toUpperCase();
                    String versionString = device.getVersion();
                    // The major version is the text before the first dot, e.g. "2.4.1" gives
                    // indexOf 1, substring "2" and 2. Only HAP devices need major version 2 or
                    // higher; DRAP devices are accepted at any version.
                    int majorVersion = Integer.parseInt(versionString.substring(0, versionString.indexOf(".")));
                    if (deviceType.startsWith(ACCESS_POINT_TYPE_HAP_WITH_VENDOR) && majorVersion >= 2) {
                        this.deviceCache.put(device.getSerialNumber(), device);
                        // The runtime IP configuration is fetched per device so that the list
                        // pages can show the device's IP address.
                        this.lanDeviceUtils.getRuntimeIPConfiguration(device);
                    } else if (deviceType.startsWith(ACCESS_POINT_TYPE_DRAP_WITH_VENDOR)) {
                        this.deviceCache.put(device.getSerialNumber(), device);
                        this.lanDeviceUtils.getRuntimeIPConfiguration(device);
                    }
                }
            } catch (IOException e) {
                AccessPointSettingsController.logger.error("Could not search udp devices", e);
            }
        });

        t.start();
    }

    /**
     * Searches synchronously on the calling thread and stops at the first HAP or DRAP device whose
     * serial number equals deviceId. Unlike the background search, it applies no version check. A
     * match is also put into the cache. Returns null when nothing matches or when the search
     * throws an IOException.
     */
    private UdpDevice getSingleDevice(String deviceId) {
        UdpDevice res = null;

        try {
            for (UdpDevice device : DeviceFinder.listCubes(3000, "eQ3-*")) {
                String deviceType = device.getType().toUpperCase();

                if ((deviceType.startsWith(ACCESS_POINT_TYPE_HAP_WITH_VENDOR)
                        || deviceType.startsWith(ACCESS_POINT_TYPE_DRAP_WITH_VENDOR))
                        && device.getSerialNumber().equals(deviceId)) {
                    this.deviceCache.put(device.getSerialNumber(), device);
                    this.lanDeviceUtils.getRuntimeIPConfiguration(device);
                    res = device;
                    break;
                }
            }
        } catch (IOException e) {
            AccessPointSettingsController.logger.error("Could not search udp devices", e);
        }

        return res;
    }

    /**
     * Only starts the background search; the JSON answer reports the search as in progress, and
     * the client fetches results later with showAccessPointList.
     */
    public String searchAccessPoints(String sid) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        this.clearAndSearchAccessPoints();

        return JsonResponseFactory.getInstance().getValidResponse("AccessPointSearchInProgress").toJson();
    }

    /**
     * Expects a JSON body with an "id". When the id is not in the cache, for example because the
     * search has not finished, the dialog gets an HttpAccessPoint built from the id alone.
     */
    public String showAddAccessPointDialog(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        // Gson parses into a raw Map of Objects, so each value is read with toString; JSON numbers
        // arrive as Double and would print as e.g. "5.0".
        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        String id = parameter.get("id").toString();
        UdpDevice device = this.deviceCache.get(id);
        HashMap<String, Object> dataMap = new HashMap<>();
        HttpAccessPoint accessPoint;

        if (device != null) {
            accessPoint = createHttpAccessPointFromUdpDevice(device);
        } else {
            accessPoint = new HttpAccessPoint(id);
        }

        dataMap.put("accessPoint", accessPoint);

        NewAccessPointDialog accessPointDialog = new NewAccessPointDialog();

        return accessPointDialog.toHTML(dataMap);
    }

    /**
     * Shows the deletion dialog for a known access point and starts a fresh background search, so
     * that the cache can contain the device by the time deleteAccessPoint needs it.
     */
    public String showDeleteAccessPointDialog(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);

        String id = parameter.get("id").toString();
        HashMap<String, Object> dataMap = new HashMap<>();
        // This is null when the listener does not know the id; the dialog receives that null as
        // is.
        HttpAccessPoint accessPoint = this.actionListener.getKnownAccessPoints().get(id);

        clearAndSearchAccessPoints();

        dataMap.put("accessPoint", accessPoint);

        DeleteAccessPointDialog accessPointDialog = new DeleteAccessPointDialog();

        return accessPointDialog.toHTML(dataMap);
    }

    /**
     * Validates the request in a fixed order and answers with the first failing code: 0 id, 2
     * name, 3 passphrase missing, 4 passphrase characters, 5 or 6 local key. It then finds the
     * device (7), unlocks it (8, 9) and reads parameter descriptions (10) and values (11). Missing
     * required parameters give 12, and a failed write gives 13. Only a full pass returns the
     * in-progress answer; completion is polled with isAssignmentDone.
     */
    public String assignAccessPoint(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();
        String name = parameter.get("name").toString();
        String type = parameter.get("type").toString();
        String passphrase = parameter.get("passphrase").toString();
        // Boolean.valueOf yields true only for "true" in any case; any other text, such as "1" or
        // "yes", counts as false.
        Boolean localKeyChecked = Boolean.valueOf(parameter.get("localKeyChecked").toString());
        String localKey = "";

        if (localKeyChecked != null && localKeyChecked) {
            // The local key is read only when the checkbox value is true; otherwise it stays an
            // empty string, which later selects encryption mode 0.
            localKey = parameter.get("localKey").toString().toUpperCase();
        }

        // Stays true when no local key is given, so the listener always receives a defined flag.
        boolean localKeyIsHex = true;

        if (id.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("0",
                "AccessPointAssignmentFailedIdMissing").toJson();
        }

        if (name.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("2",
                "AccessPointAssignmentFailedNameMissing").toJson();
        }

        if (passphrase.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("3",
                "AccessPointAssignmentFailedPassphraseMissing").toJson();
        }

        if (Pattern.compile(AccessPointSettingsController.INVALID_PASSPHRASE).matcher(passphrase).find()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("4",
                    "AccessPointAssignmentFailedPassphraseInvalidFormat").toJson();
        }

        // The hex form is tried before the 26-character form; their lengths differ, so at most one
        // of them can match a given key.
        if (localKeyChecked != null && localKeyChecked) {
            if (localKey.isEmpty()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("5",
                        "AccessPointAssignmentFailedLocalKeyMissing").toJson();
            } else if (localKey.matches(HEX_KEY_REGEX)) {
                localKeyIsHex = true;
            } else if (localKey.matches(BG_KEY_REGEX)) {
                localKeyIsHex = false;
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("6",
                        "AccessPointAssignmentFailedLocalKeyInvalid").toJson();
            }
        }

        // The cache is used first; only a miss costs a synchronous network search on this request
        // thread.
        UdpDevice device = this.deviceCache.get(id);

        if (device == null) {
            device = getSingleDevice(id);
        }

        if (device == null) {
            return JsonResponseFactory.getInstance().getInvalidResponse("7",
                    "AccessPointAssignmentFailedNotKnown").toJson();
        }

        // A passphrase of 32 hex digits in any case is set as raw key bytes; any other passphrase
        // is set as a string.
        if (passphrase.toUpperCase().matches(AccessPointSettingsController.HEX_KEY_REGEX)) {
            device.setAesKey(ByteArrayUtils.getBytesFromHexString(passphrase));
        } else {
            device.setAesKey(passphrase);
        }

        // With the key set, the device's IP configuration is read and then written back unchanged;
        // a failure of the read gives code 8 and a failure of the write gives code 9, and both
        // stop before any parameter is touched.
        if (!this.lanDeviceUtils.getIPConfiguration(device)) {
            return JsonResponseFactory.getInstance().getInvalidResponse("8",
                    "AccessPointAssignmentFailedPassphraseCouldNotChecked").toJson();
        }

        if (!this.lanDeviceUtils.setIPConfiguration(device, device.getIpConfiguration())) {
            return JsonResponseFactory.getInstance().getInvalidResponse("9",
                    "AccessPointAssignmentFailedPassphraseInvalidValue").toJson();
        }

        /* Read the configuration parameter descriptions of the device */
        if (!this.lanDeviceUtils.getDeviceConfigurationParameterDescription(device)) {
            return JsonResponseFactory.getInstance().getInvalidResponse("10",
                    "AccessPointAssignmentGetConfigurationParameterDescription").toJson();
        }

        // These hold the device-specific parameter ids found by name in the loop below; a null
        // value means the device reported no parameter with that name.
        String parameterIdDirectUrl = null;
        String parameterIdPrimaryAccessPointId = null;
        String parameterIdConnectionEncMode = null;
        String parameterIdFirmwareUpdateUrl = null;

        // For each described parameter whose name is one of the five listed ones, the current
        // value is read from the device (a failure returns code 11) and logged. Its id is then
        // recorded. lookup_URL is read and logged, but no id is kept for it.
        for (String parameterId : device.getConfigurationParameterDescriptions().keySet()) {
            DeviceConfigurationParameter deviceConfigurationParameter =
                device.getConfigurationParameterDescriptions().get(parameterId);

            if (!AccessPointSettingsController.PARAMETER_NAME_CONNECTION_ENC_MODE.equals(deviceConfigurationParameter.getName())
                    && !AccessPointSettingsController.PARAMETER_NAME_CRRFD_URL.equals(deviceConfigurationParameter.getName())
                    && !AccessPointSettingsController.PARAMETER_NAME_LOOKUP_URL.equals(deviceConfigurationParameter.getName())
                    && !AccessPointSettingsController.PARAMETER_NAME_PRIMARY_ACCESS_POINT_ID.equals(deviceConfigurationParameter.getName())
                    && !AccessPointSettingsController.PARAMETER_NAME_UPDATE_URL.equals(deviceConfigurationParameter.getName())) {

                    AccessPointSettingsController.logger.debug("{} - {} - {}", parameterId,
                        deviceConfigurationParameter.getName(), deviceConfigurationParameter.getDataType());

                    continue;
            }

            if (!this.lanDeviceUtils.getDeviceConfigurationParameter(device, parameterId)) {
                return JsonResponseFactory.getInstance().getInvalidResponse("11",
                        "AccessPointAssignmentGetConfigurationParameter").toJson();
            }

            // Both branches log the same fields; the STRING branch quotes the value so that empty
            // or space-padded strings are visible in the log.
            if (deviceConfigurationParameter.getDataType() == DeviceConfigurationParameter.DataType.STRING) {
                AccessPointSettingsController.logger.debug("{} - {} - {} - \"{}\"", parameterId,
                        deviceConfigurationParameter.getName(),
                        deviceConfigurationParameter.getDataType(),
                        device.getConfigurationParameter().get(parameterId));
            } else {
                AccessPointSettingsController.logger.debug("{} - {} - {} - {}", parameterId,
                        deviceConfigurationParameter.getName(),
                        deviceConfigurationParameter.getDataType(),
                        device.getConfigurationParameter().get(parameterId));
            }

            if (AccessPointSettingsController.PARAMETER_NAME_CRRFD_URL.equals(deviceConfigurationParameter.getName())) {
                parameterIdDirectUrl = parameterId;
            } else if (AccessPointSettingsController.PARAMETER_NAME_PRIMARY_ACCESS_POINT_ID
                    .equals(deviceConfigurationParameter.getName())) {
                parameterIdPrimaryAccessPointId = parameterId;
            } else if (AccessPointSettingsController.PARAMETER_NAME_CONNECTION_ENC_MODE
                    .equals(deviceConfigurationParameter.getName())) {
                parameterIdConnectionEncMode = parameterId;
            } else if (AccessPointSettingsController.PARAMETER_NAME_UPDATE_URL
                    .equals(deviceConfigurationParameter.getName())) {
                parameterIdFirmwareUpdateUrl = parameterId;
            }
        }

        // The encryption mode, crRFD URL and primary id parameters are required, while the update
        // URL is optional; a device lacking any required one gets code 12 and nothing is written.
        if (parameterIdConnectionEncMode != null && parameterIdDirectUrl != null && parameterIdPrimaryAccessPointId != null) {
            /* Store name and type */
            this.actionListener.setAccessPointName(id, name);
            // Name and type are stored through the listener before the device is changed, and they
            // are not rolled back if the write below fails.
            this.actionListener.setAccessPointType(id, type);

            Map<String, Object> newValues = new HashMap<>();

            // The primary id is written only when the listener reports the primary access point as
            // searchable; otherwise the parameter is set to an empty string.
            if (this.actionListener.isPrimaryAccessPointSearchable()) {
                newValues.put(parameterIdPrimaryAccessPointId, this.actionListener.getPrimaryAccessPointId());
            } else {
                newValues.put(parameterIdPrimaryAccessPointId, "");
            }

            AccessPointSettingsController.logger.debug("parameterIdPrimaryAccessPointId {} - set to {}", parameterIdPrimaryAccessPointId, newValues.get(parameterIdPrimaryAccessPointId));

            newValues.put(parameterIdDirectUrl, this.actionListener.getCrrfdUrl());

            AccessPointSettingsController.logger.debug("parameterIdDirectUrl {} - set to {}", parameterIdDirectUrl, newValues.get(parameterIdDirectUrl));

            // Encryption mode follows the local key: e.g. a validated 32-digit key gives 1, and an
            // unchecked box (empty key) gives 0.
            if (!localKey.isEmpty()) {
                newValues.put(parameterIdConnectionEncMode, 1);
            } else {
                newValues.put(parameterIdConnectionEncMode, 0);
            }

            AccessPointSettingsController.logger.debug("parameterIdConnectionEncMode {} - set to {}", parameterIdConnectionEncMode, newValues.get(parameterIdConnectionEncMode));

            // The update URL is written only if the device described that parameter; otherwise the
            // log line below prints null for both the id and the value.
            if (parameterIdFirmwareUpdateUrl != null) {
                newValues.put(parameterIdFirmwareUpdateUrl, this.actionListener.getFirmwareUpdateServerUrl());
            }

            AccessPointSettingsController.logger.debug("parameterIdFirmwareUpdateUrl {} - set to {}", parameterIdFirmwareUpdateUrl, newValues.get(parameterIdFirmwareUpdateUrl));

            /* Set router mode */
            this.actionListener.addAccessPointAsRouter(id, localKey, localKeyIsHex);

            // The listener registers the router before the parameters are written. If writing
            // fails, that registration is undone and code 13 is returned. On success a reboot is
            // started, its result is not checked, and the answer only reports that the assignment
            // is in progress.
            if (!this.lanDeviceUtils.setDeviceConfigurationParameter(device, newValues)) {
                actionListener.removeAccessPointAsRouter(id);

                return JsonResponseFactory.getInstance().getInvalidResponse("13",
                        "AccessPointAssignmentConfigurationParameterCouldNotBeSaved").toJson();
            } else {
                /* Reboot device */
                lanDeviceUtils.startReboot(device);
            }

            return JsonResponseFactory.getInstance().getValidResponse("AccessPointAssignmentInProgress").toJson();
        } else {
            return JsonResponseFactory.getInstance().getInvalidResponse("12",
                "AccessPointAssignmentConfigurationParameterNotSupported").toJson();
        }
    }

    /**
     * Polled by the client after assignAccessPoint. An acknowledged router gives the finished
     * answer. Otherwise the listener's error code, if any, is returned as the message with code 1,
     * and without one the answer is code 2, not finished yet.
     */
    public String isAssignmentDone(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();

        if (id.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("0",
                "AccessPointAssignmentFailedIdMissing").toJson();
        }

        if (this.actionListener.isAccessPointAsRouterAcknowledged(id)) {
            return JsonResponseFactory.getInstance().getValidResponse("AccessPointAssignmentFinished").toJson();
        } else {
            String errorCode = this.actionListener.getAccessPointAsRouterErrorCode(id);

            if (errorCode != null) {
                return JsonResponseFactory.getInstance().getInvalidResponse("1",
                    errorCode).toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("2",
                    "AccessPointAssignmentNotFinished").toJson();
            }
        }
    }

    /**
     * With forceChecked true, the passphrase checks and all device contact are skipped, and the
     * access point is only removed from the listener. Otherwise the device is found and unlocked
     * as in assignAccessPoint, then factory reset, and each failure returns its own code before
     * the listener is touched.
     */
    public String deleteAccessPoint(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();
        String passphrase = parameter.get("passphrase").toString();
        // Only the text "true" in any case enables forced deletion, via Boolean.valueOf.
        Boolean forceChecked = Boolean.valueOf(parameter.get("forceChecked").toString());

        if (id.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("0",
                "AccessPointDeletionFailedIdMissing").toJson();
        }

        // Example: forceChecked false with an empty passphrase gives code 3, while forceChecked
        // true with an empty passphrase continues.
        if (!forceChecked && passphrase.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("3",
                    "AccessPointDeletionFailedPassphraseMissing").toJson();
        }

        if (!forceChecked && Pattern.compile(AccessPointSettingsController.INVALID_PASSPHRASE).matcher(passphrase).find()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("4",
                    "AccessPointDeletionFailedPassphraseInvalidFormat").toJson();
        }

        if (!forceChecked) {
            UdpDevice device = this.deviceCache.get(id);

            if (device == null) {
                device = getSingleDevice(id);
            }

            if (device == null) {
                return JsonResponseFactory.getInstance().getInvalidResponse("7",
                        "AccessPointDeletionFailedNotKnown").toJson();
            }

            if (passphrase.toUpperCase().matches(AccessPointSettingsController.HEX_KEY_REGEX)) {
                device.setAesKey(ByteArrayUtils.getBytesFromHexString(passphrase));
            } else {
                device.setAesKey(passphrase);
            }

            if (!this.lanDeviceUtils.getIPConfiguration(device)) {
                return JsonResponseFactory.getInstance().getInvalidResponse("8",
                    "AccessPointDeletionFailedPassphraseCouldNotChecked").toJson();
            }

            if (!this.lanDeviceUtils.setIPConfiguration(device, device.getIpConfiguration())) {
                return JsonResponseFactory.getInstance().getInvalidResponse("9",
                    "AccessPointDeletionFailedPassphraseInvalidValue").toJson();
            }

            // The factory reset is the last device step; the listener removal below runs only
            // after it reports success or when deletion is forced.
            if (!this.lanDeviceUtils.startFactoryReset(device)) {
                return JsonResponseFactory.getInstance().getInvalidResponse("10",
                    "AccessPointDeletionFailedFactoryReset").toJson();
            }
        }

        // Reached on both paths, so a forced deletion still removes the access point from the
        // listener even if the device cannot be reached.
        this.actionListener.removeAccessPointAsRouter(id);

        return JsonResponseFactory.getInstance().getValidResponse("AccessPointDeletionInProgress").toJson();
    }

    /**
     * Polled after deleteAccessPoint. It checks the deletion acknowledgement, but reads the error
     * code through the same router error getter that isAssignmentDone uses, so codes 1 and 2 mean
     * the same as there.
     */
    public String isDeletionDone(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();

        if (id.isEmpty()) {
            return JsonResponseFactory.getInstance().getInvalidResponse("0",
                "AccessPointDeletionFailedIdMissing").toJson();
        }

        if (this.actionListener.isAccessPointDeletionAcknowledged(id)) {
            return JsonResponseFactory.getInstance().getValidResponse("AccessPointDeletionFinished").toJson();
        } else {
            String errorCode = this.actionListener.getAccessPointAsRouterErrorCode(id);

            if (errorCode != null) {
                return JsonResponseFactory.getInstance().getInvalidResponse("1",
                    errorCode).toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("2",
                    "AccessPointDeletionNotFinished").toJson();
            }
        }
    }

    /**
     * Builds the edit dialog for a known access point and starts a background search. For HAP or
     * DRAP types, when an update server URL is set, it also asks that server for the latest
     * versions. The dialog always receives updateAvailable, updateChecked, availableVersion and
     * availableVersionCoprocessor, whichever branch runs.
     */
    public String showEditAccessPointDialog(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();
        String type = parameter.get("type").toString();
        HashMap<String, Object> dataMap = new HashMap<>();
        HttpAccessPoint accessPoint = this.actionListener.getKnownAccessPoints().get(id);

        clearAndSearchAccessPoints();

        dataMap.put("accessPoint", accessPoint);

        // The type from the request is compared without the vendor prefix, so "hmip-hap" or
        // "HmIPW-DRAP" qualify, but "eQ3-HMIP-HAP" does not.
        boolean isLanAccessPoint = (type.equalsIgnoreCase(ACCESS_POINT_TYPE_DRAP)
                || type.equalsIgnoreCase(ACCESS_POINT_TYPE_HAP));

        if (!this.actionListener.getFirmwareUpdateServerUrl().isEmpty() && isLanAccessPoint) {
            try {
                // The server URL is prefixed directly, so any path separator must already end it;
                // only the id is URL-encoded, and the type is inserted as is.
                String url = this.actionListener.getFirmwareUpdateServerUrl() + "checkversion?sgtin=" + URLEncoder.encode(id, "UTF-8") + "&device_type=" + type;
                URL versionCheckUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) versionCheckUrl.openConnection();
                int responseCode = con.getResponseCode();
                // These placeholders stay in the dialog when the server answers with a status
                // other than 200 or omits a line, while updateChecked is still set to true.
                String applicationVersion = "${notAvailable}";
                String coprocessorVersion = "${notAvailable}";

                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            // Each response line has the form key=value, and the value is
                            // everything after the first "=", e.g. "application=2.8.4" gives
                            // "2.8.4".
                            if (inputLine.startsWith("coprocessor=")) {
                                coprocessorVersion = inputLine.substring(inputLine.indexOf("=") + 1);
                            } else if (inputLine.startsWith("application=")) {
                                applicationVersion = inputLine.substring(inputLine.indexOf("=") + 1);
                            }

                        }
                    }

                    // An update is flagged when either version differs from the device's,
                    // including when a line was missing and the placeholder stays, since it will
                    // not equal a real version.
                    dataMap.put("updateAvailable", !applicationVersion.equals(accessPoint.getVersion())
                            || !coprocessorVersion.equals(accessPoint.getVersionCoprocessor()));
                } else {
                    con.disconnect();
                    dataMap.put("updateAvailable", false);
                }

                dataMap.put("availableVersion", applicationVersion);
                dataMap.put("availableVersionCoprocessor", coprocessorVersion);
                dataMap.put("updateChecked", true);
            }
            catch (Exception e) {
                // Any failure, such as a bad URL, a refused connection or an IO error, falls back
                // to the same values as when no check is made.
                logger.error("Could retrive firmware information", e);
                dataMap.put("updateAvailable", false);
                dataMap.put("updateChecked", false);
                dataMap.put("availableVersion", "");
                dataMap.put("availableVersionCoprocessor", "");
            }
        }
        else {
            dataMap.put("updateAvailable", false);
            dataMap.put("updateChecked", false);
            dataMap.put("availableVersion", "");
            dataMap.put("availableVersionCoprocessor", "");
        }

        EditAccessPointSettingsDialog accessPointDialog = new EditAccessPointSettingsDialog();

        return accessPointDialog.toHTML(dataMap);
    }

    /**
     * Stores the new name through the listener and asks it to request the known access points
     * again, so later list pages can show the change. An invalid session gets the HTML session
     * page rather than a JSON error.
     */
    public String setAccessPointName(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();
        String name = parameter.get("name").toString();

        this.actionListener.setAccessPointName(id, name);

        this.actionListener.requestKnownAccessPoint();

        return JsonResponseFactory.getInstance().getValidResponse("SetAccessPointNameSuccess").toJson();
    }

    /**
     * Only hands the id to the listener; the answer reports that the update was initiated, not
     * that it succeeded, and an invalid session again gets the HTML page.
     */
    public String startAccessPointUpdate(String sid, String bodyParams) {
        if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        Map<String, Object> parameter = gson.fromJson(bodyParams, Map.class);
        String id = parameter.get("id").toString();

        this.actionListener.startAccessPointUpdate(id);

        return JsonResponseFactory.getInstance().getValidResponse("AccessPointUpdateInitiated").toJson();
    }
}
