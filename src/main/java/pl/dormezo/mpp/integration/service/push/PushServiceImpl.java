/*
 * Runs a batch of pushed operations inside the user's work session and returns one response per
 * operation, in input order. The session is bound for the whole loop, and each operation is
 * dispatched by element type. Afterwards the session is unbound and the profile that was current
 * at the start is restored, even when the loop throws.
 */
package pl.dormezo.mpp.integration.service.push;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;
import pl.dormezo.mpp.integration.model.plugin.OperationDto;
import pl.dormezo.mpp.integration.model.plugin.PushDto;
import pl.dormezo.mpp.integration.model.plugin.PushResponseDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class PushServiceImpl implements PushService {

  private static final Logger log = LoggerFactory.getLogger(PushServiceImpl.class);

  private final WorkSessionService workSessionService;
  private final FunctionOperationManager functionOperationManager;
  private final ProfileChanger profileChanger;

  @Autowired
  public PushServiceImpl(WorkSessionService workSessionService,
                         FunctionOperationManager functionOperationManager, ProfileChanger profileChanger) {
    this.workSessionService = workSessionService;
    this.functionOperationManager = functionOperationManager;
    this.profileChanger = profileChanger;
  }

  /** {@inheritDoc} */
  @Override
  public Collection<PushResponseDto> addElementsToWorkSession(Collection<PushDto> operations) {
    if (log.isTraceEnabled()) {
      log.trace("adding elements:{}", operations);
    }

    // Captured before any operation runs, because function operations may switch the profile.
    String initialProfileCode = LoginHelper.getCurrentProfileCode();

    WorkSession workSession = workSessionService.getWorkSession(true);
    log.debug("using work session with id:{}", workSession.getId());
    // resolveOperation turns any Exception into a response, so the list gets one entry per input,
    // and an empty input yields an empty list.
    Collection<PushResponseDto> responses = new ArrayList<>(operations.size());
    try {
      SessionManager.bind(workSession);
      for (PushDto operation : operations) {
        responses.add(resolveOperation(operation));
      }
    } finally {
      SessionManager.unbind();
      // returns to initial profile after push work is finished
      profileChanger.changeProfile(initialProfileCode);
    }
    return responses;
  }


  private PushResponseDto resolveOperation(PushDto operation) {
    OperationDto operationDetails = operation.getDetails();
    try {
      PushResponseDto dto;
      switch (operationDetails.getType()) {
        case FUNCTION:
          dto = functionOperationManager.resolve(operation.getId(), operationDetails);
          break;
        default:
          // Only FUNCTION elements are handled; other types reach the catch below and become ERROR
          // responses.
          throw new UnsupportedOperationException("push element for type " + operationDetails.getType() + " not implemented yet");
      }
      return dto;

    } catch (Exception e) {
      // Failures are logged and answered with ERROR and the exception message, so one bad
      // operation does not stop the rest of the batch.
      log.error("", e);
      return new PushResponseDto(operation.getId(), ResultStatus.ERROR, e.getMessage());
    }

  }
}
