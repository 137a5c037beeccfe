/*
 * Presenter for the function edit screen. showView works out which FunctionDto to edit from the
 * show event, adds the profile's default tag, and builds a FunctionEdit view from a
 * FunctionEditValueHolder. That holder hands the view this presenter, the optional edit request
 * and the validators. The view then calls back into cancel, showFunction, getStatus, isWriteAccess
 * and getUserMissingWriteRights. The request and view fields are state shared across these calls,
 * and both access checks read the view's bound function, so showView must have run before they are
 * used.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDtoValidator;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.SkipBack;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;

/**
 * UI-scoped Spring bean, so each Vaadin UI gets one instance, and its request and view fields
 * outlive a single showView call.
 */
@SpringComponent
@UIScope
@Navigateable("/functions/function")
@SkipBack
public class FunctionEditPresenter extends CommonFunctionDetailsPresenter implements ShowablePresenter {

    private final FunctionDtoValidator functionDtoValidator;
    private final SonarService sonarService;
    private final TagAccessService tagAccessService;
    private final TagAuthFacade tagAuthFacade;
    private final FunctionNameInputValidator functionNameInputValidator;

    /**
     * Set only when showView receives an EditFunctionRequest. It is null until the first such
     * request, and the other showView branches leave it holding whatever an earlier call stored.
     */
    private EditFunctionRequest request;

    /**
     * Keeps the injected collaborators for the view and the access checks; tagService, eventBus,
     * view and getsExistingFunction are inherited from the superclass.
     */
    @Autowired
    public FunctionEditPresenter(FunctionDtoValidator functionDtoValidator, SonarService sonarService,
                                 TagAccessService tagAccessService, TagAuthFacade tagAuthFacade,
                                 FunctionNameInputValidator functionNameInputValidator, GuiStorage guiStorage) {

        this.functionDtoValidator = functionDtoValidator;
        this.sonarService = sonarService;
        this.tagAccessService = tagAccessService;
        this.tagAuthFacade = tagAuthFacade;
        this.functionNameInputValidator = functionNameInputValidator;
    }

    /**
     * Creates and shows cloned or new function to edit
     */
    @Override
    public void showView(ShowEventParameters parameters) {
        FunctionDto functionDto;

        // There are three cases. An EditFunctionRequest supplies its input function and is kept
        // for cancel. A bare FunctionDto, for example a cloned function, is edited directly. No
        // payload starts an empty new FunctionDto. Any other payload type fails with
        // ClassCastException on the cast.
        if (parameters.getOther() instanceof EditFunctionRequest) {
            request = (EditFunctionRequest) parameters.getOther();
            functionDto = request.getInputFunction();
        } else if (parameters.getOther() != null) {
            functionDto = (FunctionDto) parameters.getOther();
        } else {
            functionDto = new FunctionDto();
        }

        // Adds the current profile's default tag for new functions to the list returned by
        // getCategories, unless the list already contains an equal tag, so reopening the same DTO
        // does not add it twice. When no default tag is found, the list is left unchanged.
        List<TagDto> functionTags = functionDto.getCategories();
        tagService.findDefaultTagForNewFunction(getCurrentProfileCode())
                .filter(tagDto -> !functionTags.contains(tagDto))
                .ifPresent(functionTags::add);

        createFunctionEditView(functionDto);
    }

    private void createFunctionEditView(FunctionDto functionDto) {
        // request is null here when the view was opened without an EditFunctionRequest.
        FunctionEditValueHolder valueHolder = new FunctionEditValueHolder(this, request, functionDtoValidator, sonarService, functionDto, functionNameInputValidator);
        // The new view replaces the inherited view field, which isWriteAccess and
        // getUserMissingWriteRights read.
        view = new FunctionEdit(valueHolder);
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Editing leaves the current path in the navigation tree unchanged.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Shows the function in other view
     */
    void showFunction(FunctionDto functionDto) {
        Event showEvent = Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(functionDto.getId(), functionDto.getCode(), functionDto.getId()));
        eventBus.fireEvent(showEvent);
    }

    /**
     * Ends editing of the given function. An active edit request's listener is told first: it gets
     * null when the function is new (isNewObject) and the old function otherwise. Navigation then
     * goes back when possible; otherwise a new function leads to the function list and an existing
     * one to its details view.
     */
    public void cancel(FunctionDto oldFunction) {
        if (request != null) {
            request.getListener().functionChange(oldFunction.isNewObject() ? null : oldFunction);
        }

        if (isNavigateBackPossible()) {
            processBack();
        } else {
            if (oldFunction.isNewObject()) {
                eventBus.fireEvent(Event.newShowEvent(FunctionListPresenter.class));
            } else {
                showFunction(oldFunction);
            }
        }
    }

    /**
     * Gets status.
     *
     * @param functionName the function name
     * @return the status information about function name
     */
    @Override
    public ExistenceStatus getStatus(String functionName) {
        // Delegates to the inherited getsExistingFunction helper.
        return this.getsExistingFunction.getStatus(functionName);
    }

    @Override
    public void processBack() {
        // Does nothing when back navigation is not possible; cancel checks the same condition
        // before calling this.
        if (isNavigateBackPossible()) {
            eventBus.fireBackNoSkip();
        }
    }

    /**
     * Users with the SUPERPACK_IMPORT right get write access, and the tag check is then skipped by
     * short-circuit. Otherwise the tag access service decides from the function currently bound in
     * the view, so the view must already exist.
     */
    boolean isWriteAccess() {
        return UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT) || tagAccessService.checkFunWriteRight(view.getBoundedFunction());
    }

    /**
     * Rights the user lacks to modify the function bound in the view, as computed by the tag auth
     * facade; needs the view that showView creates.
     */
    Set<String> getUserMissingWriteRights() {
        return tagAuthFacade.getUserMissingRightsToModifyFunction(view.getBoundedFunction());
    }

    /**
     * Immutable bundle of what FunctionEdit needs from the presenter, built anew on each showView;
     * equals, hashCode and toString cover all six fields.
     */
    static final class FunctionEditValueHolder {

        private final FunctionEditPresenter presenter;

        private final EditFunctionRequest request;

        private final FunctionDtoValidator functionDtoValidator;

        private final SonarService sonarService;

        private final FunctionDto bean;

        private final FunctionNameInputValidator functionNameInputValidator;

        public FunctionEditValueHolder(FunctionEditPresenter presenter, EditFunctionRequest request, FunctionDtoValidator functionDtoValidator, SonarService sonarService, FunctionDto bean, FunctionNameInputValidator functionNameInputValidator) {
            this.presenter = presenter;
            this.request = request;
            this.functionDtoValidator = functionDtoValidator;
            this.sonarService = sonarService;
            this.bean = bean;
            this.functionNameInputValidator = functionNameInputValidator;
        }

        public FunctionEditPresenter getPresenter() {
            return presenter;
        }

        public EditFunctionRequest getRequest() {
            return request;
        }

        public FunctionDtoValidator getFunctionDtoValidator() {
            return functionDtoValidator;
        }

        public SonarService getSonarService() {
            return sonarService;
        }

        public FunctionDto getBean() {
            return bean;
        }

        public FunctionNameInputValidator getFunctionNameInputValidator() {
            return functionNameInputValidator;
        }

        /**
         * Two holders are equal only if each field is null in both or equal by its own equals.
         * Fields are compared in declaration order, stopping at the first mismatch.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FunctionEditPresenter.FunctionEditValueHolder)) return false;
            final FunctionEditPresenter.FunctionEditValueHolder other = (FunctionEditPresenter.FunctionEditValueHolder) o;
            final Object thisPresenter = this.getPresenter();
            final Object otherPresenter = other.getPresenter();
            if (thisPresenter == null ? otherPresenter != null : !thisPresenter.equals(otherPresenter)) return false;
            final Object thisRequest = this.getRequest();
            final Object otherRequest = other.getRequest();
            if (thisRequest == null ? otherRequest != null : !thisRequest.equals(otherRequest)) return false;
            final Object thisFunctionDtoValidator = this.getFunctionDtoValidator();
            final Object otherFunctionDtoValidator = other.getFunctionDtoValidator();
            if (thisFunctionDtoValidator == null ? otherFunctionDtoValidator != null : !thisFunctionDtoValidator.equals(otherFunctionDtoValidator))
                return false;
            final Object thisSonarService = this.getSonarService();
            final Object otherSonarService = other.getSonarService();
            if (thisSonarService == null ? otherSonarService != null : !thisSonarService.equals(otherSonarService))
                return false;
            final Object thisBean = this.getBean();
            final Object otherBean = other.getBean();
            if (thisBean == null ? otherBean != null : !thisBean.equals(otherBean)) return false;
            final Object thisFunctionNameInputValidator = this.getFunctionNameInputValidator();
            final Object otherFunctionNameInputValidator = other.getFunctionNameInputValidator();
            if (thisFunctionNameInputValidator == null ? otherFunctionNameInputValidator != null : !thisFunctionNameInputValidator.equals(otherFunctionNameInputValidator))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields with multiplier 59, using 43 for a null field. For example, a
            // presenter hashing to 0 and a null request give 1*59+0=59, then 59*59+43=3524, before
            // the remaining four fields fold in.
            final int PRIME = 59;
            int result = 1;
            final Object thisPresenter = this.getPresenter();
            result = result * PRIME + (thisPresenter == null ? 43 : thisPresenter.hashCode());
            final Object thisRequest = this.getRequest();
            result = result * PRIME + (thisRequest == null ? 43 : thisRequest.hashCode());
            final Object thisFunctionDtoValidator = this.getFunctionDtoValidator();
            result = result * PRIME + (thisFunctionDtoValidator == null ? 43 : thisFunctionDtoValidator.hashCode());
            final Object thisSonarService = this.getSonarService();
            result = result * PRIME + (thisSonarService == null ? 43 : thisSonarService.hashCode());
            final Object thisBean = this.getBean();
            result = result * PRIME + (thisBean == null ? 43 : thisBean.hashCode());
            final Object thisFunctionNameInputValidator = this.getFunctionNameInputValidator();
            result = result * PRIME + (thisFunctionNameInputValidator == null ? 43 : thisFunctionNameInputValidator.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Embeds the presenter's and bean's own toString output, so printing a holder also
            // prints those objects.
            return "FunctionEditPresenter.FunctionEditValueHolder(presenter=" + this.getPresenter() + ", request=" + this.getRequest() + ", functionDtoValidator=" + this.getFunctionDtoValidator() + ", sonarService=" + this.getSonarService() + ", bean=" + this.getBean() + ", functionNameInputValidator=" + this.getFunctionNameInputValidator() + ")";
        }
    }
}
