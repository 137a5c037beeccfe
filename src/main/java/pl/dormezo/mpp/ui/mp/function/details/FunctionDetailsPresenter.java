/*
 * UI-scoped presenter for the "/functions/function" route that resolves which FunctionDto to show
 * from ShowEventParameters and installs a FunctionDetails view as main content. Two entry paths
 * exist: an OpenElementDto from the tree or details, possibly forced active from history, and a
 * ParameterFilterDto from the global filter. Along the way it sets the shared archive flag that
 * FunctionDetails later reads to enable buttons. A work session is bound for the lookups and
 * always unbound in finally.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.Recent;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Function details presenter.
 *
 */
@SpringComponent
@UIScope
@Recent
@Navigateable("/functions/function")
public class FunctionDetailsPresenter extends CommonFunctionDetailsPresenter implements ShowablePresenter {

    private final FunctionNameInputValidator functionNameInputValidator;

    public FunctionDetailsPresenter(final FunctionNameInputValidator functionNameInputValidator) {
        this.functionNameInputValidator = functionNameInputValidator;
    }

    @Override
    public void showView(final ShowEventParameters parameters) {
        // Reset on every call because archive is presenter state shared across navigations; the
        // lookup steps below may set it back to true.
        archive = false;

        FunctionDto f = null;
        WorkSession session = workSessionService.getWorkSession(false);
        try {
            // Binding happens inside the try so the finally unbinds even when the null check below
            // throws.
            SessionManager.bind(session);
            if (parameters.getOther() instanceof OpenElementDto) {
                //clicked on tree or function details
                f = getFunctionDto(parameters);

                // A function opened normally whose head version is a different record not made in
                // this session is shown as archive, and the incoming DTO is flagged forcedArchive.
                if (f != null && isHeadChangedByOtherSession(f, session)) {
                    archive = true;
                    ((OpenElementDto) parameters.getOther()).setForcedArchive(archive);
                }
                // Stored only for the tree path; the filter path leaves any previous
                // openElementDto in place.
                openElementDto = (OpenElementDto) parameters.getOther();
            } else if (parameters.getOther() instanceof ParameterFilterDto) {
                //clicked on global filter element
                f = getFilteredFunctionDto(parameters);
            }
            if (f == null) {
                // Navigation is marked forbidden before throwing, so the caller's parameters
                // already carry the block.
                parameters.setNavigationForbidden(true);
                throw new NullPointerException("function dto not passed in");
            }

            // Without read access no view is built; the user gets a warning and navigation is
            // forbidden.
            if (tagService.hasReadAccess(f)) {
                view = new FunctionDetails(this, f, functionNameInputValidator);
                UIUtils.setMainContent(view);
            } else {
                Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
                parameters.setNavigationForbidden(true);
            }


        } finally {
            SessionManager.unbind();
        }
    }

    private FunctionDto getFilteredFunctionDto(final ShowEventParameters parameters) {
        final ParameterFilterDto filter = (ParameterFilterDto) parameters.getOther();
        // Only the single function code is taken from the deserialized filter and looked up in the
        // current profile.
        FunctionFilters funFilter = filterSerializator.deserializeFun(filter.getFilter());
        return perspectiveProvider.getFunction(funFilter.getSingleFunctionCode(), getCurrentProfileCode());
    }

    private FunctionDto getFunctionDto(final ShowEventParameters parameters) {
        final OpenElementDto openElementDto = (OpenElementDto) parameters.getOther();
        FunctionDto f;
        //workflow from history (filters or global filters) show function filtered - archive
        //prioritary workflow for history
        if (parameters.isForceActive()) {
            f = perspectiveProvider.getFunction(openElementDto.getSelectedElementName(), getCurrentProfileCode());
            if (f == null) {
                f = functionManager.getFunction(((OpenElementDto) parameters.getOther()).getSelectedElementId());
                archive = true;
                parameters.setOther(new OpenElementDto(openElementDto.getSelectedElementId(), openElementDto.getSelectedElementName(), -1));
            } else {
                parameters.setOther(new OpenElementDto(openElementDto.getSelectedElementId(), openElementDto.getSelectedElementName(), openElementDto.getSelectedElementId()));
            }
        } else {
            // Ordinary path: load by id and take the archive flag from the incoming DTO.
            f = functionManager.getFunction(openElementDto.getSelectedElementId());
            archive = ((OpenElementDto) parameters.getOther()).isArchive();
        }
        return f;
    }

    private boolean isHeadChangedByOtherSession(final FunctionDto f, final WorkSession session) {
        FunctionDto headFunction = perspectiveProvider.getHeadFunction(f.getCode(), getCurrentProfileCode());
        // True only when not already archive, a head exists with a different id, and either no
        // session was bound or the current session id differs from the function's. Example: shown
        // id 10, head id 12, function session 5, current session 7 gives true.
        return !archive && headFunction != null && headFunction.getId() != f.getId()
                && (session == null || workSessionService.getWorkSession(false).getId() != f.getSessionId());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        // Showing a function never changes the tree path.
        return UpdateTreeParameters.createUnchangedPath();
    }


}
