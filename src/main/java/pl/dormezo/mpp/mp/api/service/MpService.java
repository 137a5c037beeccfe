/*
 * Declares the parameter and function queries: evaluating a parameter by code, loading definitions
 * by int id (pid for parameters, fid for functions), paged listing and counting, reading rows, and
 * export. Many methods take a profile code explicitly, while the matrix methods count, find and
 * truncateRows take a pid and a MatrixFilter instead.
 */
package pl.dormezo.mpp.mp.api.service;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * MP service
 */
public interface MpService {

  /**
   * Takes the profile code explicitly rather than from the context.
   */
  ParamValue get(String code, String profileCode, ParamContext context);

  ParameterDto getParameterDefinition(int pid);

  ParameterDto getParameterDefinitionFromDB(int pid);

  FunctionDto getFunctionDefinitionFromDB(int fid);

  /**
   * Uses the same pid and filter as find, so it can supply the total when paging through find.
   */
  int count(int pid, MatrixFilter filter);

  /**
   * Takes the same pid and filter as count; the Pageable selects the page.
   */
  List<ParameterEntryDto> find(int pid, MatrixFilter filter, Pageable pageable);

  List<String> findDistinctLevelValues(String paramCode, String levelCode, String profileCode);

  /**
   * Each count method pairs with a find method (countParameters with findParameters,
   * countFunctions with findFunctions, countFlows with findFlows) and takes the same filter and
   * profile code, without a Pageable.
   */
  int countParameters(ParamFilter filter, String profileCode);

  List<ParameterDto> findParameters(ParamFilter filter, Pageable pageable, String profileCode);

  List<FunctionDto> findFunctions(FunctionFilter filter, Pageable pageable, String profileCode);

  int countFunctions(FunctionFilter filter, String profileCode);

  List<FunctionDto> findFlows(FunctionFilter filter, Pageable pageable, String profileCode);

  int countFlows(FunctionFilter filter, String profileCode);

  /**
   * Takes the same pid and MatrixFilter pair as count and find.
   */
  void truncateRows(int pid, MatrixFilter filter);

  /**
   * Takes the whole ParameterDto rather than a pid, together with an entry transformer, a progress
   * notifier and an action for after the rows are read.
   */
  void readRows(ParameterDto parameter, ParameterEntryTransformer transformer,
      IntegerProgressListener.ProgressNotifier progressNotifier,
      IAfterReadRowsAction afterReadAction);

  List<String> getInputLevels(String profileCode);

  /**
   * Returns a Stream, which can be consumed only once.
   */
  Stream<ParameterDto> getParamsToExport(ParamFilter filter, String profileCode);

  /**
   * Also returns a Stream, so it can be consumed only once, like getParamsToExport.
   */
  Stream<FunctionDto> getFunctionsToExport(FunctionFilter filter, String profileCode);

  /**
   * Returns ids only, unlike the Stream-returning export methods. Besides the filter and profile
   * code, it takes a region code and a selected version.
   */
  List<Integer> getMultiParamToExport(String profileCode, String regionCode, String selectedVersion,
      ParamFilter filter);

  List<Integer> getMultiFunctionToExport(String profileCode, String regionCode, String selectedVersion,
      FunctionFilter filter);

  /**
   * Boxed return type. The region-ignoring variant below wraps its result in Optional instead.
   */
  Integer findIdByCode(String code);

  Optional<Integer> findIdByCodeIgnoreRegion(String code);

  ParameterDto getCurrentParameter(String code);
}
