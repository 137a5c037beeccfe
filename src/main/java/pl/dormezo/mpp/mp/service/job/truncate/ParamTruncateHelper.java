/*
 * Selects, for one parameter group, the entries that fall outside a retention window.
 * findParamsToArchive puts the group's entries into buckets by region version id, with null
 * counted as 0, and passes each bucket to selectToRemove. selectToRemove drops head entries and
 * entries of open sessions, sorts the rest newest first by last update, and judges each one by its
 * rank. The limits minTail and maxTail and the age threshold are fixed at construction and used
 * for every bucket.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;

/**
 * Detects which ParameterDto entries should be removed from database table.
 */
public class ParamTruncateHelper {

    private final ParameterGroup group;
    private final int minTail;
    private final int maxTail;
    private final Set<Integer> openSessions;
    private final Date threshold;

    /**
     * maxInterval should be given in millis
     */
    public ParamTruncateHelper(ParameterGroup group, Date sysdate, int minTail, int maxTail, long maxIntervalMillis, Set<Integer> openSessions) {
        this.group = group;
        this.minTail = minTail;
        this.maxTail = maxTail;
        this.openSessions = openSessions;
        // An entry counts as old when it was updated before sysdate minus the interval; for
        // example, sysdate 10:00 and 3600000 ms give a threshold of 09:00.
        this.threshold = new Date(sysdate.getTime() - maxIntervalMillis);
    }

    public ParamTruncateHelper(ParameterGroup group, Date sysdate, ParamTruncateRule rule, Set<Integer> openSessions) {
        this.group = group;
        this.openSessions = openSessions;

        this.minTail = rule.getMinTail();
        this.maxTail = rule.getMaxTail();
        // The rule's interval object derives the threshold from sysdate, instead of a millisecond
        // count.
        this.threshold = rule.getMaxInterval().before(sysdate);
    }

    /**
     * Organizes ParameterDto's by version into lists and then selects entries to remove for each version separately
     */
    public List<ParameterDto> findParamsToArchive() {
        List<ParameterDto> list = new LinkedList<>();
        // HashMultimap keeps a set per key, so equal DTOs under one version collapse into one, and
        // versions are visited in no set order.
        Multimap<Integer, ParameterDto> map = HashMultimap.create();

        for (ParameterDto p : group.getAll()) {
            // Entries with no region version id share the bucket of id 0.
            int rvid = p.getRegionVersionId() != null ? p.getRegionVersionId() : 0;
            map.put(rvid, p);
        }

        for (Integer rvid : map.keySet()) {
            Collection<ParameterDto> rvParams = map.get(rvid);
            List<ParameterDto> toRemove = selectToRemove(new ArrayList<>(rvParams));
            list.addAll(toRemove);
        }

        return list;
    }

    /**
     * Returns list of given rvParams that doesn't fit into minTail/maxTail criteria or too old.
     */
    public List<ParameterDto> selectToRemove(List<ParameterDto> rvParams) {
        List<ParameterDto> result = new LinkedList<>();

        // Ranks are only meaningful inside one version, so mixed input throws instead of being
        // processed.
        assertAllHaveTheSameVersion(rvParams);

        List<ParameterDto> candidates = rejectUntouchable(rvParams);  // skip heads and params of open sessions

        // shouldRemove needs a rank above minTail, so with minTail or fewer candidates nothing can
        // be removed and the sort is skipped.
        if (candidates.size() > minTail) {  // avoid sort if count is small

            sortCandidates(candidates);  // descending from the latest

            int position = 0;
            for (ParameterDto p : candidates) {
                // Rank is 1-based, and rank 1 is the most recently updated candidate.
                position++;
                if (shouldRemove(p, position)) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    private boolean shouldRemove(ParameterDto p, int position) {
        // The newest minTail entries are always kept. Example with minTail 2, maxTail 5 and 7
        // candidates: ranks 1 and 2 are kept, ranks 3 to 5 are removed only if they are older than
        // the threshold, and ranks 6 and 7 are removed regardless of age.
        return position > minTail && (position > maxTail || p.getLastUpdate().before(threshold));
    }

    private void assertAllHaveTheSameVersion(List<ParameterDto> params) {
        if (params.isEmpty()) return;

        Integer rvid = params.get(0).getRegionVersionId();
        for (ParameterDto p : params) {
            if (!Objects.equals(p.getRegionVersionId(), rvid)) {
                throw new OblevikIllegalStateException("assertion failed: all params in truncate job have to belong to the same version");
            }
        }
    }

    private List<ParameterDto> rejectUntouchable(Collection<ParameterDto> params) {
        List<ParameterDto> candidates = new ArrayList<>();

        for (ParameterDto p : params) {
            // Heads and entries whose session is still open are never candidates, and they do not
            // take up minTail places.
            if (!p.isHead() && !openSessions.contains(p.getSessionId())) {
                candidates.add(p);
            }
        }
        return candidates;
    }

    private void sortCandidates(List<ParameterDto> candidates) {
        // Reversed operands give a descending order, newest first.
        candidates.sort((p1, p2) -> p2.getLastUpdate().compareTo(p1.getLastUpdate()));
    }

}
