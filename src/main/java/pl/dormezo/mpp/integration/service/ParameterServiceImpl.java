/*
 * Serves parameter operations for the integration API: opening a parameter for editing, and
 * reading a parameter's metadata either from a work session or from the head version.
 * getParameterMetadata chooses the source by session id and records problems as HyperonApiResult
 * entries on the response instead of throwing. While it reads from a session, it keeps that
 * session bound through SessionManager. Both read paths resolve through ParameterResolver and
 * convert with a new ParameterDtoConverter.
 */
package pl.dormezo.mpp.integration.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.HyperonElementIdentifier;
import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;
import pl.dormezo.mpp.integration.model.parameter.HyperonApiParameterDto;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataResponse;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.service.parameter.ParameterDtoConverter;
import pl.dormezo.mpp.integration.service.parameter.ParameterResolver;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class ParameterServiceImpl implements ParameterService {

	private final ParameterManager parameterManager;
	private final WorkSessionService workSessionService;
	private final ParameterResolver parameterResolver;
	private final MessageUtil messages;

	@Autowired
	public ParameterServiceImpl(ParameterManager parameterManager, WorkSessionService workSessionService, ParameterResolver parameterResolver, MessageUtil messages) {
		this.parameterManager = parameterManager;
		this.workSessionService = workSessionService;
		this.parameterResolver = parameterResolver;
		this.messages = messages;
	}

	@Override
	public int addParameterToWorkSession(String paramCode) {
		// Starts an edit of the parameter for the current user through ParameterManager and
		// returns the id of the ParameterDto it hands back.
		ParameterDto parameter = parameterManager.beginEdit(paramCode, true, LoginHelper.getCurrentUserName());
		return parameter.getId();
	}

	@Override
	public HyperonParameterMetadataResponse getParameterMetadata(int sid, ParameterIdentifier parameterIdentifier) {
		HyperonParameterMetadataResponse response = new HyperonParameterMetadataResponse();
		// A sid of 0 selects the head parameter; any other value, including a negative one, is
		// treated as a work session id.
		if(getParameterFromSession(sid)) {
			HyperonApiResult checkWorkSessionResult = checkOpenWorkSession(sid);
			// The check result is added even on success, so in session mode the response always
			// carries it.
			response.add(checkWorkSessionResult);
			if(workSessionExists(checkWorkSessionResult)) {
				WorkSession session = getOpenWorkSession(sid);
				// The session stays bound for the whole resolve and convert, and the finally block
				// unbinds it even when either step throws.
				SessionManager.bind(session);
				try {
					HyperonApiParameterDto parameter = getSessionParameter(session, parameterIdentifier);
					// A missing session parameter becomes an error entry naming the identifier,
					// and this method then sets no parameter DTO on the response.
					if (parameter == null) {
						response.add(new HyperonApiResult()
								.withErrorMessage(messages.getDefaultMessage("parameter.api.not.found", parameterIdentifier))
						);
					} else {
						response.setParameterDto(parameter);
					}
				} finally {
					SessionManager.unbind();
				}
			}
		} else {
			response.setParameterDto(getHeadParameter(parameterIdentifier));
		}
		return response;
	}

	private boolean getParameterFromSession(int sid) {
		// Zero marks a request without a work session.
		return sid != 0;
	}

	private HyperonApiResult checkOpenWorkSession(int sid) {
		WorkSession session = workSessionService.get(sid);
		if(session == null) {
			return new HyperonApiResult()
					.withErrorMessage(messages.getDefaultMessage("validation.session.not.found", sid));
		}
		return new HyperonApiResult();
	}

	private boolean workSessionExists(HyperonApiResult checkWorkSessionResult) {
		// Only an OK overall status counts as an existing session; checkOpenWorkSession adds an
		// error message when the session lookup returns null.
		return checkWorkSessionResult.getOverallStatus() == ResultStatus.OK;
	}

	private WorkSession getOpenWorkSession(int sid) {
		return workSessionService.get(sid);
	}

	private HyperonApiParameterDto getSessionParameter(WorkSession session, ParameterIdentifier parameterIdentifier) {
		return new ParameterDtoConverter().convert(parameterResolver.getParameter(session, convertToElementIdentifier(parameterIdentifier)));
	}

	private HyperonElementIdentifier convertToElementIdentifier(ParameterIdentifier parameterIdentifier) {
		// Code and version are passed through unchanged for both the session and head lookups.
		return HyperonElementIdentifier.createParameterIdentifier(parameterIdentifier.getCode(), parameterIdentifier.getVersion());
	}

	private HyperonApiParameterDto getHeadParameter(ParameterIdentifier parameterIdentifier) {
		return new ParameterDtoConverter().convert(parameterResolver.getHeadParameter(convertToElementIdentifier(parameterIdentifier)));
	}

}
