/*
 * Runs after a snapshot import to remove elements the import made obsolete. It asks a
 * CleaningDataProvider for candidates and stops at once if there are none. It then searches usages
 * of the candidates with a reader over the import configuration and passes the verified search
 * result to the cleaner. Finally it writes that same result back into the import result through
 * the enricher. The searcher decides what is actually removed, not the raw candidate list.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import io.oblevik.runtime.engine.util.Printer;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.PostImportProcessor;

@Service
public class CommonPostImportProcessor implements PostImportProcessor {

    private static final Logger log = LoggerFactory.getLogger(CommonPostImportProcessor.class);

    private final CleaningDataProvider dataProvider;
    private final SnapshotGlobalSearcher snapshotGlobalSearcher;
    private final SnapshotCleaner snapshotCleaner;
    private final SearchElementsResultEnricher searchElementsResultEnricher;

    @Override
    public void afterImport(
        ImportConfiguration configuration,
        SnapshotImportResult snapshotImportResult,
        String currentProfileCode
    ) throws ExecutionException, InterruptedException {

        List<Parameterisable> elementsForRemoval = dataProvider.findElementsForRemoval(configuration, snapshotImportResult);

        // Spring's CollectionUtils.isEmpty treats null as empty, so a provider returning null also
        // ends processing without searching or deleting.
        if (CollectionUtils.isEmpty(elementsForRemoval)) {
            log.debug("no elements for removal found, ending post import processor");
            return;
        }

        log.info("elements for removal: {}", Printer.print(elementsForRemoval, "for removal"));

        // The search scope comes from the import configuration, wrapped in a
        // SnapshotImportConfigurationReader, and from the current profile. Its result, not
        // elementsForRemoval, is what later steps act on.
        SnapshotSearchResult verifiedResults = snapshotGlobalSearcher.searchUsagesOf(elementsForRemoval,
            new SnapshotImportConfigurationReader(configuration), currentProfileCode);

        snapshotCleaner.deleteElements(verifiedResults, currentProfileCode);

        // Enrichment runs only after deletion has been requested, so the reported result describes
        // the same set the cleaner was given.
        searchElementsResultEnricher.enrichResult(snapshotImportResult, verifiedResults);

    }

    public CommonPostImportProcessor(CleaningDataProvider dataProvider,
                                     SnapshotGlobalSearcher snapshotGlobalSearcher,
                                     SnapshotCleaner snapshotCleaner,
                                     SearchElementsResultEnricher searchElementsResultEnricher) {
        this.dataProvider = dataProvider;
        this.snapshotGlobalSearcher = snapshotGlobalSearcher;
        this.snapshotCleaner = snapshotCleaner;
        this.searchElementsResultEnricher = searchElementsResultEnricher;
    }

}
