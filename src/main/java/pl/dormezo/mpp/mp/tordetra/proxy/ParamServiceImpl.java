/*
 * Fronts an OblevikEngineImpl. Names of parameters, functions and flows are resolved in the user
 * perspective for a profile, turned into engine uids with UidHelper, and passed with the context
 * to the engine. Overloads without a profile code pass null. The effective version and date
 * setters, the clear methods and the profile, domain and digest queries delegate straight to the
 * engine. The constructor does not set the engine, so setup must run before any engine-backed
 * method, or the engine field is still null.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import io.oblevik.runtime.core.OblevikEngineImpl;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.helper.UidHelper;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service("ParamService")
public class ParamServiceImpl implements ParamService {
    private static final Logger log = LoggerFactory.getLogger(ParamServiceImpl.class);

    private final PerspectiveProvider perspective;

    private OblevikEngineImpl engine;

    public ParamServiceImpl(PerspectiveProvider perspective) {
        this.perspective = perspective;
    }

    public void setup(OblevikEngineImpl engine) {
        this.engine = engine;
        log.info("param service is ready to use");
    }

    /**
     * Calls get with null profileCode
     */
    public ParamValue get(String parameterName, ParamContext context) {
        return get(parameterName, context, null);
    }

    /**
     * Resolves the parameter (and its master, for a slave) in the user perspective for the given profile,
     * then reads its value from the engine.
     */
    @Override
    public ParamValue get(String parameterName, ParamContext context, String profileCode) {
        // A missing parameter, or a slave whose master is missing, ends in OblevikRuntimeException
        // rather than a null result.
        ParameterDto p = perspective.getParameter(parameterName, profileCode);
        if (p == null) {
            throw new OblevikRuntimeException("Parameter not found in user perspective: " + parameterName);
        }

        // mid stays 0 for a parameter that is not a slave; for a slave it takes the master's id,
        // which then goes into the uid.
        int mid = 0;
        if (p.isSlave()) {
            ParameterDto master = perspective.getParameter(p.getMasterName(), profileCode);
            log.trace("found master {} for slave {}", master, p);
            if (master == null) {
                throw new OblevikRuntimeException("Master parameter not found in user perspective: " + p.getMasterName());
            }
            mid = master.getId();
        }

        String uid = UidHelper.uid(p.getCode(), p.getRegionVersion(), p.getSessionId(), mid);
        // The engine looks values up by uid, so one name that resolves to different region
        // versions or sessions for two profiles reads different engine entries.
        return engine.get(uid, context);
    }

    /**
     * Calls function without profile
     */
    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        return call(functionName, ctx, null, args);
    }

    /**
     * Calls function resolved in the user perspective for the given profile
     */
    @Override
    public Object call(String functionName, ParamContext ctx, String profileCode, Object... args) {
        // Names starting with "prop:" skip the perspective lookup and reach the engine unchanged,
        // so call("prop:x", ...) asks the engine for uid "prop:x"; other names must resolve to a
        // function for the profile. A null name fails with NullPointerException in
        // isArtificialFunction.
        String uid = functionName;
        if (isRealFunction(functionName)) {
            FunctionDto f = perspective.getFunction(functionName, profileCode);
            if (f == null) {
                throw new OblevikRuntimeException("Function not found or unavailable for user: " + functionName);
            }
            uid = UidHelper.uid(f);
        }
        return engine.call(uid, ctx, args);
    }

    /**
     * Calls flow without profileCode
     */

    public FlowResult flow(String flowName, ParamContext ctx, Object... args) {
        return flow(flowName, ctx, null, args);
    }

    /**
     * Calls flow resolved in the user perspective for the given profile
     */
    @Override
    public FlowResult flow(String flowName, ParamContext ctx, String profileCode, Object... args) {
        // As in call, a "prop:" name is passed to the engine as the uid without any lookup.
        String uid = flowName;
        if (isRealFunction(flowName)) {
            // The lookup uses the prefixed name, while the uid is built from the unprefixed
            // flowName plus the found flow's region version and session id.
            String flowWithPrefix = FlowPrefix.withPrefix(flowName);
            FunctionDto f = perspective.getFlow(flowWithPrefix, profileCode);
            if (f == null) {
                throw new OblevikRuntimeException("Flow not found or unavailable for user: " + flowName);
            }
            uid = UidHelper.uid(flowName, f.getRegionVersion(), f.getSessionId());
        }
        return engine.flow(uid, ctx, args);
    }

    /**
     * See {@link ParamEngineRuntimeConfig}
     */
    public ParamEngineRuntimeConfig runtimeConfiguration() {
        return engine.runtimeConfiguration();
    }

    /**
     * Sets certain version for certain region.
     *
     * @param region  String regionCode
     * @param version String version
     */
    public void setEffectiveVersion(String region, String version) {
        // Sets the version for the whole region; the three-argument overload limits it to one
        // profile.
        engine.setEffectiveVersion(region, version);
    }

    /**
     * Sets certain version for given profile and region.
     */
    public void setEffectiveVersion(String profileCode, String regionCode, String version) {
        engine.setEffectiveVersion(profileCode, regionCode, version);
    }

    /**
     * Sets effective date.
     *
     * @param date effective date
     */
    public void setEffectiveDate(Date date) {
        engine.setEffectiveDate(date);
    }

    public void clearEffectiveVersion(String region) {
        engine.clearEffectiveVersion(region);
    }

    public void clearEffectiveVersion(String profileCode, String regionCode) {
        engine.clearEffectiveVersion(profileCode, regionCode);
    }

    public void clearEffectiveVersions() {
        engine.clearEffectiveVersions();
    }

    public void clearEffectiveDate() {
        engine.clearEffectiveDate();
    }

    public void clearEffectiveSetup() {
        engine.clearEffectiveSetup();
    }

    public List<String> getProfiles() {
        return engine.getProfiles();
    }

    public Set<String> getExistingProfiles() {
        return engine.getExistingProfiles();
    }

    public DomainObject getDomain(String profile, String objectPath) {
        return engine.getDomain(profile, objectPath);
    }

    public String getDigest(Type type, String elementCode) {
        return engine.getDigest(type, elementCode);
    }


    /**
     * Only the exact "prop:" prefix marks a name as artificial, and the match is case-sensitive.
     */
    private boolean isArtificialFunction(String name) {
        return name.startsWith("prop:");
    }

    private boolean isRealFunction(String name) {
        return !isArtificialFunction(name);
    }


}
