/*
 * Runs a superpack import with no user interface and reports everything through the logger. It
 * builds a SuperpackFile from a path, and its progress listeners log each file and each step.
 * Problems and properties errors are written to the log, and properties are not displayed. execute
 * times the whole pack run and turns any exception into a system interruption on the PackNodes
 * status.
 */
package pl.dormezo.mpp.superpack.imports;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;

public class BasicSuperpackImporter extends AbstractSuperpackImporter {
    private static final Logger log = LoggerFactory.getLogger(BasicSuperpackImporter.class);

    public BasicSuperpackImporter(String path, ServiceProvider serviceProvider) {
        super(new SuperpackFile(path), serviceProvider);
    }

    @Override
    protected void execute(PackNodes packNodes) {
        long start = System.currentTimeMillis();
        try {
            // Runs every collected step against the archive given to the constructor.
            packNodes.execute(superpackFile);
        } catch (Exception e) {
            log.error("", e);
            // Records the failure on the pack's import status, so the exception does not reach
            // processPack's generic incorrect-file handler.
            packNodes.setInterruptedBySystem(e.getMessage());
        } finally {
            // Placed in finally so the elapsed time is logged whether the run succeeded or failed.
            log.info("Total import time: {} ms", (System.currentTimeMillis() - start));
        }
    }

    @Override
    protected IntegerProgressListener initDetailProgressListener() {
        // Lambda form of IntegerProgressListener that logs each step as current/all.
        return (current, all) -> log.info("next step ({}/{})", current, all);
    }

    @Override
    protected ProgressListener initProgressListener() {
        return new ProgressListener() {
            @Override
            public void nextFile(String message) {
                log.info("resolving next file:{}", message);
            }

            @Override
            public void nextFile(String loadingFile, int totalFiles) {
                log.info("resolving next file:{}, total number of files:{}", loadingFile, totalFiles);
            }
        };
    }

    @Override
    public void presentPropertiesErrors(List<String> problems) {
        // Logs the header at info and each problem at error level, one line per problem.
        log.info("properties error:");
        for (String problem : problems) {
            log.error(problem);
        }
    }

    @Override
    public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController propertiesController) {

    }

    @Override
    public void presentProblemMessageAndStop(String message) {
        log.error("problem occurred:{}", message);
    }
}
