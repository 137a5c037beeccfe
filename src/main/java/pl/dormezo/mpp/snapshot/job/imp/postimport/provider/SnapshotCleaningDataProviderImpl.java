/*
 * Merges the removal candidates from three qualified providers (function, flow and parameter) into
 * one list. As the @Primary CleaningDataProvider, it is the bean injected wherever that interface
 * is requested without a qualifier.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.CleaningDataProvider;

@Service
@Primary
class SnapshotCleaningDataProviderImpl implements CleaningDataProvider {
    private final CleaningDataProvider functionRemovableDataProvider;
    private final CleaningDataProvider flowRemovableDataProvider;
    private final CleaningDataProvider parameterRemovableDataProvider;

    /**
     * Each qualifier names a specific provider bean. Without them the three parameters would be
     * ambiguous, because this class is itself a CleaningDataProvider.
     */
    @Autowired
    SnapshotCleaningDataProviderImpl(@Qualifier("functionDataProvider") CleaningDataProvider functionRemovableDataProvider,
                                     @Qualifier("flowDataProvider") CleaningDataProvider flowRemovableDataProvider,
                                     @Qualifier("parameterDataProvider") CleaningDataProvider parameterRemovableDataProvider) {
        this.functionRemovableDataProvider = functionRemovableDataProvider;
        this.flowRemovableDataProvider = flowRemovableDataProvider;
        this.parameterRemovableDataProvider = parameterRemovableDataProvider;
    }

    @Override
    public List<Parameterisable> findElementsForRemoval(ImportConfiguration importConfiguration,
                                                        SnapshotImportResult snapshotImportResult) {
        // Results are appended in the order function, flow, parameter, and duplicates across
        // providers are kept. If any delegate throws, the exception propagates and no partial list
        // is returned.
        List<Parameterisable> elementsForRemoval = new ArrayList<>();
        elementsForRemoval.addAll(functionRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        elementsForRemoval.addAll(flowRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        elementsForRemoval.addAll(parameterRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        return elementsForRemoval;
    }
}
