/*
 * Answers editor autocomplete requests for script functions by choosing a suggestion list from the
 * text typed before the cursor. Standard root variables and the members of the runtime helper
 * classes are computed once, when the class loads, and shared by all calls. Calls like mpp.get(,
 * mpp.call( and ctx.get( trigger queries for parameter codes, function codes or context attribute
 * paths for the given profile. The constructor must initialise the static SuggestionProvider
 * before any localized description is read.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.function.log.RuntimeLogger;
import io.oblevik.runtime.rhino.RhinoDate;
import io.oblevik.runtime.rhino.RhinoDomain;
import io.oblevik.runtime.rhino.RhinoOblevik;
import io.oblevik.runtime.rhino.RhinoMath;
import io.oblevik.runtime.rhino.RhinoStr;
import io.oblevik.runtime.rhino.RhinoType;
import io.oblevik.runtime.rhino.RhinoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

/**
 * Implementacja interfejsu do wyszukiwania podpowiedzi.
 */
@Service
public class SuggesterImpl implements Suggester {
    private static final Logger log = LoggerFactory.getLogger(SuggesterImpl.class);
    private static final String SUGGESTIONS_BUNDLE_NAME = "pl.dormezo.mpp.core.suggestions";
    private static final String SUGGESTIONS_DEPRECATED_BUNDLE_NAME = "pl.dormezo.mpp.core.suggestionsDeprecated";
    private static final String TEMPLATE_RESOURCE_FILENAME = "pl/dormezo/mpp/core/suggestionTemplate.ftl";
    private static final String SUGGESTION_DECORATOR = "'";

    private MpService service;
    private ContextTypesDefinitionService sandboxService;

    /**
     * Shared immutable result for prefixes that match no rule.
     */
    private static final List<RhinoSuggestion> NO_SUGGESTIONS = Collections.emptyList();
    /**
     * The 11 root names offered on an empty prefix; each uses a message key as its third argument
     * rather than display text. The list is fixed-size and is returned to callers as is.
     */
    private static final List<RhinoSuggestion> STANDARD_VARIABLES =
            Arrays.asList(sugg("ctx", SuggestionMode.APPEND, "suggester.root.ctx"),
                    sugg(FunctionCode.MPP.code(), SuggestionMode.APPEND, "suggester.root.mpp"),
                    sugg(FunctionCode.HYPERON.code(), SuggestionMode.APPEND, "suggester.root.hyperon"),
                    sugg(FunctionCode.OBLEVIK.code(), SuggestionMode.APPEND, "suggester.root.oblevik"),
                    sugg(FunctionCode.LOG.code(), SuggestionMode.APPEND, "suggester.root.log"),
                    sugg(FunctionCode.DATE.code(), SuggestionMode.APPEND, "suggester.root.date"),
                    sugg(FunctionCode.MATH.code(), SuggestionMode.APPEND, "suggester.root.math"),
                    sugg(FunctionCode.STR.code(), SuggestionMode.APPEND, "suggester.root.str"),
                    sugg(FunctionCode.UTIL.code(), SuggestionMode.APPEND, "suggester.root.util"),
                    sugg(FunctionCode.TYPE.code(), SuggestionMode.APPEND, "suggester.root.type"),
                    sugg(FunctionCode.DOMAIN.code(), SuggestionMode.APPEND, "suggester.root.domain")
            );
    /**
     * Keys end with a dot, so only a prefix exactly equal to, for example, "ctx." matches. "mpp.",
     * "hyperon." and "oblevik." all map to members of the same descriptor. The stored lists go
     * straight to callers, so changing one changes every later result.
     */
    private static final Map<String, List<RhinoSuggestion>> VARIABLE_MAP = new HashMap<>();

    static {
        // Built once at class load; each descriptor scans its class through ClassDescriptor, so a
        // failure here makes the whole class unusable.
        RhinoDescriptor ctxDescriptor = new RhinoDescriptor(OblevikContext.class);
        RhinoDescriptor hyperonDescriptor = new RhinoDescriptor(RhinoOblevik.class);
        RhinoDescriptor logDescriptor = new RhinoDescriptor(RuntimeLogger.class);

        RhinoDescriptor dateDescriptor = new RhinoDescriptor(RhinoDate.class);
        RhinoDescriptor mathDescriptor = new RhinoDescriptor(RhinoMath.class);
        RhinoDescriptor strDescriptor = new RhinoDescriptor(RhinoStr.class);
        RhinoDescriptor utilDescriptor = new RhinoDescriptor(RhinoUtil.class);
        RhinoDescriptor typeDescriptor = new RhinoDescriptor(RhinoType.class);
        RhinoDescriptor domainDescriptor = new RhinoDescriptor(RhinoDomain.class);

        VARIABLE_MAP.put("ctx.", ctxDescriptor.getSuggestions());
        // Three keys share the member list of the same descriptor.
        VARIABLE_MAP.put("mpp.", hyperonDescriptor.getSuggestions());
        VARIABLE_MAP.put("hyperon.", hyperonDescriptor.getSuggestions());
        VARIABLE_MAP.put("oblevik.", hyperonDescriptor.getSuggestions());
        VARIABLE_MAP.put("log.", logDescriptor.getSuggestions());
        VARIABLE_MAP.put("date.", dateDescriptor.getSuggestions());
        VARIABLE_MAP.put("math.", mathDescriptor.getSuggestions());
        VARIABLE_MAP.put("str.", strDescriptor.getSuggestions());
        VARIABLE_MAP.put("util.", utilDescriptor.getSuggestions());
        VARIABLE_MAP.put("type.", typeDescriptor.getSuggestions());
        VARIABLE_MAP.put("domain.", domainDescriptor.getSuggestions());
    }

    @Autowired
    public SuggesterImpl(MpService service, ContextTypesDefinitionService sandboxService) {
        this.service = service;
        this.sandboxService = sandboxService;
        // Reinitialises the static provider state on every construction, replacing any bundles
        // loaded earlier.
        SuggestionProvider.initialize(TEMPLATE_RESOURCE_FILENAME,
                SUGGESTIONS_BUNDLE_NAME, SUGGESTIONS_DEPRECATED_BUNDLE_NAME);
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "" gives local variables,
     * "date." gives the date members, "mpp.get('" gives parameter codes in APPEND mode,
     * "hyperon.call(" gives function codes in QUOTATION mode, "ctx.get(" gives context paths,
     * "foo('" gives parameters plus functions, and "x" gives nothing.
     */
    @Override
    public List<RhinoSuggestion> getSuggestions(final String prefix, final String args, final String body, String currentProfileCode) {
        log.debug("enter getSuggestions, prefix={}, args={}", prefix, args);
        long t = System.currentTimeMillis();
        try {
            // Blank covers null, empty and whitespace-only prefixes, and it is checked first so
            // the later startsWith calls never see null.
            if (StringUtils.isBlank(prefix)) {
                return getLocalVariables(args);
            }
            // Only an exact key such as "math." matches; "math.ab" falls through to the later
            // rules.
            if (VARIABLE_MAP.containsKey(prefix)) {
                return VARIABLE_MAP.get(prefix);
            }
            if (isParameterSuggestion(prefix)) {
                // "('" is tested before "(" because a prefix ending in "('" does not end in "(". A
                // matching prefix with neither ending, such as "mpp.getX", falls through to the
                // later checks.
                if (prefix.endsWith("('")) {
                    return getParamSuggestions(true, currentProfileCode);
                } else if (prefix.endsWith("(")) {
                    return getParamSuggestions(false, currentProfileCode);
                }
            }
            if (isFunctionSuggestion(prefix)) {
                if (prefix.endsWith("('")) {
                    return getFunctionSuggestions(true, currentProfileCode);
                } else if (prefix.endsWith("(")) {
                    return getFunctionSuggestions(false, currentProfileCode);
                }
            }
            if (isContextSuggestion(prefix)) {
                if (prefix.endsWith("('")) {
                    return getSandboxSuggestions(true, currentProfileCode);
                } else if (prefix.endsWith("(")) {
                    return getSandboxSuggestions(false, currentProfileCode);
                }
            }
            // Any other prefix ending in a quote, for example "foo('", gets parameter and function
            // codes together.
            if (prefix.endsWith("'")) {
                return getParFunSuggestions(true, currentProfileCode);
            }
            return NO_SUGGESTIONS;
        } finally {
            // Runs in finally, so the elapsed time is logged for every return and for exceptions.
            log.debug("leave getSuggestions, time={}", System.currentTimeMillis() - t);
        }
    }

    private boolean isContextSuggestion(String prefix) {
        // Matches any ctx method whose name starts with get, not only get itself.
        return prefix.startsWith("ctx.get");
    }

    private boolean isFunctionSuggestion(String prefix) {
        return prefix.startsWith("mpp.call") || prefix.startsWith("hyperon.call") || prefix.startsWith("oblevik.call");
    }

    private boolean isParameterSuggestion(String prefix) {
        // The prefix test only checks the start, so "mpp.getNumber(" counts as a parameter request
        // too.
        return prefix.startsWith("mpp.get") || prefix.startsWith("hyperon.get") || prefix.startsWith("oblevik.get");
    }

    private List<RhinoSuggestion> getParamSuggestions(boolean afterQuotationMark, String profileCode) {
        log.debug("getParamSuggestions, after={}", afterQuotationMark);
        // True means the prefix ended with "('"; that case gets APPEND and a bare "(" gets
        // QUOTATION. Both wrap the text in single-quote decorators.
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;
        // Only the first page of at most 1000 parameters is offered, with an empty filter.
        List<ParameterDto> all = service.findParameters(new ParamFilter(), PageRequest.of(0, 1000), profileCode);
        return all.stream()
                .map(p -> new RhinoSuggestion(p.getCode(), p.getCode(), p.getCode(), mode, SUGGESTION_DECORATOR, SUGGESTION_DECORATOR)).collect(Collectors.toList());
    }

    private List<RhinoSuggestion> getFunctionSuggestions(boolean afterQuotationMark, String profileCode) {
        log.debug("getFunctionSuggestions, after={}", afterQuotationMark);
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;
        // Same 1000-entry first-page limit as for parameters.
        List<FunctionDto> all = service.findFunctions(new FunctionFilter(), PageRequest.of(0, 1000), profileCode);
        return all.stream()
                .map(p -> new RhinoSuggestion(p.getCode(), p.getCode(), p.getCode(), mode, SUGGESTION_DECORATOR, SUGGESTION_DECORATOR)).collect(Collectors.toList());
    }

    private List<RhinoSuggestion> getSandboxSuggestions(boolean afterQuotationMark, String currentProfileCode) {
        log.debug("getSandboxSuggestions, after={}", afterQuotationMark);
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;
        // One suggestion per full attribute path of the profile's context type definition.
        List<String> paths = sandboxService.getFullPathForAllAttributes(currentProfileCode);
        List<RhinoSuggestion> suggestions = new ArrayList<>(paths.size());
        for (String path : paths) {
            suggestions.add(new RhinoSuggestion(path, path, path, mode, SUGGESTION_DECORATOR, SUGGESTION_DECORATOR));
        }
        return suggestions;
    }

    private List<RhinoSuggestion> getParFunSuggestions(boolean afterQuotationMark, String profileCode) {
        // Parameters come first, then functions are appended to the same returned list.
        List<RhinoSuggestion> list = getParamSuggestions(afterQuotationMark, profileCode);
        list.addAll(getFunctionSuggestions(afterQuotationMark, profileCode));
        return list;
    }

    private static RhinoSuggestion sugg(String display, SuggestionMode mode, String descKey) {
        // Display doubles as the inserted text.
        return new RhinoLocalizedSuggestion(display, display, descKey, mode);
    }

    private List<RhinoSuggestion> getLocalVariables(String argsText) {
        // A null argument text, or one that is exactly "ctx", adds nothing beyond the standard
        // list, so the shared list is returned.
        if (argsText == null || argsText.equals("ctx")) {
            return STANDARD_VARIABLES;
        }

        // Example: "ctx, amount , rate" splits at commas into three parts, and after trimming
        // gives the 11 standard entries plus "amount" and "rate".
        String[] args = EngineUtil.split(argsText, ',');
        List<RhinoSuggestion> list = new ArrayList<>(STANDARD_VARIABLES.size() + args.length);
        list.addAll(STANDARD_VARIABLES);
        for (String arg : args) {
            arg = arg.trim();
            // ctx is skipped because the standard list already offers it.
            if (!arg.equals("ctx")) {
                list.add(sugg(arg, SuggestionMode.APPEND, "suggester.functionArgument"));
            }
        }
        return list;
    }
}
