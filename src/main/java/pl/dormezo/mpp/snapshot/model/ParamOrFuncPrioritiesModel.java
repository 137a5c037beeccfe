/*
 * Collects, in a set, zip-style paths of parameter definition files derived from a global root
 * path.
 */
package pl.dormezo.mpp.snapshot.model;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public final class ParamOrFuncPrioritiesModel {

    private final Set<String> priorities = new HashSet<>();

    public void add(ParameterDtoAdapter param, Path globalPath) {
        final Path path = param.getDefinitionPath(globalPath);
        priorities.add(toZipPath(path));
    }

    private String toZipPath(Path path) {
        final String fullPath = path.toString();
        final String zipPath  = fullPath.substring(fullPath.indexOf("@"));
        return zipPath.replaceAll("\\\\", "/");
    }

    /**
     * Adds to the existing entries rather than replacing them.
     */
    public void setPriorities(Set<String> paths) {
        priorities.addAll(paths);
    }

    public Set<String> getPriorities() {
        return priorities;
    }
}
