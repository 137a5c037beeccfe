/*
 * Answers whether a master parameter with the given name exists by picking one of four repository
 * queries. A negative work session id selects the head queries; otherwise the session-aware
 * queries get the id. A null region version selects the overloads without a region; otherwise the
 * DTO is first converted to the domain RegionVersion.
 */
package pl.dormezo.mpp.mp.service.parameter.alias;

import javax.validation.constraints.NotNull;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
@AllArgsConstructor
public class MasterExistenceChecker {

    private static final Logger log = LoggerFactory.getLogger(MasterExistenceChecker.class);

    private final ParameterRepository parameterRepository;
    private final WorkSessionService workSessionService;
    /**
     * Built here rather than injected, so the all-args constructor takes only the repository and
     * the work session service.
     */
    private final RegionVersionConverter converter = new RegionVersionConverter();

    public boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersion) {
        log.debug("checking master:{} existence in region version:{}", masterName, regionVersion);
        int sessionId = workSessionService.getWorkSessionId();
        // Any negative id is treated as no active work session.
        if (sessionId < 0) {
            if (regionVersion == null) {
                return parameterRepository.isHeadMasterPresent(masterName);
            } else {
                return parameterRepository.isHeadMasterPresent(masterName, convertRegionVersionDtoToModel(regionVersion));
            }
        } else {
            if (regionVersion == null) {
                return parameterRepository.isMasterPresentConsiderSession(masterName, sessionId);
            } else {
                return parameterRepository.isMasterPresentConsiderSession(masterName, convertRegionVersionDtoToModel(regionVersion), sessionId);
            }
        }
    }
    private RegionVersion convertRegionVersionDtoToModel(RegionVersionDto regionVersionDto) {
        // Null maps to null, though existsMaster only calls this with a non-null region version.
        return Objects.isNull(regionVersionDto) ? null : converter.toModel(regionVersionDto);
    }
}
