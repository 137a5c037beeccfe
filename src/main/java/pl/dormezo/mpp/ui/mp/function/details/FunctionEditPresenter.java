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
 * UI-scoped presenter for the function edit screen. It holds the last EditFunctionRequest across
 * showView calls within the same UI.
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
     * Assigned only when showView receives an EditFunctionRequest. A plain FunctionDto or null
     * leaves any earlier value in place. It is null until the first such request.
     */
    private EditFunctionRequest request;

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

        // The request type must be checked first. Any other non-null object is cast to
        // FunctionDto, and a different type throws ClassCastException.
        if (parameters.getOther() instanceof EditFunctionRequest) {
            request = (EditFunctionRequest) parameters.getOther();
            functionDto = request.getInputFunction();
        } else if (parameters.getOther() != null) {
            functionDto = (FunctionDto) parameters.getOther();
        } else {
            functionDto = new FunctionDto();
        }

        // The default tag is added in place to the DTO's own category list, and only if it is not
        // already there (by equals), so repeated shows don't duplicate it. When a default tag
        // exists, this list must be non-null and modifiable.
        List<TagDto> functionTags = functionDto.getCategories();
        tagService.findDefaultTagForNewFunction(getCurrentProfileCode())
                .filter(tagDto -> !functionTags.contains(tagDto))
                .ifPresent(functionTags::add);

        createFunctionEditView(functionDto);
    }

    private void createFunctionEditView(FunctionDto functionDto) {
        // A new holder and view are built on every show, carrying the current request, which may
        // be null.
        FunctionEditValueHolder valueHolder = new FunctionEditValueHolder(this, request, functionDtoValidator, sonarService, functionDto, functionNameInputValidator);
        view = new FunctionEdit(valueHolder);
        UIUtils.setMainContent(view);
    }

    /**
     * Opening the editor never changes the navigation tree path.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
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
     * The listener receives null for a function that was never saved, and the old function
     * otherwise. Without back navigation, the user goes to the function list for a new function
     * and to its details for an existing one.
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
        return this.getsExistingFunction.getStatus(functionName);
    }

    @Override
    public void processBack() {
        // Checked again because processBack is also reached from outside cancel.
        if (isNavigateBackPossible()) {
            eventBus.fireBackNoSkip();
        }
    }

    /**
     * The SUPERPACK_IMPORT right grants write access regardless of tags. Otherwise the tag check
     * runs against the function currently bound in the view, so showView must have created the
     * view first.
     */
    boolean isWriteAccess() {
        return UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT) || tagAccessService.checkFunWriteRight(view.getBoundedFunction());
    }

    /**
     * Like isWriteAccess, this needs the view created by showView.
     */
    Set<String> getUserMissingWriteRights() {
        return tagAuthFacade.getUserMissingRightsToModifyFunction(view.getBoundedFunction());
    }

    /**
     * Inside this class the simple name FunctionEditValueHolder resolves to this nested type, not
     * the top-level class of the same package. Equality compares all six references by equals, and
     * null matches only null.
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

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FunctionEditPresenter.FunctionEditValueHolder)) return false;
            final FunctionEditPresenter.FunctionEditValueHolder other = (FunctionEditPresenter.FunctionEditValueHolder) o;
            final Object this$presenter = this.getPresenter();
            final Object other$presenter = other.getPresenter();
            if (this$presenter == null ? other$presenter != null : !this$presenter.equals(other$presenter)) return false;
            final Object this$request = this.getRequest();
            final Object other$request = other.getRequest();
            if (this$request == null ? other$request != null : !this$request.equals(other$request)) return false;
            final Object this$functionDtoValidator = this.getFunctionDtoValidator();
            final Object other$functionDtoValidator = other.getFunctionDtoValidator();
            if (this$functionDtoValidator == null ? other$functionDtoValidator != null : !this$functionDtoValidator.equals(other$functionDtoValidator))
                return false;
            final Object this$sonarService = this.getSonarService();
            final Object other$sonarService = other.getSonarService();
            if (this$sonarService == null ? other$sonarService != null : !this$sonarService.equals(other$sonarService))
                return false;
            final Object this$bean = this.getBean();
            final Object other$bean = other.getBean();
            if (this$bean == null ? other$bean != null : !this$bean.equals(other$bean)) return false;
            final Object this$functionNameInputValidator = this.getFunctionNameInputValidator();
            final Object other$functionNameInputValidator = other.getFunctionNameInputValidator();
            if (this$functionNameInputValidator == null ? other$functionNameInputValidator != null : !this$functionNameInputValidator.equals(other$functionNameInputValidator))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field contributes result * 59 + its hash, with 43 for null. With all six fields
            // null, the chain runs 102, 6061, 357642, 21100921, 1244954382, then 73452308581,
            // which wraps to 437864549 in int.
            final int PRIME = 59;
            int result = 1;
            final Object $presenter = this.getPresenter();
            result = result * PRIME + ($presenter == null ? 43 : $presenter.hashCode());
            final Object $request = this.getRequest();
            result = result * PRIME + ($request == null ? 43 : $request.hashCode());
            final Object $functionDtoValidator = this.getFunctionDtoValidator();
            result = result * PRIME + ($functionDtoValidator == null ? 43 : $functionDtoValidator.hashCode());
            final Object $sonarService = this.getSonarService();
            result = result * PRIME + ($sonarService == null ? 43 : $sonarService.hashCode());
            final Object $bean = this.getBean();
            result = result * PRIME + ($bean == null ? 43 : $bean.hashCode());
            final Object $functionNameInputValidator = this.getFunctionNameInputValidator();
            result = result * PRIME + ($functionNameInputValidator == null ? 43 : $functionNameInputValidator.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "FunctionEditPresenter.FunctionEditValueHolder(presenter=" + this.getPresenter() + ", request=" + this.getRequest() + ", functionDtoValidator=" + this.getFunctionDtoValidator() + ", sonarService=" + this.getSonarService() + ", bean=" + this.getBean() + ", functionNameInputValidator=" + this.getFunctionNameInputValidator() + ")";
        }
    }
}
