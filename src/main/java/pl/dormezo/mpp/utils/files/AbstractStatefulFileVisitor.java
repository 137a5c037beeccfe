/*
 * Keeps a stack of FolderState objects while a file tree is walked, so each directory is handled
 * by a state derived from its parent's state. preVisitDirectory asks the state on top of the stack
 * for the next state and pushes it. visitFile hands each file to the state of the directory that
 * contains it. postVisitDirectory pops that state again. Subclasses supply the handling for
 * directories with no known state and for failed files and directories.
 */
package pl.dormezo.mpp.utils.files;

import javax.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStatefulFileVisitor implements FileVisitor<Path> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The top of the stack is the state of the directory being walked. The bottom entry is the
     * pre-walk state pushed by the constructor, and a balanced walk never pops it.
     */
    private Deque<FolderState> folderStates = new ArrayDeque<>();

    protected AbstractStatefulFileVisitor(@NotNull FolderState startingFolderState) {
        // Initial state that maps the first visited directory to the starting state
        FolderState beforeWalkState = new BasicFolderState();
        beforeWalkState.setStateChangeFunction(dir -> startingFolderState);
        folderStates.push(beforeWalkState);
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // The top is still the parent's state here, because this directory's own state is pushed
        // only below.
        FolderState parentState = peekCurrentState(dir);
        FolderState nextState = parentState.getNextState(dir);
        if (nextState == null) {
            onUnknownSubFolderState(dir, parentState);
            return FileVisitResult.SKIP_SUBTREE;
        } else {
            FileVisitResult visitResult = nextState.preVisit(dir);
            // The walker calls no postVisitDirectory for a directory whose preVisit returned
            // SKIP_SUBTREE or SKIP_SIBLINGS, so pushing here would leave a state that is never
            // popped.
            if (visitResult == FileVisitResult.SKIP_SUBTREE || visitResult == FileVisitResult.SKIP_SIBLINGS) {
                // Keep the last state while skipping
            } else {
                folderStates.push(nextState);
            }
            return visitResult;
        }
    }

    protected abstract void onUnknownSubFolderState(Path dir, FolderState parentState);

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // If the walk starts at a plain file, the top is the pre-walk BasicFolderState, which just
        // continues.
        FolderState folderState = peekCurrentState(file);
        return folderState.visitFile(file);
    }

    @Override
    public final FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        return onVisitFileFailure(file, exc);
    }

    protected abstract FileVisitResult onVisitFileFailure(Path file, IOException exc) throws IOException;

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {

        // The state is popped before exc is checked, so the stack stays balanced even when the
        // directory failed; on failure the state's postVisit is not called.
        FolderState state = popCurrentState(dir);

        if(exc == null) {
            return state.postVisit(dir);
        } else {
            return onVisitDirectoryFailure(dir, exc);
        }
    }

    protected abstract FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) throws IOException;

    private FolderState peekCurrentState(Path path) {
        verifyCurrentStateExists(path);
        return folderStates.peek();
    }

    private FolderState popCurrentState(Path path) {
        verifyCurrentStateExists(path);
        return folderStates.pop();
    }

    private void verifyCurrentStateExists(Path path) {
        // An empty stack here means the pops have outrun the pushes, which an unbalanced subclass
        // override could cause.
        if (folderStates.isEmpty()) {
            log.error("Current folder state is not available when visiting path '{}'", path);
            throw new IllegalStateException("Current folder state is not available");
        }
    }

    private static class BasicFolderState extends FolderState {
        @Override
        protected FileVisitResult preVisit(Path path) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            return FileVisitResult.CONTINUE;
        }
    }

}
