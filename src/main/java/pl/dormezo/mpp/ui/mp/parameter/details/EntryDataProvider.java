/*
 * Serves pages and counts of parameter matrix entries to the details listing, turning UI property
 * filters into a positional level filter and querying the MP service. fetch and count both branch
 * on whether the ParameterInfo is a SlaveParameterInfo, so a page and its total are computed under
 * the same filter. On the slave path a LevelMapper built from the master and slave parameters maps
 * the filter from slave column order into master order, the query runs against the master
 * parameter, and each returned row is mapped back into slave column order.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.Collection;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import io.oblevik.runtime.alias.LevelMapper;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.converter.ParameterDtoConverter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.parameter.slave.ParameterLevelsUtil;

@Service
class EntryDataProvider {

	private static final Logger log = LoggerFactory.getLogger(EntryDataProvider.class);

	private final MpService mpService;

	private ParameterManager parameterManager;

	EntryDataProvider(MpService mpService) {
		this.mpService = mpService;
	}

	/**
	 * Spring injects through this constructor; the one-argument constructor leaves
	 * parameterManager unset, and only the slave path, via getParameter, reads it.
	 */
	@Autowired
	EntryDataProvider(MpService mpService, ParameterManager parameterManager) {
		this.mpService = mpService;
		this.parameterManager = parameterManager;
	}

	Stream<EntryListingDto> fetch(int offset, int batchSize,
			ParameterInfo parameterInfo,
			Collection<PropertyFilterable<?>> filters) {
		log.trace("enter fetch, no: {}, size: {}", offset, batchSize);

		if (parameterInfo instanceof SlaveParameterInfo) {
			return fetchSlaveMatrix(offset, batchSize, parameterInfo, filters);
		} else {
			return fetchStandardMatrix(offset, batchSize, parameterInfo, filters);
		}
	}

	/**
	 * The LevelMapper is built once and used both to reorder the filter and to reorder every
	 * result row, so both directions agree on the same column mapping.
	 */
	private Stream<EntryListingDto> fetchSlaveMatrix(int offset, int batchSize,
			ParameterInfo parameterInfo,
			Collection<PropertyFilterable<?>> filters) {
		SlaveParameterInfo slaveInfo = (SlaveParameterInfo) parameterInfo;
		LevelMapper levelMapper = createLevelMapper(parameterInfo.parameterId, slaveInfo.slaveParameterId);
		MatrixFilter matrixFilter = buildMatrixFilter(parameterInfo.levels, filters, levelMapper);

		return findMatrix(offset, batchSize, parameterInfo, matrixFilter)
				.map(dto -> new EntryListingDto(dto.getId(), reorderMasterToSlaveColumnOrder(levelMapper, dto.getLevels())));
	}

	private Stream<EntryListingDto> fetchStandardMatrix(int offset, int batchSize,
			ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
		MatrixFilter matrixFilter = buildMatrixFilter(parameterInfo.levels, filters);

		return findMatrix(offset, batchSize, parameterInfo, matrixFilter)
				.map(dto -> new EntryListingDto(dto.getId(), dto.getLevels()));
	}

	/**
	 * The query always uses parameterInfo.parameterId, which for a slave is the master id, so the
	 * filter passed in must already be in master column order.
	 */
	private Stream<ParameterEntryDto> findMatrix(int offset, int batchSize, ParameterInfo parameterInfo, MatrixFilter matrixFilter) {
		return mpService.find(parameterInfo.parameterId, matrixFilter, new OffsetPageRequest(offset, batchSize)).stream();
	}

	/**
	 * Builds the same filter as fetch for each branch so that the total matches the rows that
	 * paging returns.
	 */
	int count(ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
		if (parameterInfo instanceof SlaveParameterInfo) {
			SlaveParameterInfo slaveInfo = (SlaveParameterInfo) parameterInfo;
			LevelMapper levelMapper = createLevelMapper(parameterInfo.parameterId, slaveInfo.slaveParameterId);
			return mpService.count(parameterInfo.parameterId, buildMatrixFilter(parameterInfo.levels, filters, levelMapper));
		} else {
			return mpService.count(parameterInfo.parameterId, buildMatrixFilter(parameterInfo.levels, filters));
		}
	}

	private MatrixFilter buildMatrixFilter(Collection<ParameterLevelDto> levels,
			Collection<PropertyFilterable<?>> filters) {
		String[] levelsFilter = createLevelsFilter(levels, filters);

		return new MatrixFilter(levelsFilter);
	}

	private MatrixFilter buildMatrixFilter(Collection<ParameterLevelDto> levels,
			Collection<PropertyFilterable<?>> filters, LevelMapper levelMapper) {
		String[] levelsFilter = createLevelsFilter(levels, filters);

		return new MatrixFilter(reorderSlaveToMasterColumnOrder(levelMapper, levelsFilter));
	}

	/**
	 * Produces one slot per level in the order of levels; slots with no filter stay null.
	 * Non-equality filters are ignored, and a later filter on the same level overwrites an earlier
	 * one. For example, with levels A, B, C and an equality filter on B's unique code with value
	 * x, the result is [null, "x", null].
	 */
	private String[] createLevelsFilter(Collection<ParameterLevelDto> levels,
			Collection<PropertyFilterable<?>> filters) {
		String[] levelsFilter = new String[levels.size()];

		filters.forEach(filter -> {
			if (filter instanceof EqualPropertyFilter) {
				int levelNumber = getLevelNumberByCode(levels, filter.getProperty());
				// getLevelNumberByCode returns levels.size() when no code matches, so this check
				// drops filters on unknown properties.
				if (levelNumber < levelsFilter.length) {
					levelsFilter[levelNumber] = filter.getValue().toString();
				}

			}
		});

		return levelsFilter;
	}

	/**
	 * Codes are compared case-insensitively after ParameterLevelsUtil.getUniqueLevelCode, which
	 * also gets whether the level is an InputLevelDto.
	 */
	private int getLevelNumberByCode(Collection<ParameterLevelDto> levels, String levelCode) {
		int i = 0;
		for (ParameterLevelDto level : levels) {
			if (ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), (level instanceof InputLevelDto)).equalsIgnoreCase(levelCode)) {
				break;
			}
			i++;
		}

		return i;
	}

	private LevelMapper createLevelMapper(int masterId, int slaveId) {
		ParameterDtoConverter paramConverter = new ParameterDtoConverter();

		return new LevelMapper(
				paramConverter.toModel(getParameter(masterId)),
				paramConverter.toModel(getParameter(slaveId == 0 ? masterId : slaveId))
		);
	}

	private ParameterDto getParameter(int pid) {

		return parameterManager.getParameterFromCache(pid);
	}

	/**
	 * Each slave column i lands at master position mapIndex(i); master columns with no slave
	 * column stay null. For example, with 3 master levels, mapIndex(0)=2, mapIndex(1)=0 and
	 * slaveRow ["a", "b"], the result is ["b", null, "a"].
	 */
	private String[] reorderSlaveToMasterColumnOrder(LevelMapper levelMapper, String[] slaveRow) {
		int masterMappingLength = levelMapper.getMasterLevelCnt();

		String[] masterRow = new String[masterMappingLength];
		for (int i = 0; i < levelMapper.getSlaveLevelCnt(); ++i) {
			masterRow[levelMapper.mapIndex(i)] = slaveRow[i];
		}
		return masterRow;
	}

	/**
	 * This is the inverse of reorderSlaveToMasterColumnOrder. With the same mapping and masterRow
	 * ["b", "z", "a"], it yields ["a", "b"], and master column 1 is dropped.
	 */
	private String[] reorderMasterToSlaveColumnOrder(LevelMapper levelMapper, String[] masterRow) {
		int slaveMappingLength = levelMapper.getSlaveLevelCnt();
		String[] slaveRow = new String[slaveMappingLength];
		for (int i = 0; i < slaveMappingLength; ++i) {
			slaveRow[i] = masterRow[levelMapper.mapIndex(i)];
		}
		return slaveRow;
	}

	static class ParameterInfo {

		private int parameterId;
		/**
		 * These levels set the slot order of the filter; on the slave path that filter is then
		 * reordered slave to master, so these levels are read in slave column order.
		 */
		private Collection<ParameterLevelDto> levels;

		ParameterInfo(int parameterId, Collection<ParameterLevelDto> levels) {
			this.parameterId = parameterId;
			this.levels = levels;
		}
	}

	static class SlaveParameterInfo extends ParameterInfo {

		private int slaveParameterId;

		/**
		 * The slave id comes before the master id; the master id becomes parameterId, against
		 * which queries run.
		 */
		SlaveParameterInfo(int slaveParameterId, int masterParameterId,
				Collection<ParameterLevelDto> levels) {
			super(masterParameterId, levels);
			this.slaveParameterId = slaveParameterId;
		}
	}
}
