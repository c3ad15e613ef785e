/*
 * Registers the HTTP routes of the HmIP access point settings pages on a Vert.x router that this
 * class uses but does not declare. Each route path is the shared base path plus an action suffix.
 * Each path is bound to a RouteHandler built with the vertx instance, the event bus ID of
 * HmIPGatewayManagementRequestWorker, an operation constant from that worker and a boolean flag.
 * All registration happens inside the constructor, so the routes are in place as soon as the
 * matcher exists.
 */
package de.eq3.ccu.server.ip.internal;

import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.server.internal.RouteHandler;

import io.vertx.core.Vertx;

/**
 * Route matcher defining the routes for the HmIP access point settings pages.
 *
 */
public class HmIPServerRouteMatcher extends HMServerRouteMatcher {
	
	/**
	 * The trailing slash lets every suffix join directly, so the add path becomes
	 * "/pages/jpages/hmip/AccessPointSettings/showAdd". The show path below reuses this base
	 * unchanged, trailing slash included.
	 */
	public static final String JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH = "/pages/jpages/hmip/AccessPointSettings/";
	
	// Access points
    public static final String JPAGES_ACCESS_POINT_SETTINGS_SHOW_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH;
    /**
     * Every constant from here on is the base path plus one fixed suffix, so changing the base
     * path moves all routes together.
     */
    public static final String JPAGES_ACCESS_POINT_SETTINGS_ADD_START_SEARCH_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "startSearchAddable";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_ADD_SHOW_LIST_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "showAddableList";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_ADD_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "showAdd";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_ASSIGN_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "assignAccessPoint";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_IS_ASSIGNMENT_DONE_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "isAssignmentDone";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_EDIT_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "showEdit";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_SET_NAME_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "setAccessPointName";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_START_UPDATE_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "startAccessPointUpdate";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_DELETE_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "showDelete";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_DO_DELETE_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "deleteAccessPoint";
    public static final String JPAGES_ACCESS_POINT_SETTINGS_IS_DELETION_DONE_PATH =
            JPAGES_ACCESS_POINT_SETTINGS_BASE_PATH
                    + "isDeletionDone";
    
    /**
     * Constructor.
     * 
     * @param vertx The vertx instance
     */
    public HmIPServerRouteMatcher(Vertx vertx) {
        // Java runs the superclass constructor first, so the inherited router and vertx fields
        // used in the registration method are set up by then.
        super(vertx);
        
        // Runs as the last step of construction, so subclasses or callers need no separate
        // initialisation call before the routes work.
        initHmIPGatewayManagementCalls();
    }
    
    /**
     * Binds each path constant to a new RouteHandler instance. The show route, registered first,
     * is the only one that passes false as the last constructor argument.
     */
    private void initHmIPGatewayManagementCalls() {

        // Access points
        router.route(JPAGES_ACCESS_POINT_SETTINGS_SHOW_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_SHOW, false));
        // This route and each one after it pass true as the final argument, unlike the show route
        // above.
        router.route(JPAGES_ACCESS_POINT_SETTINGS_ADD_START_SEARCH_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_ADD_START_SEARCH,
                        true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_ADD_SHOW_LIST_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_ADD_SHOW_LIST,
                        true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_ADD_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_ADD, true));
        // Assigning an access point and asking whether the assignment is done are separate paths.
        // They map to SETTINGS_ASSIGN and SETTINGS_IS_ASSIGNMENT_DONE respectively.
        router.route(JPAGES_ACCESS_POINT_SETTINGS_ASSIGN_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_ASSIGN, true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_IS_ASSIGNMENT_DONE_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_IS_ASSIGNMENT_DONE,
                        true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_EDIT_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_EDIT, true));
        // "showDelete" maps to SETTINGS_DELETE, while the next route, "deleteAccessPoint", maps to
        // SETTINGS_DO_DELETE. Keep the two paired this way when renaming either constant.
        router.route(JPAGES_ACCESS_POINT_SETTINGS_DELETE_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_DELETE, true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_DO_DELETE_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_DO_DELETE, true));
        // The deletion status route mirrors the assignment status route: its own path and its own
        // worker constant.
        router.route(JPAGES_ACCESS_POINT_SETTINGS_IS_DELETION_DONE_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_IS_DELETION_DONE,
                        true));
        // The set-name and start-update constants are declared before the delete constants but
        // registered last. Each path is distinct, and both routes are bound with the same flag as
        // the other non-show routes.
        router.route(JPAGES_ACCESS_POINT_SETTINGS_SET_NAME_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_SET_NAME, true));
        router.route(JPAGES_ACCESS_POINT_SETTINGS_START_UPDATE_PATH).handler(
                new RouteHandler(vertx,
                        HmIPGatewayManagementRequestWorker.EVENT_BUS_ID,
                        HmIPGatewayManagementRequestWorker.SETTINGS_START_UPDATE, true));
    }
}
