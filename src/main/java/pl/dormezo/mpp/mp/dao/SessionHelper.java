/*
 * Turns published work-session elements into a set of "code:rvid" strings, so callers can check
 * whether a given parameter or function was published under a filter. Every key overload ends in
 * the same two-argument builder, which keeps keys built from DTOs comparable with keys built from
 * session elements.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionElement;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;

@Service
@RequiredArgsConstructor
public class SessionHelper {

	private final SessionJdbcDao dao;

	/**
	 * Results are cached in worksession.publishedInPeriod, so sessions published later are not
	 * seen while the entry for that filter stays cached. Collecting into a set merges elements
	 * that share code and region version.
	 */
	@Cacheable(cacheNames = "worksession.publishedInPeriod", keyGenerator = "toStringKeyGenerator")
	public Set<String> findPublishedSessionElements(SimpleSessionFilter filter) {

		List<SimpleSessionElement> sessionItems = dao.findPublishedElements(filter);

		return sessionItems.stream()
				.map(SessionHelper::key)
				.collect(Collectors.toSet());
	}

	/**
	 * Code and region version id joined by a colon; for example, code "ABC" with rvid 12 gives
	 * "ABC:12".
	 */
	public static String key(String code, int rvid) {
		return code + ":" + rvid;
	}

	public static String key(ParameterDto parameter) {
		return key(parameter.getCode(), parameter.getRvid());
	}

	public static String key(FunctionDto function) {
		return key(function.getCode(), function.getRvid());
	}

	public static String key(SimpleSessionElement element) {
		return key(element.getElementCode(), element.getRvid());
	}

}
