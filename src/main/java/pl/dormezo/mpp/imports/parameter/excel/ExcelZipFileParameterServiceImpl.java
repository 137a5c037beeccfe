/*
 * Implements the zip importer's parameter service by pure delegation, with no state beyond the two
 * collaborators that Spring injects through the Lombok constructor, whose arguments follow the
 * field order below.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.parameter.alias.MasterExistenceChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Passes master lookups to MasterExistenceChecker and imports to the Excel facade. Each lookup
 * result is logged at debug level, so missing-master decisions can be traced.
 */
@Slf4j
@Service
@AllArgsConstructor
public class ExcelZipFileParameterServiceImpl implements ExcelZipFileParameterService {
	/**
	 * Both collaborators are final and set once at construction, so one instance can serve
	 * repeated imports.
	 */
	private final ParameterExcelImportFacade excelImportFacade;
	private final MasterExistenceChecker masterExistenceChecker;

	@Override
	public boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersion) {
		// The checker's answer is returned unchanged; logging only records it.
		boolean exists = masterExistenceChecker.existsMaster(masterName, regionVersion);
		// The region version is not marked @NotNull, and SLF4J prints a null argument as "null"
		// rather than failing.
		log.debug("master param:{} in region version:{} exists? {}", masterName, regionVersion, exists);
		return exists;
	}

	@Override
	public ParameterImportResult importParameter(@NotNull ParameterDto parameter, @NotNull ParameterExcelData data, IntegerProgressListener detailProgressListener, @NotNull String currentProfileCode) {
		// The facade's result and any progress reporting through the listener come back to the
		// caller untouched.
		return excelImportFacade.importParameter(parameter, data, detailProgressListener, currentProfileCode);
	}
}
