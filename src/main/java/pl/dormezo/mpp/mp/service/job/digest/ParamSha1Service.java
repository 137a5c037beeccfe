/*
 * Contract for computing, reading and storing parameter SHA-1 values, per parameter id, per DTO
 * rows, or for a set of ids.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;

public interface ParamSha1Service {

	ParamSha1 calculateParamSha1(int paramId);

	ParamSha1 getParamSha1(int paramId);

	String calculateRowsSha1(ParameterDto parameterDto);

	void calculateAndUpdateParamSha1(Set<Integer> parametersId);

}
