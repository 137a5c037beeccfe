/*
 * Fills in the input and output levels of the given parameters with a single repository call. It
 * gathers their ids and fetches the levels grouped by parameter id. Each level is then added to
 * its parameter according to its type.
 */
package pl.dormezo.mpp.mp.service.parameter.level;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;

/**
 * Default implementation of {@link ParameterLevelService}.
 */
@Service
public class ParameterLevelServiceImpl implements ParameterLevelService {

	private static final Logger log = LoggerFactory.getLogger(ParameterLevelServiceImpl.class);

	/**
	 * Passed to getLevels as its second argument on every call.
	 */
	private static final int FETCH_SIZE = 200;
	private final ParameterLevelRepository parameterLevelRepository;

	/**
	 * Default constructor.
	 *
	 * @param parameterLevelRepository repository for parameters levels.
	 */
	@Autowired
	public ParameterLevelServiceImpl(ParameterLevelRepository parameterLevelRepository) {
		this.parameterLevelRepository = parameterLevelRepository;
	}

	@Override
	public void populateParametersLevels(List<ParameterDto> parametersList) {
		List<Integer> parametersIds = buildParametersIdsList(parametersList);
		log.debug("populating levels in parameters:{}", Arrays.toString(parametersIds.toArray()));
		// One lookup covers the whole list. A parameter with no levels gets an empty collection
		// from the Guava multimap, so the inner loop simply does nothing.
		Multimap<Integer, ParameterLevelDto> multiMap = parameterLevelRepository.getLevels(parametersIds, FETCH_SIZE);
		for (ParameterDto parameter : parametersList) {
			for (ParameterLevelDto level : multiMap.get(parameter.getId())) {
				// The two checks are separate rather than else-if, so a level of both types is
				// added to both lists, and a level of neither type is skipped.
				if (level instanceof InputLevelDto) {
					parameter.addInputLevel((InputLevelDto) level);
				}
				if (level instanceof OutputLevelDto) {
					parameter.addOutputLevel((OutputLevelDto) level);
				}
			}
		}
	}

	private List<Integer> buildParametersIdsList(List<ParameterDto> parametersList) {
		// Ids keep the list order and any duplicates, and the list is presized to the parameter
		// count.
		List<Integer> parametersIds = new ArrayList<>(parametersList.size());
		for (ParameterDto parameterDto : parametersList) {
			parametersIds.add(parameterDto.getId());
		}
		return parametersIds;
	}
}
