/*
 * Runs one superpack import as a Runnable. It installs the security context it was built with,
 * hands the file to PackNodes, and on any exception records the message on that same PackNodes as
 * a system interruption. It then logs elapsed time and resets the context.
 */
package pl.dormezo.mpp.superpack.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;

public class BasicImportTask implements Runnable {

    private SecurityContext sc;
    private PackNodes packNodes;
    private SuperpackFile superpackFile;

    private static final Logger log = LoggerFactory.getLogger(BasicImportTask.class);

    @Override
    public void run() {
        // The context is set before the import so the import runs under it, and the finally block
        // resets it whether or not the import fails.
        SecurityHelper.setSecurityContext(sc);
        long start = System.currentTimeMillis();
        try {
            packNodes.execute(superpackFile);
        } catch (Exception e) {
            log.error("", e);
            // Exceptions are logged and not rethrown.
            packNodes.setInterruptedBySystem(e.getMessage());
        } finally {
            // Integer division truncates milliseconds to whole seconds, e.g. 2999 ms logs 2.
            log.info("Total import time: {}", (System.currentTimeMillis() - start) / 1000);
            SecurityHelper.resetSecurityContext();
        }
    }

    public BasicImportTask(SecurityContext sc, PackNodes packNodes, SuperpackFile superpackFile) {
        this.sc = sc;
        this.packNodes = packNodes;
        this.superpackFile = superpackFile;
    }
}
