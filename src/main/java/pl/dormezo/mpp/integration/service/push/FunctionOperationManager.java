/*
 * Applies one pushed function operation and reports the outcome as a PushResponseDto. resolve
 * dispatches on the operation kind. Create and update both switch the user's profile when the
 * value names a different one. They then check whether a function with that code already exists,
 * build a FunctionDto through FunctionResolver and import it; the two differ only in which
 * existence case yields WARN. Delete works by numeric id, does no profile switch and only marks
 * the function for deletion. A profile switch made here is not undone in this class, so it stays
 * in force for later operations in the same push.
 */
package pl.dormezo.mpp.integration.service.push;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;
import pl.dormezo.mpp.integration.model.plugin.FunctionValue;
import pl.dormezo.mpp.integration.model.plugin.OperationDto;
import pl.dormezo.mpp.integration.model.plugin.PushResponseDto;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service
class FunctionOperationManager {

  @Autowired
  private FunctionManager functionManager;
  @Autowired
  private PerspectiveProvider perspectiveProvider;
  @Autowired
  private FunctionResolver functionResolver;

  @Autowired
  private MessageUtil messageUtil;

  @Autowired
  private ProfileChanger profileChanger;


  PushResponseDto resolve(int operationId, OperationDto functionOperation) {
    switch (functionOperation.getOp()) {
      case CREATE:
        return resolveCreateOperation(operationId, functionOperation.getValue());
      case UPDATE:
        return resolveUpdateOperation(operationId, functionOperation.getValue());
      case DELETE:
        return resolveDeleteOperation(operationId, functionOperation.getId());
      default:
        // Any other kind ends here; the caller catches the exception and turns it into an ERROR
        // response for this operation.
        throw new UnsupportedOperationException("operation " + functionOperation.getOp() + " not implemented");
    }

  }


  private PushResponseDto resolveCreateOperation(int operationId, FunctionValue value) {
    if (isDifferentProfileThanCurrent(value.getProfile())) {
      profileChanger.changeProfile(value.getProfile());
    }
    // Existence is read before the import so that it reflects the state prior to this push;
    // checked afterwards it would always be true.
    boolean functionExists = functionExists(value.getCode());
    importFunction(value);
    // Create still imports over an existing function, and that case only downgrades the result to
    // WARN.
    if (functionExists) {
      return new PushResponseDto(operationId, ResultStatus.WARN,
        messageUtil.getDefaultMessage("push.operation.create.function.exists", value.getCode()));
    } else {
      return new PushResponseDto(operationId, ResultStatus.OK);
    }
  }

  private boolean isDifferentProfileThanCurrent(String functionProfile) {
    // A null profile means keep the current one, and a matching code skips a needless switch.
    return functionProfile != null && !StringUtils.equals(functionProfile, LoginHelper.getCurrentProfileCode());
  }

  /** imports the function; warns when it did not exist before */
  private PushResponseDto resolveUpdateOperation(int operationId, FunctionValue value) {
    if (isDifferentProfileThanCurrent(value.getProfile())) {
      profileChanger.changeProfile(value.getProfile());
    }
    boolean functionExists = functionExists(value.getCode());
    importFunction(value);
    if (functionExists) {
      return new PushResponseDto(operationId, ResultStatus.OK);
    } else {
      return new PushResponseDto(operationId, ResultStatus.WARN,
        messageUtil.getDefaultMessage("push.operation.update.function.not.exits", value.getCode()));
    }
  }


  private boolean functionExists(String functionCode) {
    return perspectiveProvider.getFunction(functionCode, LoginHelper.getCurrentUserName(), null) != null;
  }

  private void importFunction(FunctionValue functionValue) {
    FunctionDto function = functionResolver.resolveFunction(functionValue);
    // The target profile is read at call time, after any switch made by the caller.
    functionManager.importFunction(function, LoginHelper.getCurrentProfileCode());
  }


  private PushResponseDto resolveDeleteOperation(int operationId, int functionId) {
    // A missing id is reported as WARN rather than thrown, so the rest of the push goes on.
    if (!functionManager.exists(functionId)) {
      return new PushResponseDto(operationId, ResultStatus.WARN,
        messageUtil.getDefaultMessage("push.operation.delete.function.not.exists", functionId));
    }

    functionManager.markFunctionToDelete(functionId);
    return new PushResponseDto(operationId, ResultStatus.OK);
  }


}
