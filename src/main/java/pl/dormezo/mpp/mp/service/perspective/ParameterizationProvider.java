/*
 * Resolves parameters, functions and flows as the current user sees them for a given profile. Each
 * single lookup reads the user name from LoginHelper, chooses a work session and delegates to the
 * perspective provider with that session. The list methods walk every code known to the matching
 * cache manager, resolve each code one by one and drop null results. Functions are split by type:
 * FLOW functions go to getFlows and all others to getFunctions. The session is taken from
 * SessionManager's bound session when it belongs to the user, and otherwise from the work session
 * provider.
 */
package pl.dormezo.mpp.mp.service.perspective;

import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionProvider;

@Service
@Slf4j
public class ParameterizationProvider {

    private static String currentUser() {
        return LoginHelper.getCurrentUserName();
    }

    private final PerspectiveProvider perspectiveProvider;
    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;

    private final WorkSessionProvider sessionProvider;

    public ParameterDto getParameter(String code, String profileCode) {
        String user = currentUser();
        return perspectiveProvider.getParameter(code, true, user, profileCode, getSession(user));
    }

    public List<ParameterDto> getParameters(String profileCode) {
        // Each code goes through getParameter separately, so the user and session are looked up
        // again for every code. Codes that resolve to null are left out of the list.
        return paramCacheManager.getCodes()
                .stream()
                .map(code -> getParameter(code, profileCode))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public FunctionDto getFunction(String code, String profileCode) {
        String user = currentUser();
        return perspectiveProvider.getFunction(code, true, user, profileCode, getSession(user));
    }

    public List<FunctionDto> getFunctions(String profileCode) {
        // getFunctions and getFlows split the same stream on FunctionType.FLOW. Together they
        // cover every non-null function exactly once.
        return getFunctionStream(profileCode)
                .filter(f -> !FunctionType.FLOW.isEqualTo(f.getType()))
                .collect(Collectors.toList());
    }

    public List<FunctionDto> getFlows(String profileCode) {
        return getFunctionStream(profileCode)
                .filter(f -> FunctionType.FLOW.isEqualTo(f.getType()))
                .collect(Collectors.toList());
    }

    private Stream<FunctionDto> getFunctionStream(String profileCode) {
        return functionCacheManager.getCodes()
                .stream()
                .map(code -> getFunction(code, profileCode))
                .filter(Objects::nonNull);
    }

    private WorkSession getSession(String user) {
        // force using current Session!
        var wrapper = SessionManager.getBoundSession();

        // There are three cases here. No bound wrapper falls back to the provider. A wrapper
        // holding a null session returns null without any fallback. A session owned by a different
        // user also falls back to the provider.
        if (wrapper != null) {
            WorkSession session = wrapper.session();

            if (session == null) {
                return null;
            }

            // Objects.equals keeps a null user name on either side from throwing.
            if (Objects.equals(session.getUserName(), user)) {
                return session;
            }
        }

        // An empty Optional from the provider becomes null, which the perspective provider then
        // receives as the session.
        return sessionProvider.get(false, user).orElse(null);
    }

    public ParameterizationProvider(PerspectiveProvider perspectiveProvider, ParamCacheManager paramCacheManager, FunctionCacheManager functionCacheManager, WorkSessionProvider sessionProvider) {
        this.perspectiveProvider = perspectiveProvider;
        this.paramCacheManager = paramCacheManager;
        this.functionCacheManager = functionCacheManager;
        this.sessionProvider = sessionProvider;
    }
}
