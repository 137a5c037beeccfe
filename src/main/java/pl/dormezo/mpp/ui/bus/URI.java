/*
 * Defines the navigation paths as string constants, each built by joining a parent path and a
 * segment with URI_SEPARATOR, so nested paths follow their parent's value.
 */
package pl.dormezo.mpp.ui.bus;

public class URI {

    public static final String URI_SEPARATOR = "/";

    /**
     * The root is the separator itself, so HOME + "tags" gives "/tags" with no doubled slash.
     */
    public static final String HOME = URI_SEPARATOR;

    public static final String TAGS = HOME + "tags";
    /**
     * Built from TAGS, giving "/tags/tag_details"; changing TAGS moves this path as well.
     */
    public static final String TAG_DETAILS = TAGS + URI_SEPARATOR + "tag_details";

    public static final String FUNCTIONS = HOME + "functions";
    public static final String FUNCTION = FUNCTIONS + URI_SEPARATOR + "function";
    public static final String PARAMETERS = HOME + "parameters";
    public static final String PARAMETER = PARAMETERS + URI_SEPARATOR + "parameter";
    public static final String CONTEXT = HOME + "context";

    public static final String USERS = HOME + "users";
    public static final String CONFIG_PARAMS = HOME + "configParams";
    public static final String ROLES = HOME + "roles";
    public static final String RIGHTS = HOME + "rights";
    public static final String SESSIONS = HOME + "sessions";
    /**
     * Detail paths hang under their list path, for example "/users/userDetails" and
     * "/roles/roleDetails".
     */
    public static final String USER_DETAILS = USERS + URI_SEPARATOR + "userDetails";
    public static final String ROLE_DETAILS = ROLES + URI_SEPARATOR + "roleDetails";
    public static final String RIGHT_DETAILS = RIGHTS + URI_SEPARATOR + "rightDetails";
    public static final String SIMULATION = HOME + "simulation";
    public static final String TEST_DESIGNER = HOME + "testDesigner";
    public static final String TEST_RUNNER = HOME + "testRunner";

    public static final String SESSION_DETAILS = SESSIONS + URI_SEPARATOR + "sessionDetails";

    public static final String LIFE_SIMULATION = HOME + "lifeSimulation";

    public static final String PROFILES = HOME + "profiles";
    public static final String PROFILE_DETAILS = PROFILES + URI_SEPARATOR + "profileDetails";
    public static final String PROFILE_EDIT = PROFILES + URI_SEPARATOR + "profileEdit";

    public static final String REGION_LIST = HOME + "regions";
    public static final String REGION_DETAILS = REGION_LIST + URI_SEPARATOR + "regionDetail";
    /**
     * Sits at the top level as "/regionMyView", not under REGION_LIST, and REGION_SCHEDULE does
     * the same.
     */
    public static final String REGION_MY_VIEW = HOME + "regionMyView";
    public static final String REGION_SCHEDULE = HOME + "regionSchedule";
    public static final String INSPECTION = HOME + "inspection";
    public static final String SUPER_PACK = HOME + "superpack";
    /**
     * Gives "/superpackExp", a sibling of SUPER_PACK rather than a child path.
     */
    public static final String SUPER_PACK_EXP = HOME + "superpackExp";

    public static final String DOMAIN_DEFINITION = HOME + "domainDefinition";
    public static final String DOMAIN_PRESENTATION = HOME + "domainPresentation";
    /**
     * Nested two levels deep: "/domainPresentation/domainElement".
     */
    public static final String DOMAIN_ELEMENT = DOMAIN_PRESENTATION + URI_SEPARATOR + "domainElement";
    public static final String DOMAIN_COLLECTION = DOMAIN_PRESENTATION + URI_SEPARATOR + "domainCollection";

    public static final String ORGANIZER = HOME + "organizer";

    public static final String LICENSES = HOME + "licenses";
    public static final String LICENSE = LICENSES + URI_SEPARATOR + "license";
    /**
     * Gives "/licenses/add".
     */
    public static final String LICENSE_ADD = LICENSES + URI_SEPARATOR + "add";

    public static final String GLOBAL_SEARCH = HOME + "globalSearch";

    public static final String SNAPSHOT = HOME + "snapshot";
    public static final String SNAPSHOT_IMP = HOME + "snapshotImp";

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private URI() {
    }

}
