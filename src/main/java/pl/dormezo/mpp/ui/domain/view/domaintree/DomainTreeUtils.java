/*
 * Static path helpers for DomainTree: they split a path into matchable steps, strip an index to
 * get a collection path, and wrap a step in slashes to form a cache key.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

final class DomainTreeUtils {

    private static final String NOT_WORD_CHARACTER_REGEX = "\\W+";

    private DomainTreeUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: ("/A/", "B[2]") gives "/A/B/", and ("/A/", "B") also gives "/A/B/"; everything from
     * the first "[" is dropped.
     */
    static String getTmpExpandPath(String fullPath, String path) {
        return fullPath + (path.contains("[") ? path.substring(0, path.indexOf("[")) : path) + "/";
    }

    /**
     * Example: "/A/B[2]/" splits on non-word runs into "", "A", "B", "2"; the blank is dropped,
     * giving A, B, 2. The LinkedHashSet keeps the order but keeps a repeated step only once.
     */
    static Set<String> getPathSteps(String fullPathOfNode) {
        String[] pathSteps = fullPathOfNode.split(NOT_WORD_CHARACTER_REGEX);
        return Stream.of(pathSteps)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Examples: "A" gives "/A/", "/A" gives "/A/", "A/" gives "/A/" and "/A/" stays as it is. The
     * steps from getPathSteps contain no "/", so they always take the last branch.
     */
    static String createCorrectPathStructure(String currentPathStep) {
        int indexOfPathSeparator = currentPathStep.indexOf("/");
        int lastIndexOfPathSeparator = currentPathStep.lastIndexOf("/");
        int pathLength = currentPathStep.length();
        String resultPath;
        if (containsFirstAndLastPathSeparator(pathLength, indexOfPathSeparator, lastIndexOfPathSeparator)) {
            resultPath = currentPathStep;
        } else if (containsOnlyFirstPathSeparator(indexOfPathSeparator, lastIndexOfPathSeparator)) {
            resultPath = currentPathStep + "/";
        } else if (containsOnlyLastPathSeparator(pathLength, indexOfPathSeparator, lastIndexOfPathSeparator)) {
            resultPath = "/" + currentPathStep;
        } else {
            resultPath = "/" + currentPathStep + "/";
        }
        return resultPath;
    }

    private static boolean containsFirstAndLastPathSeparator(int pathLength, int indexOf, int lastIndexOf) {
        return indexOf == 0 && lastIndexOf == pathLength - 1;
    }

    private static boolean containsOnlyFirstPathSeparator(int indexOf, int lastIndexOf) {
        return indexOf == 0 && lastIndexOf == 0;
    }

    private static boolean containsOnlyLastPathSeparator(int pathLength, int indexOf, int lastIndexOf) {
        return indexOf == pathLength - 1 && lastIndexOf == pathLength - 1;
    }
}
