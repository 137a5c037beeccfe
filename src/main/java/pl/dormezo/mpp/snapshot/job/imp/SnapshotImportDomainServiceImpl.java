package pl.dormezo.mpp.snapshot.job.imp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

@Service
class SnapshotImportDomainServiceImpl implements SnapshotImportDomainService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportDomainServiceImpl.class);

    private final SnapshotDomainImporter snapshotDomainImporter;

    @Override
    public DomainImportResult importDomain(String currentProfileCode, DomainDefinition definition, boolean removeNotImported) {
        log.debug("importing domain for profile: {}", currentProfileCode);
        log.trace("domain definition: {}", definition);

        // The second constructor argument is always false here; every import from this service is
        // marked as a snapshot import with multiple versions.
        ImportConfiguration importConfiguration = new ImportConfiguration(removeNotImported, false, currentProfileCode)
                .setSnapshotImport(true)
                .withMultipleVersionsImport();

        DomainImportContext domainImportContext = DomainImportContext.of(definition, importConfiguration);
        log.debug("domain configuration: {}", importConfiguration);

        // Never throws; any failure comes back as an ERROR result, so callers must check the
        // status.
        DomainImportResult importResult = tryImportDomain(domainImportContext);

        log.debug("domain import result: {}", importResult);

        return importResult;
    }

    /**
     * Method that try to import domain. If any error has occured during import, it will be logged.
     * @param domainImportContext context of domain import
     * @return import result. <br/>
     * Case with ERROR will be when any exception is catched
     * Ohterwise normal import result will be returned
     */
    private DomainImportResult tryImportDomain(DomainImportContext domainImportContext){
        // The call goes through the transactional importer bean, so this catch sits outside its
        // transaction boundary.
        try {
            return snapshotDomainImporter.importDomain(domainImportContext);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The message is null when the exception carries none.
            return new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
        }
    }

    public SnapshotImportDomainServiceImpl(SnapshotDomainImporter snapshotDomainImporter) {
        this.snapshotDomainImporter = snapshotDomainImporter;
    }
}
