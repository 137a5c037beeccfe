/*
 * Checks the text syntax of context paths and resolves a path to the attribute types it may
 * denote. Syntax checking is static and needs no models. The lookups ask every model given at
 * construction and merge their answers into one set.
 */
package pl.dormezo.mpp.mp.service.function;

import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam.CtxAttrType;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;

/**
 * Searches for ctx path types in the provided context models.
 */
public class SandboxPathAnalyser {

    public static boolean isCorrectSyntax(String path) {
        // matches() requires the whole string to fit, so trailing text such as "a.b)" fails.
        return PATH_PATTERN.matcher(path).matches();
    }

    private static final Pattern PATH_PATTERN;

    private Collection<CtxModel> ctxAccessModels;

    static {
        String tokenName = "[\\p{L}_][\\p{L}\\p{N}_]*";
        String collectionSelector = "\\[[^]]*\\]";
        // A token is a name with an optional bracket selector; "items[0].name" matches as "items"
        // plus "[0]", then ".name". The selector may be empty ("[]") and can hold anything but
        // ']'.
        String token = "<tokenName>(<collectionSelector>)?".replace("<tokenName>", tokenName).replace("<collectionSelector>", collectionSelector);
        String path = "<token>(\\.<token>)*".replace("<token>", token);
        PATH_PATTERN = Pattern.compile(path);
    }

    public SandboxPathAnalyser(Collection<CtxModel> ctxAccessModels) {
        this.ctxAccessModels = ctxAccessModels;
    }

    /**
     * Union over all models; the set is empty when no model knows the path.
     */
    public Set<CtxAttrType> findCtxAttrTypes(String path) {
        return ctxAccessModels.stream()
                .flatMap(m -> m.findCtxAttrTypes(path).stream())
                .collect(Collectors.toSet());
    }

    public Set<CtxAttrType> findCtxAttrTypesFromRoot(String pathFromRoot) {
        return ctxAccessModels.stream()
                .flatMap(m -> m.findCtxAttrTypesFromRoot(pathFromRoot).stream())
                .collect(Collectors.toSet());
    }
}
