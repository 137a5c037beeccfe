/*
 * Imports a profile's context definition from a snapshot file. It reads the file as UTF-8 and
 * skips it when it is empty; otherwise it parses the text into a BundleDef, has SandboxImporter
 * prepare an action queue for the profile, and saves the queue only when it holds actions. Every
 * failure, whether reading, parsing, preparing or saving, is caught and returned as an ERROR
 * result carrying the exception message, so callers never see an exception from save.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.model.def.BundleDef;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.mp.service.sxtd.importer.ContextActionQueue;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;

public class ContextImportStep {
    private final static Logger log = LoggerFactory.getLogger(ContextImportStep.class);
    private final SandboxImporter sandboxImporter;
    private final SnapshotFileHelper snapshotFileHelper;

    public ContextImportResult save(Path path, String profileCode) {
        log.debug("Starting import context for profile:{} from path:{}", profileCode, path);
        try {
            String text = getText(path);
            // An empty file gives a SKIP result with a localized message and is never parsed, so a
            // blank context is not an error.
            if (text.isEmpty()) {
                log.debug("Profile:{} doesn't have context", profileCode);
                return new ContextImportResult(GeneralImportStatus.SKIP, profileCode,
                        Messages.message("snapshot.import.profile.noContext", new Object[]{profileCode}));
            }
            ContextImportResult result = importContext(text, profileCode);
            log.debug("Context import ended with result:{}", result);
            return result;
        } catch (Exception e) {
            log.error("", e);
            return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    private ContextImportResult importContext(String text, String profileCode) {
        try {
            BundleDef def = new DefinitionParser(text).parse();
            // The guard avoids printing the whole definition when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("importing context from def file: {}", DefinitionPrinter.standardPrinter(def).print());
            }
            ContextActionQueue queue = sandboxImporter.prepare(def, profileCode);
            // A queue with no actions leaves the store untouched, but the result is still OK.
            if (queue.hasActions()) {
                sandboxImporter.save(queue);
            }
            return new ContextImportResult(GeneralImportStatus.OK, profileCode);
        } catch (Exception e) {
            log.error("", e);
            return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    private String getText(Path path) throws IOException {
        byte[] bytes = snapshotFileHelper.readAllBytes(path);
        // The bytes are always decoded as UTF-8; malformed sequences become replacement characters
        // rather than an error.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public ContextImportStep(SandboxImporter sandboxImporter,
                             SnapshotFileHelper snapshotFileHelper) {
        this.sandboxImporter = sandboxImporter;
        this.snapshotFileHelper = snapshotFileHelper;
    }
}
