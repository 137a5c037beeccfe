/*
 * Loads one element's work-session history, or its count, from WorkSessionElementDao, passing
 * WorkSessionStatus.REJECTED to both queries so the list and the count use the same status
 * condition. For parameter elements each row is enriched from the parameter cache and the SHA-1
 * digest service; rows of other types come back as the DAO returned them.
 */
package pl.dormezo.mpp.ui.worksession.elements.history;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.dao.WorkSessionElementDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;

@Component
@RequiredArgsConstructor
class SessionElementHistoryProvider {

  private final WorkSessionElementDao workSessionElementDao;
  private final ParamCacheManager paramCacheManager;
  private final ParamSha1Service sha1Service;

  List<WorkSessionElementHistoryDto> findHistoryOfElement(
      String elementCode, MpElementType type, PageRequest pageRequest) {
    List<WorkSessionElementHistoryDto> history =
        workSessionElementDao.findHistoryOfElement(
            elementCode, type, WorkSessionStatus.REJECTED, pageRequest);
    if (type == MpElementType.PARAMETER) {
      // parameters missing from the cache are marked as archived, the rest get their digest
      for (WorkSessionElementHistoryDto dto : history) {
        // The element id doubles as the parameter id for both the cache lookup and the digest
        // lookup.
        int pid = dto.getElementId();
        ParameterDto param = paramCacheManager.get(pid);
        if (param == null) {
          dto.setArchive(true);
        } else {
          // The digest is requested only after the cache has returned the parameter.
          dto.setDigest(sha1Service.getParamSha1(pid).getSha1());
        }
      }
    }
    return history;
  }

  long countHistoryOfElement(String elementCode, MpElementType type) {
    return workSessionElementDao.countHistoryOfElement(
        elementCode, type, WorkSessionStatus.REJECTED);
  }
}
