/*
 * Describes per-directory states for a stateful directory walk: the visitor calls preVisit,
 * visitFile and postVisit on the state of the directory at hand, and static factories build
 * transition functions that choose a child's state from its last path element. A transition that
 * yields null makes the visitor skip that child.
 */
package pl.dormezo.mpp.utils.files;

import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.automata.AbstractAutomataState;

public abstract class FolderState extends AbstractAutomataState<Path, FolderState> {

    private static final Logger log = LoggerFactory.getLogger(FolderState.class);

    /**
     * Returning SKIP_SUBTREE or SKIP_SIBLINGS here means the visitor never pushes this state, so
     * postVisit is not called for that directory.
     */
    protected abstract FileVisitResult preVisit(Path path);

    protected abstract FileVisitResult postVisit(Path path) throws IOException;

    /**
     * Called on the state of the directory that directly holds the file.
     */
    protected abstract FileVisitResult visitFile(Path file) throws IOException;

    /**
     * The returned mapper yields nextState only for an exact, case-sensitive match on the last
     * path element. It yields null otherwise, and the visitor then skips that directory.
     */
    public static Function<Path, FolderState> createAccept1NameMapper(String dirName, FolderState nextState) {
        return (path) -> {
            String name = getLastElementOrNull(path);
            if (Objects.equals(name, dirName)) {
                return nextState;
            } else {
                return null;
            }
        };
    }

    public static Function<Path, FolderState> createAccept2NamesMapper(String dirName1, FolderState nextState1, String dirName2, FolderState nextState2) {
        return (path) -> {
            String name = getLastElementOrNull(path);
            // dirName1 is tested first, so if both names are equal, nextState1 wins.
            if (Objects.equals(name, dirName1)) {
                return nextState1;
            } else if (Objects.equals(name, dirName2)) {
                return nextState2;
            } else {
                return null; }
        };
    }

    private static String getLastElementOrNull(Path path) {
        try {
            // An IllegalArgumentException from the name lookup is treated like a non-matching
            // name, so the mapper returns null and the directory is skipped.
            return PathUtils.getLastElement(path);
        } catch (IllegalArgumentException e) {
            log.warn("Encountered Zip directory with inaccessible name. Possible cause: directory name is not UTF-8 encoded. Skipping directory. See stack trace:", e);
            return null;
        }
    }
}
