/*
 * Resolves which parameter or function a user sees in their current perspective. Resolution starts
 * from the group's head in the parameter or function cache for a chosen region, active version and
 * profile. It can apply the user's work-session changes on top, then keeps the result only if the
 * tag access service grants the right. Single lookups pick a region (an element pending update in
 * the session wins over the group's head region), ask the version cache for that region's active
 * version, take the matching head and apply the session's update or delete marks. View methods
 * repeat this for every cached code and collect the non-null results, while the "current version"
 * methods work from a numeric session id and fall back to the highest-numbered head.
 */
package pl.dormezo.mpp.mp.service.perspective;

import io.oblevik.runtime.engine.util.Printer;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.BoundSession;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionProvider;

/**
 * Spring service with constructor injection. Overloads that take no user or profile read them from
 * LoginHelper, so they act for whoever LoginHelper reports as logged in.
 */
@Service
public class PerspectiveProvider {

    private static final Logger log = LoggerFactory.getLogger(PerspectiveProvider.class);
    /**
     * The two element caches supply code groups with their heads and per-session pending changes.
     * The version cache supplies active versions, the tag service decides rights, and the session
     * provider finds a user's work session when none is bound.
     */
    private final VersionCacheManager versionCacheManager;
    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final TagAccessService tagAccessService;
    private final WorkSessionProvider sessionProvider;

    /**
     * Used by overloads without a user argument, and by the right checks in the sid-based lookups,
     * which ignore any user passed elsewhere.
     */
    private static String currentUser() {
        return LoginHelper.getCurrentUserName();
    }

    /**
     * Delegation chain: no profile, then the current user, then that user's session, then a
     * session-aware lookup with a read-right check. A null profile is later replaced by the
     * resolved region's profile.
     */
    public ParameterDto getParameter(String code) {
        return getParameter(code, null);
    }

    public ParameterDto getParameter(String code, String profileCode) {
        return getParameter(code, currentUser(), profileCode);
    }

    public ParameterDto getParameter(String code, String user, String profile) {
        return getParameter(code, user, profile, getSession(user));
    }

    /**
     * considerSession is true here, so pending session updates or deletes override the head, and
     * the session may also choose the region.
     */
    public ParameterDto getParameter(String code, String user, String profile, WorkSession session) {
        return getParameterWithRightCheck(code, true, user, profile, session);
    }

    /**
     * Head variants pass considerSession as false: the region comes only from the group head and
     * no session marks are applied.
     */
    public ParameterDto getHeadParameter(String code) {
        return getHeadParameter(code, null);
    }

    public ParameterDto getHeadParameter(String code, String profile) {
        return getHeadParameter(code, currentUser(), profile);
    }

    public ParameterDto getHeadParameter(String code, String user, String profile) {
        // The session is still looked up and passed on, but it has no effect because
        // considerSession is false.
        return getParameterWithRightCheck(code, false, user, profile, getSession(user));
    }

    /**
     * A session bound by SessionManager is reused only when it belongs to the requested user. For
     * example, if the bound session is owned by u1, a call for u1 returns it, while a call for u2
     * goes to the provider. A bound wrapper holding no session yields null at once, without asking
     * the provider.
     */
    private WorkSession getSession(String user) {
        BoundSession wrapper = SessionManager.getBoundSession();
        if (wrapper != null) {
            WorkSession session = wrapper.session();
            if (session == null) {
                return null;
            }
            if (Objects.equals(session.getUserName(), user)) {
                return session;
            }
        }
        // get is called with false as its first argument, and an empty Optional is turned into
        // null.
        return sessionProvider.get(false, user).orElse(null);
    }

    /**
     * Returns null both when nothing resolves and when the user lacks the read right, so callers
     * cannot tell the two cases apart.
     */
    private ParameterDto getParameterWithRightCheck(String code, boolean considerSession, String username, String profile, WorkSession session) {
        ParameterDto param = getParameter(code, considerSession, username, profile, session);
        return param != null && tagAccessService.checkParRight(username, param)
                ? param
                : null;
    }

    /**
     * Public and without any right check. The profile argument is overwritten by the resolved one:
     * it is kept if given, otherwise the region's profile is used. When no region is found, the
     * version stays null and the profile stays as passed, so the head is looked up with a null
     * region and version.
     */
    public ParameterDto getParameter(String code, boolean considerSession, String username, String profile, WorkSession session) {
        log.trace("getting parameter for current perspective: {}", code);
        ParameterGroup group = paramCacheManager.getGroup(code);
        log.trace("found group: {}", group);
        Triple<String, RegionDto, String> versionDetails =
                getVersionDetails(
                        profile,
                        username,
                        group,
                        considerSession,
                        sid -> paramCacheManager.getSession(sid).getParamsToUpdate()
                );
        RegionDto region = versionDetails.getMiddle();
        String version = versionDetails.getRight();
        profile = versionDetails.getLeft();
        // Uses the resolved region, version and profile, not the caller's raw arguments.
        ParameterDto head = group.getHead(region, version, profile).orElse(null);
        if (head == null) {
            log.trace("no head found in current perspective: {}", code);
        }
        ParameterDto param = head;
        // Only here can a session-pending copy replace the head, or a delete mark turn it into
        // null; with considerSession false the head is returned as is.
        if (considerSession) {
            param = checkSession(head, code, version, session, profile);
            log.trace("{} :: after checking session: {}", code, param);
        }
        return param;
    }

    /**
     * Follows the same delegation chain as getParameter, ending in the session-aware lookup with a
     * function read-right check.
     */
    public FunctionDto getFunction(String code) {
        return getFunction(code, null);
    }

    public FunctionDto getFunction(String code, String profileCode) {
        return getFunction(code, currentUser(), profileCode);
    }

    public FunctionDto getFunction(String code, String user, String profile) {
        return getFunction(code, user, profile, getSession(user));
    }

    public FunctionDto getFunction(String code, String user, String profile, WorkSession session) {
        return getFunctionWithRightCheck(code, true, user, profile, session);
    }

    public FunctionDto getHeadFunction(String code) {
        return getHeadFunction(code, null);
    }

    public FunctionDto getHeadFunction(String code, String profileCode) {
        return getHeadFunction(code, currentUser(), profileCode);
    }

    /**
     * Private, so reachable only through the overload that takes a profile code and uses the
     * current user.
     */
    private FunctionDto getHeadFunction(String code, String user, String profile) {
        return getFunctionWithRightCheck(code, false, user, profile, getSession(user));
    }

    /**
     * Flow lookups use the same function cache, resolution and right check as getFunction, so a
     * flow code resolves exactly like a function code.
     */
    public FunctionDto getFlow(String code) {
        return getFlow(code, null);
    }

    public FunctionDto getFlow(String code, String profileCode) {
        return getFlow(code, currentUser(), profileCode);
    }

    public FunctionDto getFlow(String code, String user, String profile) {
        return getFlow(code, user, profile, getSession(user));
    }

    public FunctionDto getFlow(String code, String user, String profile, WorkSession session) {
        return getFunctionWithRightCheck(code, true, user, profile, session);
    }

    /**
     * No session overlay and no right check. It returns the group head for the given region code,
     * version and profile, or null.
     */
    public FunctionDto getHeadFunctionForVersion(String code, String regionCode, String version, String currentProfileCode) {
        log.trace("getting head function for version (no session): {} - version {}/{}", code, regionCode, version);
        FunctionGroup group = functionCacheManager.getGroup(code);
        FunctionDto head = group.getHead(regionCode, version, currentProfileCode).orElse(null);
        if (head == null) {
            log.trace("no head found in current perspective: {}", code);
        }
        return head;
    }

    /**
     * Performs the same lookup as getHeadFunctionForVersion; only the trace message differs.
     */
    public FunctionDto getHeadFlowForVersion(String code, String regionCode, String version, String currentProfileCode) {
        log.trace("getting head flow for version (no session): {} - version {}/{}", code, regionCode, version);
        FunctionGroup group = functionCacheManager.getGroup(code);
        FunctionDto head = group.getHead(regionCode, version, currentProfileCode).orElse(null);
        if (head == null) {
            log.trace("no head found in current perspective: {}", code);
        }
        return head;
    }

    /**
     * Nulls sort first, so when used with max any element with a region version number beats one
     * without.
     */
    private Comparator<FunctionDto> getFunctionComparatorByVersion() {
        return Comparator.comparing(FunctionDto::getRegionVersionNumber, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    /**
     * The region comes from the session's pending functions if sid is positive, otherwise from the
     * group head. With no region, both profile and version are dropped to null, so the lookup
     * falls back to the global head. Then the session overlay and the current user's read right
     * are applied.
     */
    public Optional<FunctionDto> getFunctionForVersionOrElseGlobal(String code, String version, int sid) {
        FunctionGroup group = functionCacheManager.getGroup(code);
        RegionDto region = getRegion(group, sid);
        String profile = region == null
                ? null
                : region.getProfileCode();
        String targetVersion = region == null
                ? null
                : version;
        return Optional.ofNullable(getFunction(group, sid, region, targetVersion, profile));
    }

    /**
     * With a version, it resolves that version. Without one, it takes the highest-numbered
     * function pending in the session, and only if there is none, the highest-numbered head not
     * marked for deletion.
     */
    public FunctionDto findFunctionByCurrentVersion(String code, String version, int sid) {
        if (version != null)
            return getFunctionForVersionOrElseGlobal(code, version, sid).orElse(null);
        return Optional.ofNullable(getMaxVersionOrElseGlobalSessionFunction(code, sid))
                .orElseGet(() -> getMaxVersionOrElseGlobalHeadFunction(code, sid));
    }

    /**
     * Passing sid 0 disables every session step, so only heads are considered.
     */
    public FunctionDto findFunctionByCurrentVersion(String code, String version) {
        return findFunctionByCurrentVersion(code, version, 0);
    }

    /**
     * The right check uses the current user from LoginHelper, since the sid-based callers carry no
     * user name.
     */
    private FunctionDto getFunction(@NotNull FunctionGroup group, int sid, RegionDto region, String version, String profile) {
        FunctionDto head = group.getHead(region, version, profile).orElse(null);
        String code = group.getCode();
        FunctionDto functionDto = checkSessionIfNeeded(head, code, version, sid, profile);
        return functionDto != null && tagAccessService.checkFunRight(currentUser(), functionDto)
                ? functionDto
                : null;
    }

    /**
     * Without a session (sid of zero or less) every head is a candidate. With one, heads whose
     * version the session marked for deletion are skipped. An empty group yields null.
     */
    private FunctionDto getMaxVersionOrElseGlobalHeadFunction(@NotNull String code, int sid) {
        Session session = sid > 0 ? functionCacheManager.getSession(sid) : null;
        return functionCacheManager.getGroup(code)
                .getHeads()
                .stream()
                .filter(f -> session == null || !session.isFunctionMarkedToDelete(code, f.getRegionVersionNumber()))
                .max(getFunctionComparatorByVersion())
                .orElse(null);
    }

    /**
     * Only functions pending update in the session are searched. A non-positive sid returns null,
     * so findFunctionByCurrentVersion moves on to heads.
     */
    private FunctionDto getMaxVersionOrElseGlobalSessionFunction(@NotNull String code, int sid) {
        if (sid > 0) {
            Session session = functionCacheManager.getSession(sid);
            return session.getFunctionsToUpdate()
                    .stream()
                    .filter(functionDto -> code.equals(functionDto.getCode()))
                    .max(getFunctionComparatorByVersion())
                    .orElse(null);
        }
        return null;
    }

    /**
     * Session-aware resolution of region, version and profile for the given user, followed by a
     * function read-right check for that same user.
     */
    private FunctionDto getFunctionWithRightCheck(String code, boolean considerSession, String username, String profile, WorkSession session) {
        log.trace("getting function for current perspective: {}", code);
        FunctionGroup group = functionCacheManager.getGroup(code);
        Triple<String, RegionDto, String> versionDetails =
                getVersionDetails(
                        profile,
                        username,
                        group,
                        considerSession,
                        sid -> functionCacheManager.getSession(sid).getFunctionsToUpdate()
                );
        // Triple order is left profile, middle region, right version, as built in
        // getVersionDetails.
        return getFunctionWithRightCheck(group, considerSession, versionDetails.getMiddle(), versionDetails.getRight(), versionDetails.getLeft(), username, session);
    }

    /**
     * Same resolution as the private getFunctionWithRightCheck, but public and without the right
     * check.
     */
    public FunctionDto getFunction(String code, boolean considerSession, String username, String profile, WorkSession session) {
        log.trace("getting function for current perspective: {}", code);
        FunctionGroup group = functionCacheManager.getGroup(code);
        Triple<String, RegionDto, String> versionDetails =
                getVersionDetails(
                        profile,
                        username,
                        group,
                        considerSession,
                        sid -> functionCacheManager.getSession(sid).getFunctionsToUpdate()
                );
        return getFunction(group, considerSession, versionDetails.getMiddle(), versionDetails.getRight(), versionDetails.getLeft(), session);
    }

    private FunctionDto getFunctionWithRightCheck(@NotNull FunctionGroup group,
                                                  boolean considerSession,
                                                  RegionDto region,
                                                  String version,
                                                  String profile,
                                                  String username,
                                                  WorkSession session) {
        FunctionDto f = getFunction(group, considerSession, region, version, profile, session);
        return f != null && tagAccessService.checkFunRight(username, f)
                ? f
                : null;
    }

    /**
     * A null head is not final: with considerSession true, a session update for this code and
     * version can still supply the function.
     */
    private FunctionDto getFunction(@NotNull FunctionGroup group, boolean considerSession, RegionDto region, String version, String profile, WorkSession session) {
        FunctionDto head = group.getHead(region, version, profile).orElse(null);
        String code = group.getCode();
        if (head == null) {
            log.trace("no head found in current perspective: {}", code);
        }
        FunctionDto f = checkSessionIfNeeded(head, considerSession, code, version, session, profile);
        log.trace("using function: {}", f);
        return f;
    }

    /**
     * Applies the current user's session overlay in the current profile.
     */
    public ParameterDto checkSession(ParameterDto head, String code, String ver) {
        // The session is resolved for the current user, so a bound session owned by someone else
        // is bypassed in favour of the provider lookup.
        return checkSession(head, code, ver, getSession(currentUser()), LoginHelper.getCurrentProfileCode());
    }

    public FunctionDto checkSession(FunctionDto head, String code, String ver) {
        return checkSession(head, code, ver, getSession(currentUser()), LoginHelper.getCurrentProfileCode());
    }

    /**
     * A null work session maps to sid 0, which makes the overlay return the head unchanged.
     */
    public ParameterDto checkSession(ParameterDto head, String code, String ver, WorkSession workSession, String profileCode) {
        int sid = workSession != null
                ? workSession.getId()
                : 0;
        return checkSession(head, code, ver, sid, profileCode);
    }

    /**
     * Overlay rules for sid > 0. If the code and version are marked to update, the session's copy
     * is returned, filtered by profile through getOrNull, or null if the copy is missing. If they
     * are marked to delete, the result is null. Otherwise the head passes through, which may
     * itself be null.
     */
    public ParameterDto checkSession(ParameterDto head, String code, String ver, int sid, String profileCode) {
        if (sid <= 0) {
            return head;
        }
        Session session = paramCacheManager.getSession(sid);
        // The update mark is checked before the delete mark, so an element marked both ways is
        // treated as updated.
        if (session.isParamMarkedToUpdate(code, ver)) {
            ParameterDto parameterDto = session.getParams().getToUpdate(code, ver);
            if (parameterDto == null) {
                return null;
            }
            return getOrNull(parameterDto, profileCode);
        } else if (session.isParamMarkedToDelete(code, ver)) {
            return null;
        } else {
            return head;
        }
    }

    /**
     * Elements without a region are returned regardless of profile. Otherwise the region's profile
     * code must equal profileCode. For example, a session copy in a region of profile P is dropped
     * when the caller's profile is Q.
     */
    private <T extends GroupElement> T getOrNull(T element, String profileCode) {
        RegionDto region = element.getRegion();
        if (region == null) {
            return element;
        }
        boolean profileMatches = profileCode.equals(region.getProfileCode());
        return profileMatches
                ? element
                : null;
    }

    /**
     * Flows use the function session overlay; no separate flow marks are consulted.
     */
    public FunctionDto checkFlowInSession(FunctionDto head, String code, String ver, WorkSession workSession, String profileCode) {
        return checkSession(head, code, ver, workSession, profileCode);
    }

    public FunctionDto checkSession(FunctionDto head, String code, String ver, WorkSession workSession, String profileCode) {
        int sid = workSession != null
                ? workSession.getId()
                : 0;
        return checkSession(head, code, ver, sid, profileCode);
    }

    /**
     * Same rules as the parameter overlay, applied to the function session's update and delete
     * marks.
     */
    public FunctionDto checkSession(FunctionDto head, String code, String ver, int sid, String profileCode) {
        if (sid <= 0) {
            return head;
        }
        Session session = functionCacheManager.getSession(sid);
        if (session.isFunctionMarkedToUpdate(code, ver)) {
            FunctionDto functionDto = session.getFunctions().getToUpdate(code, ver);
            if (functionDto == null) {
                return null;
            }
            return getOrNull(functionDto, profileCode);
        } else if (session.isFunctionMarkedToDelete(code, ver)) {
            return null;
        } else {
            return head;
        }
    }

    /**
     * Gates the overlay on a flag and passes the work session through, which the overlay turns
     * into a sid.
     */
    private FunctionDto checkSessionIfNeeded(FunctionDto head,
                                             boolean considerSession,
                                             String functionCode,
                                             String version,
                                             WorkSession session,
                                             String profileCode) {
        if (considerSession) {
            return checkSession(head, functionCode, version, session, profileCode);
        } else {
            return head;
        }
    }

    private ParameterDto checkSessionIfNeeded(ParameterDto head, boolean considerSession, String parameterCode, String version, WorkSession session, String profileCode) {
        if (considerSession) {
            return checkSession(head, parameterCode, version, session, profileCode);
        } else {
            return head;
        }
    }

    /**
     * Gates on sid instead. checkSession would also return the head for sid <= 0; the guard only
     * skips the call.
     */
    private ParameterDto checkSessionIfNeeded(ParameterDto head, String parameterCode, String version, int sid, String profileCode) {
        return sid > 0
                ? checkSession(head, parameterCode, version, sid, profileCode)
                : head;
    }

    private FunctionDto checkSessionIfNeeded(FunctionDto head, String functionCode, String version, int sid, String profileCode) {
        return sid > 0
                ? checkSession(head, functionCode, version, sid, profileCode)
                : head;
    }

    /**
     * Produces profile, region and version in one pass. For example, with no profile given and a
     * region whose profile is P, the profile becomes P and the version is the active one for that
     * region code, user and P. With no region, the version stays null and the profile is returned
     * as passed.
     */
    private <T extends GroupElement> Triple<String, RegionDto, String> getVersionDetails(String profileCode,
                                                                                         String userName,
                                                                                         CodeGroup<T> group,
                                                                                         boolean considerSession,
                                                                                         IntFunction<List<T>> elementsProvider) {
        RegionDto region = getRegion(group, considerSession, elementsProvider, userName);
        log.trace("found region: {}", region);
        String version = null;
        if (region != null) {
            // A profile passed by the caller always wins over the region's own profile.
            if (profileCode == null) {
                profileCode = region.getProfileCode();
            }
            // An empty Optional from the version cache leaves the version null.
            version = versionCacheManager
                    .getActiveVersion(region.getCode(), userName, profileCode)
                    .orElse(null);
            log.trace("found active version: {}", version);
        }
        return Triple.of(profileCode, region, version);
    }

    /**
     * Resolves regions for the current user; the view and any-region methods use this, whatever
     * user their caller had in mind.
     */
    private <T extends GroupElement> RegionDto getRegion(CodeGroup<T> group, boolean considerSession, IntFunction<List<T>> elementsProvider) {
        return getRegion(group, considerSession, elementsProvider, currentUser());
    }

    /**
     * Starts with the group's head region. When the session is considered and the user has one,
     * the first element pending update whose element code matches takes over the region. That can
     * set the region to null if that element has none. A null user falls back to the current user.
     */
    private <T extends GroupElement> RegionDto getRegion(CodeGroup<T> group, boolean considerSession, IntFunction<List<T>> elementsProvider, String user) {
        String code = group.getCode();
        RegionDto region = group.getHeadRegion().orElse(null);
        if (considerSession) {
            String userName = user != null
                    ? user
                    : currentUser();
            WorkSession session = getSession(userName);
            if (session != null) {
                int sid = session.getId();
                for (T f : elementsProvider.apply(sid)) {
                    // break keeps the first matching pending element, so list order decides
                    // between duplicates.
                    if (f.getElementCode().equals(code)) {
                        region = f.getRegion();
                        break;
                    }
                }
            }
        }
        return region;
    }

    @LogExecutionTime
    public List<ParameterDto> getParameterView(String profileCode) {
        // The always-true filter keeps every resolved and permitted parameter.
        return getParameterView(profileCode, dto -> true);
    }

    /**
     * The session comes straight from the provider, not from a bound session. Each cached code
     * goes through the full session-aware lookup with a read-right check. Nulls are removed before
     * the filter runs, so the filter never sees null.
     */
    @LogExecutionTime
    public List<ParameterDto> getParameterView(String profileCode, Predicate<ParameterDto> filter) {
        String currentUserName = LoginHelper.getCurrentUserName();
        WorkSession session = sessionProvider.get(false, currentUserName).orElse(null);
        List<ParameterDto> view = paramCacheManager
                .getCodes()
                .stream()
                .map(code -> getParameter(code, currentUserName, profileCode, session))
                .filter(dto -> dto != null && filter.test(dto))
                .collect(Collectors.toList());
        // The guard avoids building the printed view when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("fetched view: {}", Printer.print(view, "view"));
        }
        return view;
    }

    /**
     * Always applies the session overlay.
     */
    public List<ParameterDto> getParameterViewByGivenProfileCode(String regionCode, String version, String profileCode) {
        return getParameterView(regionCode, version, true, profileCode);
    }

    /**
     * Keeps only groups whose resolved region has the requested code. For each one, it takes the
     * head for that region code, version and profile, applies the overlay if asked, and keeps it
     * when the current user has the read right.
     */
    @LogExecutionTime
    public List<ParameterDto> getParameterView(String regionCode, String version, boolean considerSession, String profileCode) {
        if (log.isTraceEnabled()) {
            log.trace("enter getParameterView for {}/{}", regionCode, version);
        }
        List<ParameterDto> view = new ArrayList<>();
        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();
        String userLogin = LoginHelper.getCurrentUserName();
        WorkSession session = getSession(userLogin);
        for (ParameterGroup group : groups) {
            String code = group.getCode();
            // The region is resolved for the current user; the considerSession flag decides
            // whether session pending updates can move a group into or out of the requested
            // region.
            RegionDto region = getRegion(group, considerSession, sid -> paramCacheManager.getSession(sid).getParamsToUpdate());
            if (region != null && region.getCode().equals(regionCode)) {
                // The head is fetched by the requested region code string, not by the resolved
                // region object.
                ParameterDto p = group.getHead(regionCode, version, profileCode).orElse(null);
                p = checkSessionIfNeeded(p, considerSession, code, version, session, profileCode);
                if (p != null && tagAccessService.checkParRight(userLogin, p)) {
                    view.add(p);
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("fetched view: {}", Printer.print(view, "view"));
        }
        return view;
    }

    /**
     * Function counterpart of the filtered parameter view, with the same provider-based session
     * and null removal before filtering.
     */
    @LogExecutionTime
    public List<FunctionDto> getFunctionView(String profileCode, Predicate<FunctionDto> filter) {
        String user = currentUser();
        WorkSession session = sessionProvider.get(false, user).orElse(null);
        List<FunctionDto> view = functionCacheManager.getCodes()
                .stream()
                .map(code -> getFunction(code, user, profileCode, session))
                .filter(dto -> dto != null && filter.test(dto))
                .collect(Collectors.toList());
        if (log.isTraceEnabled()) {
            log.trace("fetched view:: {}", Printer.print(view, "view"));
        }
        return view;
    }

    @LogExecutionTime
    public List<FunctionDto> getFunctionView(String profileCode) {
        return getFunctionView(profileCode, dto -> true);
    }

    /**
     * Always applies the session overlay.
     */
    public List<FunctionDto> getFunctionViewByGivenProfileCode(String regionCode, String version, String profileCode) {
        return getFunctionView(regionCode, version, true, profileCode);
    }

    /**
     * Same per-group selection as the region-scoped parameter view, using the function cache and
     * function read right.
     */
    public List<FunctionDto> getFunctionView(String regionCode, String version, boolean considerSession, String profileCode) {
        if (log.isTraceEnabled()) {
            log.trace("enter getFunctionView for {}/{}", regionCode, version);
        }
        List<FunctionDto> view = new ArrayList<>();
        List<FunctionGroup> groups = functionCacheManager.getCodeGroups();
        String userLogin = LoginHelper.getCurrentUserName();
        WorkSession session = getSession(userLogin);
        for (FunctionGroup group : groups) {
            String code = group.getCode();
            RegionDto region = getRegion(group, considerSession, sid -> functionCacheManager.getSession(sid).getFunctionsToUpdate());
            if (region != null && region.getCode().equals(regionCode)) {
                FunctionDto f = group.getHead(regionCode, version, profileCode).orElse(null);
                f = checkSessionIfNeeded(f, considerSession, code, version, session, profileCode);
                if (f != null && tagAccessService.checkFunRight(userLogin, f)) {
                    view.add(f);
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("fetched view: {}", Printer.print(view, "view"));
        }
        return view;
    }

    /**
     * Uses the profile reported by LoginHelper, with no session or right check.
     */
    public ParameterDto getHeadParamForVersion(String code, String regionCode, String version) {
        return getHeadParamForVersion(code, regionCode, version, LoginHelper.getCurrentProfileCode());
    }

    public FunctionDto getHeadFunctionForVersion(String code, String regionCode, String version) {
        return getHeadFunctionForVersion(code, regionCode, version, LoginHelper.getCurrentProfileCode());
    }

    /**
     * Plain head lookup by region code, version and profile; null when the group has no such head.
     */
    public ParameterDto getHeadParamForVersion(String code, String regionCode, String version, String currentProfileCode) {
        log.trace("getting head parameter for version (no session): {} - version {}/{}", code, regionCode, version);
        var group = paramCacheManager.getGroup(code);
        ParameterDto head = group.getHead(regionCode, version, currentProfileCode).orElse(null);
        if (head == null) {
            log.trace("no head found in current perspective: {}", code);
        }
        return head;
    }

    /**
     * After the region is resolved, it tries every known version of that region whose profile
     * matches. It returns the first function found that the current user may read, or null if
     * none.
     */
    public FunctionDto getFunctionInAnyRegion(String code, boolean considerSession, String currentProfileCode) {
        log.trace("getting function for current perspective: {}", code);
        var group = functionCacheManager.getGroup(code);
        RegionDto region = getRegion(group, considerSession, sid -> functionCacheManager.getSession(sid).getFunctionsToUpdate());
        log.trace("found region: {}", region);
        if (region == null) {
            return null;
        }
        String userLogin = LoginHelper.getCurrentUserName();
        WorkSession session = getSession(userLogin);
        // When several versions match, the iteration order of getAll decides which one is
        // returned.
        for (var v : versionCacheManager.getAll()) {
            if (v.getRegionCode().equals(region.getCode())
                    && isCurrentProfileEqualToVersionProfile(currentProfileCode, v)) {
                FunctionDto function = getFunction(code, considerSession, group, region, v, currentProfileCode, session);
                if (function != null && tagAccessService.checkFunRight(userLogin, function)) {
                    log.trace("using function: {}", function);
                    return function;
                }
            }
        }
        log.trace("no function found in current perspective: {}", code);
        return null;
    }

    /**
     * A head found for the version is returned at once, without session marks. The overlay runs
     * only when there is no head, so it can only add a function pending update in the session,
     * never remove one.
     */
    protected FunctionDto getFunction(String code,
                                      boolean considerSession,
                                      FunctionGroup group,
                                      RegionDto region,
                                      VersionData v,
                                      String currentProfileCode,
                                      WorkSession workSession) {
        FunctionDto function = group.getHead(region, v.getNumber(), currentProfileCode).orElse(null);
        if (function != null) {
            return function;
        }
        function = checkSessionIfNeeded(function, considerSession, code, v.getNumber(), workSession, currentProfileCode);
        return function;
    }

    /**
     * Parameter counterpart of getFunctionInAnyRegion: the first matching version that yields a
     * readable parameter wins.
     */
    public ParameterDto getParameterInAnyRegion(String code, boolean considerSession, String currentProfileCode) {
        log.trace("getting parameter for current perspective: {}", code);
        ParameterGroup group = paramCacheManager.getGroup(code);
        log.trace("found group: {}", group);
        RegionDto region = getRegion(group, considerSession, sid -> paramCacheManager.getSession(sid).getParamsToUpdate());
        log.trace("found region: {}", region);
        if (region == null) {
            return null;
        }

        String userLogin = LoginHelper.getCurrentUserName();
        WorkSession session = getSession(userLogin);
        for (var v : versionCacheManager.getAll()) {
            // Versions of other regions are skipped before the profile test.
            if (!v.getRegionCode().equals(region.getCode())) {
                continue;
            }
            if (!isCurrentProfileEqualToVersionProfile(currentProfileCode, v)) {
                continue;
            }
            ParameterDto parameter = getParameter(code, considerSession, group, region, v, currentProfileCode, session);
            if (parameter != null && tagAccessService.checkParRight(userLogin, parameter)) {
                return parameter;
            }
        }
        log.trace("no parm found in current perspective: {}", code);
        return null;
    }

    /**
     * A null current profile matches every version. Otherwise the version's profile must be
     * non-null and equal to it.
     */
    private boolean isCurrentProfileEqualToVersionProfile(String currentProfileCode, VersionData v) {
        return currentProfileCode == null || (v.getProfile() != null && v.getProfile().equals(currentProfileCode));
    }

    /**
     * As with functions, an existing head bypasses the session. Only a missing head lets a session
     * update supply the parameter.
     */
    protected ParameterDto getParameter(String code,
                                        boolean considerSession,
                                        ParameterGroup group,
                                        RegionDto region,
                                        VersionData v,
                                        String currentProfileCode,
                                        WorkSession session) {
        ParameterDto parameter = group.getHead(region, v.getNumber(), currentProfileCode).orElse(null);
        if (parameter != null) {
            return parameter;
        }
        parameter = checkSessionIfNeeded(parameter, considerSession, code, v.getNumber(), session, currentProfileCode);
        return parameter;
    }

    /**
     * Always false for sid <= 0, without touching the function cache.
     */
    public boolean isFunctionMarkedToDelete(String functionCode, String versionNumber, int sid) {
        return sid > 0 && functionCacheManager.getSession(sid).isFunctionMarkedToDelete(functionCode, versionNumber);
    }

    /**
     * Same fallback order as findFunctionByCurrentVersion: the given version, else the highest
     * pending session parameter, else the highest head not marked for deletion.
     */
    public ParameterDto findParameterByCurrentVersion(String code, String version, int sid) {
        if (version != null)
            return getParameterForVersionOrElseGlobal(code, version, sid).orElse(null);
        return Optional.ofNullable(getMaxVersionOrElseGlobalSessionParameter(code, sid))
                .orElseGet(() -> getMaxVersionOrElseGlobalHeadParameter(code, sid));
    }

    /**
     * Unlike the function path, either the read right or the write right keeps the parameter.
     * Neither check is given a user name.
     */
    private ParameterDto getParameter(@NotNull ParameterGroup group, int sid, RegionDto region, String version, String profile) {
        ParameterDto head = group.getHead(region, version, profile).orElse(null);
        String code = group.getCode();
        ParameterDto parameterDto = checkSessionIfNeeded(head, code, version, sid, profile);
        return parameterDto != null && (tagAccessService.checkParRight(parameterDto) || tagAccessService.checkParWriteRight(parameterDto))
                ? parameterDto
                : null;
    }

    /**
     * A non-positive sid returns null so that the caller falls back to the heads.
     */
    private ParameterDto getMaxVersionOrElseGlobalSessionParameter(@NotNull String code, int sid) {
        if (sid > 0) {
            Session session = paramCacheManager.getSession(sid);
            return session.getParamsToUpdate()
                    .stream()
                    .filter(parameterDto -> code.equals(parameterDto.getCode()))
                    .max(getParameterComparatorByVersion())
                    .orElse(null);
        }
        return null;
    }

    private Comparator<ParameterDto> getParameterComparatorByVersion() {
        return Comparator.comparing(ParameterDto::getRegionVersionNumber, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    /**
     * Heads of versions that the session marked for deletion are excluded; with no session all
     * heads compete, and the highest version number wins.
     */
    private ParameterDto getMaxVersionOrElseGlobalHeadParameter(@NotNull String code, int sid) {
        Session session = sid > 0 ? paramCacheManager.getSession(sid) : null;
        return paramCacheManager.getGroup(code)
                .getHeads()
                .stream()
                .filter(parameterDto -> session == null || !session.isParamMarkedToDelete(code, parameterDto.getRegionVersionNumber()))
                .max(getParameterComparatorByVersion())
                .orElse(null);
    }

    /**
     * With no resolved region, both profile and version become null and the global head is used.
     */
    private Optional<ParameterDto> getParameterForVersionOrElseGlobal(String code, String version, int sid) {
        var group = paramCacheManager.getGroup(code);
        var region = getRegion(group, sid);
        String profile = region != null
                ? region.getProfileCode()
                : null;
        String targetVersion = region != null
                ? version
                : null;
        return Optional.ofNullable(getParameter(group, sid, region, targetVersion, profile)) ;
    }

    /**
     * Binds the parameter cache's pending updates as the source for a session region.
     */
    private RegionDto getRegion(ParameterGroup group, int sid) {
        return getRegion(group, sid, value -> paramCacheManager.getSession(value).getParamsToUpdate());
    }

    private RegionDto getRegion(FunctionGroup group, int sid) {
        return getRegion(group, sid, value -> functionCacheManager.getSession(value).getFunctionsToUpdate());
    }

    /**
     * Returns the region of the first pending element with this code as is, even if that is null,
     * without falling back to the head region. The head region is used only when no such element
     * exists or sid <= 0.
     */
    private <T extends GroupElement> RegionDto getRegion(CodeGroup<T> group, int sid, IntFunction<List<T>> elementsProvider) {
        String code = group.getCode();
        RegionDto region = group.getHeadRegion().orElse(null);
        if (sid > 0) {
            for (T element : elementsProvider.apply(sid)) {
                if (element.getElementCode().equals(code)) {
                    return  element.getRegion();
                }
            }
        }
        return region;
    }

    /**
     * All five collaborators are set once here and never reassigned.
     */
    public PerspectiveProvider(VersionCacheManager versionCacheManager, ParamCacheManager paramCacheManager, FunctionCacheManager functionCacheManager, TagAccessService tagAccessService, WorkSessionProvider sessionProvider) {
        this.versionCacheManager = versionCacheManager;
        this.paramCacheManager = paramCacheManager;
        this.functionCacheManager = functionCacheManager;
        this.tagAccessService = tagAccessService;
        this.sessionProvider = sessionProvider;
    }
}
