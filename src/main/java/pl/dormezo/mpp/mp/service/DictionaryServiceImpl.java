/*
 * Answers dictionary queries against parameter data, scoped to the current work session from
 * WorkSessionService. Codes and full dictionaries both start from the repository's
 * head-or-in-session dictionary query. The full variant drops head rows that the session
 * overrides, then groups the remaining entries by parameter name into Dictionary objects built
 * from their level-1 values. A single dictionary is resolved through ParameterManager's current
 * parameter. Usages are gathered from the input and output level repositories and kept only for
 * non-archived parameters that are head or belong to the current session.
 */
package pl.dormezo.mpp.mp.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.ParameterView;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryView;
import pl.dormezo.mpp.mp.dao.parameter.level.InputLevelRepository;
import pl.dormezo.mpp.mp.dao.parameter.level.LevelView;
import pl.dormezo.mpp.mp.dao.parameter.level.OutputLevelRepository;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@RequiredArgsConstructor
public class DictionaryServiceImpl implements DictionaryService {

    private final ParameterManager parameterManager;
    private final ParameterRepository parameterRepository;
    private final InputLevelRepository inputLevelRepository;
    private final OutputLevelRepository outputLevelRepository;
    private final ParameterEntryRepository parameterEntryRepository;
    private final WorkSessionService workSessionService;

    @Override
    public List<String> findAllDictionariesCodes() {
        // distinct() collapses names the query returns more than once and keeps the first-seen
        // order.
        return parameterRepository.findAllHeadOrInSessionDictionariesNames(workSessionService.getWorkSessionId())
                .stream()
                .map(ParameterView::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Set<Dictionary> findAllDictionaries() {
        WorkSession workSession = workSessionService.getWorkSession(false);
        int workSessionId = workSessionService.getWorkSessionId();

        // Only the ids of rows that pass the session filter are kept, and these ids decide which
        // entries are loaded below.
        List<Integer> dictionariesIds = parameterRepository.findAllHeadOrInSessionDictionariesNames(workSessionId)
                .stream()
                .filter(upToDateParameterFilter(workSession, workSessionId))
                .map(ParameterView::getId)
                .collect(Collectors.toList());
        HashSet<Dictionary> dictionaries = new HashSet<>();
        // Entries are grouped by parameter name and their level-1 values are collected into a set,
        // so repeated values appear once. If two kept ids share a name, their entries merge into
        // one Dictionary.
        parameterEntryRepository.findByParameterIdIn(dictionariesIds).stream()
                .collect(Collectors.groupingBy(ParameterEntryView::getParameterName,
                        Collectors.mapping(ParameterEntryView::getLevel1, Collectors.toSet())))
                .forEach((k, v) -> dictionaries.add(new Dictionary(k, v)));
        return dictionaries;
    }

    /**
     * With no work session, every row passes. Otherwise a head row is dropped when the session
     * holds a parameter of the same name, so the session copy wins: head "X" plus session "X"
     * keeps only the session row. Non-head rows always pass.
     */
    private Predicate<ParameterView> upToDateParameterFilter(WorkSession workSession, int workSessionId) {
        return parameter -> {
            // -1 means there is no work session
            if (workSessionId == -1)
                return true;
            return !parameter.isHead() || !workSession.parameterInSession(parameter.getName());
        };
    }

    @Override
    public Dictionary findDictionary(String dictionaryName) {
        ParameterDto param = parameterManager.getCurrentParameter(dictionaryName);
        // Returns null both when no current parameter exists under this name and when that
        // parameter is not a dictionary.
        if (param != null && param.isDictionary()) {
            return new Dictionary(dictionaryName,
                    toList(parameterEntryRepository.findByParameterId(param.getId())));
        }
        return null;
    }

    /**
     * Collects level-1 values into a set, so duplicates among the entries appear once.
     */
    private Set<String> toList(List<ParameterEntry> entries) {
        return entries.stream().map(ParameterEntry::getLevel1).collect(Collectors.toSet());
    }

    @Override
    public List<String> findParametersWhichUsesDictionary(String dictionaryName) {
        final int workSessionId = workSessionService.getWorkSessionId();

        ArrayList<String> usages = new ArrayList<>();
        usages.addAll(inputLevelRepository.findAllByType(dictionaryName).stream()
                .filter(view -> isParameterUpToDate(view, workSessionId))
                .map(i -> i.getParameter().getName())
                .collect(Collectors.toList()));
        usages.addAll(outputLevelRepository.findAllByType(dictionaryName).stream()
                .filter(view -> isParameterUpToDate(view, workSessionId))
                .map(o -> o.getParameter().getName())
                .collect(Collectors.toList()));

        // A parameter can match through both an input and an output level, or through several
        // levels, so the combined list is deduplicated in first-seen order.
        return usages.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Archived parameters never count. Head parameters count whatever the session is. Non-head
     * ones count only when their session id equals the current one, so with -1 (no session) only
     * non-head rows stored with -1 would match.
     */
    private boolean isParameterUpToDate(LevelView view, int workSessionId) {
        LevelView.ParameterView param = view.getParameter();
        return !param.isArchive()
                && (param.isHead() || (param.getWorkSessionId() == workSessionId));
    }

}
