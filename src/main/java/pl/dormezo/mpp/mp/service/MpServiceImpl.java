/*
 * Answers parameter and function queries for MpService callers by delegating to repositories,
 * DAOs, search services and caches, and converting entities to DTOs on the way out. Value lookups
 * go through paramService. When nothing is found for fully specified input levels, a warning is
 * recorded on the Context result. Definitions come from paramCacheManager, while the FromDB
 * variants read repositories inside read-only transactions. Search, count and export lookups run
 * inside sessionBinder.computeWithBoundSession, and distinct level values are memoized in
 * queryCache by parameter id and level number.
 */
package pl.dormezo.mpp.mp.service;

import io.oblevik.runtime.engine.core.ParameterValueNotFoundException;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.function.FunctionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterMatrixDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.MpQueryCache;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.query.QueryKey;
import pl.dormezo.mpp.mp.manager.query.StringList;
import pl.dormezo.mpp.mp.service.converter.FunctionConverter;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.converter.ParameterEntryConverter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.search.FunctionSearchService;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamServiceImpl;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Service
public class MpServiceImpl implements MpService {

    private static final Logger log = LoggerFactory.getLogger(MpServiceImpl.class);

    private ParameterRepository parameterRepository;

    private ParameterMatrixDao matrixDao;

    private ParamSearchService paramSearchService;

    private FunctionRepository functionRepository;

    /**
     * Built here rather than injected, so every find call on this bean uses this one converter
     * instance.
     */
    private ParameterEntryConverter entryConverter = new ParameterEntryConverter();

    private ParameterManager parameterManager;

    @Autowired
    private FunctionConverter functionConverter;

    @Autowired
    private ParameterConverter paramConverter;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private FunctionSearchService functionSearchService;

    @Autowired
    private MpQueryCache queryCache;

    @Autowired
    private ParamService paramService;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private ParameterEntryRepository parameterEntryRepository;

    @Autowired
    private WorkSessionBinder sessionBinder;

    @Autowired
    private ContextTypesDefinitionService contextTypesDefinitionService;

    /**
     * Leaves parameterRepository, matrixDao, paramSearchService, functionRepository and
     * parameterManager null, so methods that use them need an instance from the other constructor.
     */
    public MpServiceImpl() {
    }

    @Autowired
    public MpServiceImpl(
            ParameterRepository parameterRepository,
            ParameterMatrixDao matrixDao,
            ParamSearchService paramSearchService,
            FunctionRepository functionRepository,
            ParameterManager parameterManager) {
        this.parameterRepository = parameterRepository;
        this.matrixDao = matrixDao;
        this.paramSearchService = paramSearchService;
        this.functionRepository = functionRepository;
        this.parameterManager = parameterManager;
    }

    @Override
    public ParamValue get(String paramCode, String profileCode, ParamContext ctx) {
        // clear() runs on a Context before the lookup, so whatever it resets does not carry over
        // from an earlier call that used the same context object.
        if (ctx instanceof Context) {
            ((Context) ctx).clear();
        }

        ParamValue value = null;
        // A missing value is logged and swallowed, so value stays null and the method returns null
        // instead of propagating ParameterValueNotFoundException.
        try {
            value = paramService.get(paramCode, ctx, profileCode);
        } catch (ParameterValueNotFoundException e) {
            log.trace("", e);
            log.debug("{}", e.getMessage());
        }

        // The warning is added only for a Context whose every level value is non-null. For levels
        // {{"A","B"}} with no value found a warning is added; for {{"A",null}} the method just
        // returns null.
        if (value == null && ctx instanceof Context && notnull(ctx.getLevelValues())) {
            ((Context) ctx).getResult()
                    .addWarning("Param [%s] value not found for input levels: %s", paramCode,
                            Arrays.deepToString(ctx.getLevelValues()));
        }
        return value;
    }

    /**
     * True only for a non-null array in which no element of any inner row is null. An empty outer
     * array gives true, because noneMatch on an empty stream is true.
     */
    private boolean notnull(Object[][] array) {
        if (array == null) {
            return false;
        }
        return Arrays.stream(array).flatMap(Arrays::stream).noneMatch(Objects::isNull);
    }

    @Override
    public ParameterDto getParameterDefinition(int pid) {
        // Served from paramCacheManager, whereas getParameterDefinitionFromDB reads the repository
        // directly.
        return paramCacheManager.get(pid);
    }

    @Override
    @Transactional(readOnly = true)
    public ParameterDto getParameterDefinitionFromDB(int pid) {
        // An unknown id throws OblevikIllegalStateException here, while
        // getFunctionDefinitionFromDB returns null for an unknown id.
        Parameter param = parameterRepository.findById(pid).orElseThrow(() -> new OblevikIllegalStateException("Missing parameter by id: " + pid));
        return paramConverter.toDto(param);
    }

    @Override
    @Transactional(readOnly = true)
    public FunctionDto getFunctionDefinitionFromDB(int id) {
        Function f = functionRepository.findOne(id);
        if (f != null) {
            return functionConverter.toDto(f);
        }
        return null;
    }

    @Override
    public int count(int paramId, MatrixFilter filter) {
        // Id 0 returns 0 without querying matrixDao.
        if (paramId == 0) {
            return 0;
        }
        return matrixDao.count(paramId, filter, true);
    }

    @Override
    public List<ParameterEntryDto> find(int pid, MatrixFilter filter, Pageable page) {
        List<ParameterEntry> result = parameterEntryRepository.find(pid, filter, page);
        List<ParameterEntryDto> dtos = entryConverter.toDto(result);
        // The definition comes from the cache, and only parameters with external storage get their
        // cells resolved, on the already converted DTO list that is returned.
        ParameterDto def = getParameterDefinition(pid);
        if (def.hasExternalStorage()) {
            parameterJdbcDao.resolveExternalCells(def, dtos);
        }
        return dtos;
    }

    @Override
    @LogExecutionTime
    public List<String> findDistinctLevelValues(String paramCode, String levelCode, String profileCode) {
        log.debug("searching for distinct level values, param={}, level={}, profileCode={}", paramCode, levelCode, profileCode);
        ParameterDto param = getParameter(paramCode, profileCode);

        // A level code the parameter does not define yields an empty list without touching the
        // cache or the DAO.
        Integer levelNo = param.getLevelNo(levelCode);
        if (levelNo == null) {
            return Collections.emptyList();
        }
        // The key holds only the parameter id and level number, not profileCode, so two profiles
        // resolving to the same parameter share one cached list.
        QueryKey key = new QueryKey(param.getId(), levelNo);
        StringList values = queryCache.get(key);
        // On a miss the values are loaded from matrixDao once and stored. Later calls with the
        // same key return the cached StringList without a query.
        if (values == null) {
            values = new StringList(matrixDao.findLevelValues(param.getId(), levelNo));
            queryCache.put(key, values);
        }
        log.debug("found {} distinct values", values.size());
        return values.getValue();
    }

    private ParameterDto getParameter(String paramCode, String profileCode) {
        // The parameter is resolved through perspectiveProvider inside the same session-binding
        // wrapper the search and count methods use.
        return sessionBinder.computeWithBoundSession(false, () -> perspectiveProvider.getParameter(paramCode, profileCode));
    }

    @Override
    public int countParameters(ParamFilter filter, String profileCode) {
        return sessionBinder.computeWithBoundSession(false, () -> paramSearchService.count(filter, profileCode));
    }

    @Override
    public List<ParameterDto> findParameters(ParamFilter filter, Pageable page, String profileCode) {
        return sessionBinder.computeWithBoundSession(false, () -> paramSearchService.find(filter, page, profileCode));
    }

    @Override
    public List<FunctionDto> findFunctions(FunctionFilter filter, Pageable page, String profileCode) {
        return sessionBinder.computeWithBoundSession(false, () -> functionSearchService.find(filter, page, profileCode));
    }

    @Override
    public int countFunctions(FunctionFilter filter, String profileCode) {
        return sessionBinder.computeWithBoundSession(false, () -> functionSearchService.count(filter, profileCode));
    }

    @Override
    public List<FunctionDto> findFlows(FunctionFilter filter, Pageable page, String profileCode) {
        // The return value of withType is not used, so the FLOW type is set on the caller's filter
        // object itself and stays on it after the call.
        filter.withType(FunctionType.FLOW.code());
        return sessionBinder.computeWithBoundSession(false, () -> functionSearchService.find(filter, page, profileCode));
    }

    @Override
    public int countFlows(FunctionFilter filter, String profileCode) {
        filter.withType(FunctionType.FLOW.code());
        return sessionBinder.computeWithBoundSession(false, () -> functionSearchService.count(filter, profileCode));
    }

    @Override
    @Transactional
    public void truncateRows(int paramId, MatrixFilter filter) {
        matrixDao.truncate(paramId, filter);
    }

    @Override
    public void readRows(ParameterDto srcParam, ParameterEntryTransformer transformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction doAction) {
        parameterEntryRepository.readRows(srcParam, transformer, progressNotifier, doAction, false);
    }

    /**
     * @return Wszystkie definicje poziomów wejściowych, które występują we wszystkich parametrach.
     * Pola parametru mogą się powtarzać.
     */
    @Override
    public List<String> getInputLevels(String profileCode) {
        // Each level adds its code and then, if non-empty, its property. Parameters with levels
        // {A, property "x"} and {B} and a second parameter with {A} give [A, x, B, A].
        List<String> result = new ArrayList<>();
        // An empty ParamFilter with one page of Integer.MAX_VALUE rows fetches every parameter
        // visible to the profile in a single call.
        for (ParameterDto dto : findParameters(new ParamFilter(), PageRequest.of(0, Integer.MAX_VALUE), profileCode)) {
            for (InputLevelDto level : dto.getInputLevels()) {
                result.add(level.getCode());
                if (StringUtils.isNotEmpty(level.getProperty())) {
                    result.add(level.getProperty());
                }
            }
        }
        return result;
    }

    @Override
    public Stream<ParameterDto> getParamsToExport(ParamFilter filter, String profileCode) {
        // The full list is loaded first and only then streamed, so the returned stream is not lazy
        // over the search.
        return findParameters(filter, PageRequest.of(0, Integer.MAX_VALUE), profileCode)
                .stream();
    }

    @Override
    public Stream<FunctionDto> getFunctionsToExport(FunctionFilter filter, String profileCode) {
        return findFunctions(filter, PageRequest.of(0, Integer.MAX_VALUE), profileCode)
                .stream();
    }

    @Override
    public List<Integer> getMultiParamToExport(String profileCode, String regionCode, String selectedVersion, ParamFilter filter) {
        // The version-based search and the mapping to ids both run inside the bound session, so
        // only ids leave it.
        return sessionBinder.computeWithBoundSession(false, () -> getParamsIdToExport(profileCode, regionCode, selectedVersion, filter));
    }

    private List<Integer> getParamsIdToExport(String profileCode, String regionCode, String selectedVersion, ParamFilter filter) {
        return paramSearchService.findAllByVersion(profileCode, regionCode, selectedVersion, filter)
                .stream()
                .map(ParameterDto::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<Integer> getMultiFunctionToExport(String profileCode, String regionCode, String selectedVersion, FunctionFilter filter) {
        return sessionBinder.computeWithBoundSession(false, () -> getFunctionsIdToExport(profileCode, regionCode, selectedVersion, filter));
    }

    private List<Integer> getFunctionsIdToExport(String profileCode, String regionCode, String selectedVersion,
                                         FunctionFilter filter){
        return functionSearchService.findAllByVersion(profileCode,regionCode, selectedVersion, filter)
                .stream()
                .map(FunctionDto::getId)
                .collect(Collectors.toList());
    }

    /**
     * Package-private setter that replaces the paramService used by get.
     */
    void setParamService(ParamServiceImpl paramService) {
        this.paramService = paramService;
    }

    @Override
    public Integer findIdByCode(String code) {
        return parameterRepository.findIdByName(code);
    }

    @Override
    public Optional<Integer> findIdByCodeIgnoreRegion(String code) {
        return parameterRepository.findIdByNameIgnoreRegion(code);
    }

    @Override
    public ParameterDto getCurrentParameter(String parameterName) {
        return parameterManager.getCurrentParameter(parameterName);
    }
}
