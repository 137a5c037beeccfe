/*
 * Imports parameter workbooks read from zip entries, deferring any alias (slave) whose master is
 * not yet stored for its region version. Deferred aliases are kept in slaveCache under the master
 * name they reference. When a parameter whose code equals a cached key is imported, its waiting
 * aliases are imported right after it and then dropped from the cache. Callers feed every entry
 * through importZipEntry and then call finishZipImport once, so that aliases whose master never
 * appeared are reported as failed.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import static pl.dormezo.mpp.utils.Messages.message;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@Slf4j
public class ExcelZipFileParameterImporter extends ParameterExcelImportTemplate {
	/**
	 * Decides whether a master already exists and performs the actual import of each parameter.
	 */
	private final ExcelZipFileParameterService
			zipFileParameterService;
	// aliases waiting for their master, keyed by master name
	private Multimap<String, ParameterDto> slaveCache;

	public ExcelZipFileParameterImporter(ExcelZipFileParameterService zipFileParameterService,
	                                     ParameterExcelDataExtractor dataExcelExtractor,
	                                     ExcelImportProperties importProperties) {
		super(dataExcelExtractor, importProperties);
		this.zipFileParameterService = zipFileParameterService;
		this.slaveCache = ArrayListMultimap.create();
	}

	/**
	 * The entry stream is closed after the single-file import, but the ZipFile itself stays open
	 * and belongs to the caller.
	 */
	public void importZipEntry(ZipFile zipFile, ZipEntry entry, String fileName, String currentProfileCode) throws IOException {
		try (InputStream stream = zipFile.getInputStream(entry)) {
			importSingleFile(stream, fileName, currentProfileCode);
		}
	}

	/**
	 * Run once after the last entry; each alias still cached is recorded as a failed import under
	 * the uploaded zip name and the alias code.
	 */
	public void finishZipImport(String uploadedFilename) {
		if (!slaveCache.isEmpty()) {
			slaveCache.entries().forEach(entry ->
					addMasterNotFoundFailedImportStatus(uploadedFilename, entry.getValue().getCode(), entry.getValue().getMasterName()));
		}
	}

	private void addMasterNotFoundFailedImportStatus(String uploadedFilename, String aliasCode, String masterCode) {
		log.warn("trying to import alias:{}, corresponding master:{} not found", aliasCode, masterCode);
		importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(uploadedFilename, aliasCode,
				message("parametrization.parameters.import.error.alias.master.not.found", masterCode)));
	}

	@Override
	void importParameter(ParameterDto parameter, String filename, ParameterExcelData data, String currentProfileCode) {
		// A slave is deferred only when its master is missing for its own region version; masters,
		// plain parameters and slaves with an existing master are imported at once.
		if (parameter.isSlave() && !zipFileParameterService.existsMaster(parameter.getMasterName(), parameter.getRegionVersion())) {
			log.debug("putting slave:{} in cache for later use", parameter.getCode());
			slaveCache.put(parameter.getMasterName(), parameter);
		} else {
			ParameterImportResult importResult = importParameter(parameter, data, currentProfileCode);
			importResult.resolveImportResult(importStatus, filename);
			// The cache is keyed by master name but probed with the imported code, so aliases are
			// released only when that code equals the name they reference; e.g. alias B naming
			// master A, seen before A, is imported right after A.
			if (slaveCache.containsKey(parameter.getCode())) {
				importCorrespondingSlaves(parameter.getCode(), filename, data, currentProfileCode);
			}
		}

	}

	private void importCorrespondingSlaves(String masterCode, String filename,
	                                       ParameterExcelData data, String currentProfileCode) {
		// Deferred slaves are imported with the filename and Excel data of the file that held
		// their master, not of their own file.
		slaveCache.get(masterCode).forEach(slave -> importSlaveParameter(masterCode, filename, data, slave, currentProfileCode));
		log.debug("removing all slaves for master:{} from cache", masterCode);
		// Removal comes after the loop, because removing keys while iterating the multimap view
		// would break the iteration; once removed, finishZipImport no longer reports these
		// aliases.
		slaveCache.removeAll(masterCode);
	}

	private void importSlaveParameter(String masterCode, String filename, ParameterExcelData data, ParameterDto slave, String currentProfileCode) {
		log.debug("importing slave:{} for master:{}", slave.getCode(), masterCode);
		ParameterImportResult slaveImportResult = importParameter(slave, data, currentProfileCode);
		slaveImportResult.resolveImportResult(importStatus, filename);
	}

	/**
	 * Every import, master or slave, shares the run's detail progress listener.
	 */
	private ParameterImportResult importParameter(ParameterDto parameter, ParameterExcelData data, String currentProfileCode) {
		return zipFileParameterService.importParameter(parameter, data, detailProgressListener, currentProfileCode);
	}
}
