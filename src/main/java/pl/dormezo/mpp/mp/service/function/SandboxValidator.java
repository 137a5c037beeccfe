/*
 * Validates a function body one line at a time. A regex finds each call of the form
 * ctx.method(firstArg on the line. The method name is checked against the public method names of
 * OblevikContext, the first argument is unquoted and checked with SandboxPathAnalyser's syntax
 * rule, and then its resolved types are compared with the allowed and unrecommended types from the
 * method's CtxPathParam annotation. Messages go into the result given to validateAndDecorate,
 * tagged with the line counter. The instance keeps that result and the counter in fields between
 * calls.
 */
package pl.dormezo.mpp.mp.service.function;

import com.google.common.collect.HashMultimap;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam.CtxAttrType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;

/**
 * Performs validation of code for sandbox function.
 * It scans code for use of ctx. items and then checks if specified path refers to some ctx attr
 * and whether the method using it accepts the type of the underlying value.
 * It refuses to use unknown methods on ctx (it's using java reflection to find the known methods).
 * It is checking all provided ctx models.
 *
 * It WARNS user if the method is used on proper path, but the path type is marked as unrecommended for that method.
 */
public class SandboxValidator implements FunctionBodyValidator {

    private static final Pattern CTX_PATTERN;

    static {
        // allows white spaces before and after any typed character
        String identifierRegex = "[\\p{L}_$][\\p{L}\\p{N}_$]*";
        // The built pattern is ctx\s*\??\s*\.\s*(name)\s*\(\s*(.*?)\s*[,\)]. For
        // "ctx?.getString('a.b', 1)", group 1 is getString and group 2 is 'a.b'. The lazy group
        // stops at the first comma or ')', so only the first argument is captured.
        String regex = "ctx#\\??#\\.#(M)#\\(#(.*?)#[,\\)]".replaceAll("#", "\\\\s*").replace("M", identifierRegex);
        CTX_PATTERN = Pattern.compile(regex); // ctx\s*\??\s*\.\s*(M)\s*\(\s*(.*?)\s*[,\)]
    }

    private static final String CTX_IDENTIFIER = "ctx";

    /**
     * These three collections are filled once, in the static block below, and are shared by every
     * instance.
     */
    private static final Set<String> allowedMethods = new HashSet<>();
    private static final HashMultimap<String, CtxAttrType> allowedPathTypes = HashMultimap.create();
    private static final HashMultimap<String, CtxAttrType> unrecommendedPathTypes = HashMultimap.create();

    static {
        Set<String> hasUnrecommended = new HashSet<>();
        // Names inherited from Object, such as toString, are left out, so ctx.toString( is
        // reported as an unknown method.
        Set<String> excludedMethods = Arrays.stream(Object.class.getMethods()).map(Method::getName).collect(Collectors.toSet());
        // Overloads share a name, so every entry below is keyed by method name and merges all
        // overloads that carry CtxPathParam on the first parameter.
        Arrays.stream(OblevikContext.class.getMethods())
                .filter(m -> !excludedMethods.contains(m.getName()))
                .peek(m -> allowedMethods.add(m.getName()))
                .forEach(m -> Arrays.stream(m.getParameterAnnotations())
                        .limit(1) // EXPECT only 1st parameter is the ctx path
                        .flatMap(Arrays::stream)
                        .filter(a -> a instanceof CtxPathParam)
                        .map(a -> (CtxPathParam)a)
                        .forEach(a -> {
                            // Allowed types are the union over overloads.
                            allowedPathTypes.putAll(m.getName(), Arrays.asList(a.allowed()));
                            if (hasUnrecommended.contains(m.getName())) {
                                // Unrecommended types are the intersection over overloads: the
                                // first overload seeds the set and later ones narrow it. With
                                // {X,Y} and then {Y}, the result is {Y}. Guava's get returns a
                                // view, so retainAll changes the multimap.
                                unrecommendedPathTypes.get(m.getName()).retainAll(Arrays.asList(a.unrecommended()));
                            } else {
                                hasUnrecommended.add(m.getName());
                                unrecommendedPathTypes.putAll(m.getName(), Arrays.asList(a.unrecommended()));
                            }
                        }));
    }

    private ValidationResult result;
    private final SandboxPathAnalyser sandboxPathAnalyser;

    private final String body;
    private final String profile;

    /**
     * 1-based number of the line being checked; every added message is tagged with its current
     * value.
     */
    private int lineNo;

    public SandboxValidator(String body, String profile, Collection<CtxModel> ctxAccessModels) {
        this.body = body;
        this.profile = profile;
        this.sandboxPathAnalyser = new SandboxPathAnalyser(ctxAccessModels);
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        // Stored so the helper methods can append to it; the same object is returned.
        this.result = resultToDecorate;
        parse(body);
        return result;
    }

    private void parse(String body) {
        // A null, empty or whitespace-only body gives a single error, and linesOfCode is left
        // unchanged.
        if (StringUtils.isBlank(body)) {
            addError("Function without body");
            return;
        }

        try (Scanner scanner = new Scanner(body)) {
            lineNo = 0;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                lineNo++;
                checkContextUsage(line);
            }
        }

        // After the loop, lineNo is the total number of lines.
        result.setLinesOfCode(lineNo);
    }

    /**
     * One ctx call found on a line, holding the trimmed method name and path. It has no equals or
     * hashCode, so two identical calls on one line stay separate in a HashSet and are both
     * checked.
     */
    static class ContextUsage {
        private String method;
        private String path;

        ContextUsage(String method, String path) {
            this.method = method.trim();
            this.path = path.trim();
            // Single quotes are stripped first, then double quotes, one layer each: "'a.b'"
            // becomes a.b.
            stripQuotation("'");
            stripQuotation("\"");
        }

        private void stripQuotation(String q) {
            // The length check keeps a lone quote character from being cut with a negative end
            // index.
            if (path.length() >= 2 && path.startsWith(q) && path.endsWith(q)) {
                path = path.substring(1, path.length() - 1);
            }
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }
    }

    public static Set<ContextUsage> parseContextUsages(String line) {
        // Lines without "ctx" skip the regex and yield an empty set.
        if (!line.contains(CTX_IDENTIFIER))
            return Collections.emptySet();

        Set<ContextUsage> usages = new HashSet<>();

        Matcher m = CTX_PATTERN.matcher(line);
        while(m.find()) {
            usages.add(new ContextUsage(m.group(1), m.group(2)));
        }

        return usages;
    }

    private void checkContextUsage(String line) {
        parseContextUsages(line).forEach(u -> checkUsage(u.getMethod(), u.getPath()));
    }

    private void checkUsage(String method, String path) {
        // Short-circuits, so the path is not syntax-checked when the method is rejected, and each
        // call gets at most one error here.
        if (isCorrectContextMethod(method) && isCorrectSyntax(path)) {
            checkPathForMethod(method, path);
        }
    }

    private boolean isCorrectSyntax(String path) {
        if (SandboxPathAnalyser.isCorrectSyntax(path)) {
            return true;
        }

        addError("Invalid context path syntax in '" + path + "'");
        return false;
    }

    private boolean isCorrectContextMethod(String method) {
        // Checked before the allowed set so getNum gets the deprecation message even if
        // OblevikContext declares it.
        if (method.equals("getNum")) {
            addError("Deprecated method ctx.getNum - use ctx.getNumber");
            return false;
        }

        if (!allowedMethods.contains(method)) {
            addError("Unknown method ctx." + method);
            return false;
        }

        return true;
    }

    private void checkPathForMethod(String method, String path) {
        // The set is empty for methods whose first parameter has no CtxPathParam.
        Set<CtxAttrType> correctPathTypes = allowedPathTypes.get(method);
        if (correctPathTypes.isEmpty()) {
            // method does not operate on any path types
            return;
        }

        Set<CtxAttrType> pathTypes = sandboxPathAnalyser.findCtxAttrTypes(path);
        // A path that no model resolves only warns and does not fail validation.
        if (pathTypes.isEmpty()) {
            addWarning(unknownPropertyMessage(path));
        }
        else {
            // An error is raised only when none of the path's possible types is allowed.
            if (Collections.disjoint(pathTypes, correctPathTypes)) {
                addError(getIncorrectPathTypeMessage(method, path, pathTypes, correctPathTypes));
            } else if (unrecommendedPathTypes.get(method).containsAll(pathTypes)) {
                addWarning(getDiscouragedPathTypeMessage(method, path, pathTypes));
            } // else everything is OK
        }

    }

    private String unknownPropertyMessage(String path) {
        return "Unknown context property '" + path + "'"
                + (profile == null ? "" : " for profile '" + profile + "'");
    }

    private String getIncorrectPathTypeMessage(String method, String path, Set<CtxAttrType> pathTypes, Set<CtxAttrType> correctPathTypes) {
        return "Method '" + method + "' applied to property '" + path + (pathTypes.size() == 1 ? "' which resolves to value type: " : "' which resolves to value types: ") +
                getSeparatedListOfPaths(pathTypes) + "; allowed " + (correctPathTypes.size() == 1 ? "type is: " : "types are: ")
                + getSeparatedListOfPaths(correctPathTypes);
    }

    private String getDiscouragedPathTypeMessage(String method, String path, Set<CtxAttrType> pathTypes) {
        return "Method '" + method + "' applied to property '" + path + (pathTypes.size() == 1 ? "' of type: " : "' resolving to types: ") +
                getSeparatedListOfPaths(pathTypes) + " - possibility of an error";
    }

    private String getSeparatedListOfPaths(Collection<CtxAttrType> paths) {
        // Descriptions follow the set's iteration order, which is not fixed.
        return paths.stream().map(CtxAttrType::getDescription).collect(Collectors.joining(", "));
    }

    private void addError(String message) {
        result.addError(message, lineNo);
    }

    private void addWarning(String message) {
        result.addWarning(message, lineNo);
    }
}
