/*
 * Presenter for the tag details screen. showView checks read rights, binds the TagDto carried by
 * the show event to a bean-validation binder and installs a TagDetailsView with it as main
 * content. The view then calls back here to save or remove the tag, open the function or parameter
 * listings for it, and fetch what is linked to it. Lookups of linked parameters and functions
 * resolve the tag by id, build a strict tag-name filter from its name and query MpService for the
 * current profile. The only state held is the injected services, all set once by the constructor.
 */
package pl.dormezo.mpp.ui.tag;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.data.Binder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.tag.MissingTagException;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterListPresenter;

/**
 * One instance per UI, shown for the tag details navigation path.
 */
@SpringComponent
@UIScope
@Navigateable("/tags/tag_details")
public class TagDetailsPresenter implements ShowablePresenter {

    /**
     * Set only by the constructor at the end of the class and never reassigned.
     */
    private final EventBus eventBus;
    private final TagService tagService;
    private final SystemRoleManagementService roleService;
    private final MpService mpService;
    private final GuiStorage guiStorage;
    private final DomainProfileService profileService;

    @Override
    public void showView(ShowEventParameters parameters) {
        if (UserRoleChecker.hasAnyParamReadRight()) {
            // The show parameters must carry a TagDto, or this cast throws.
            TagDto editedItem = (TagDto) parameters.getOther();
            Binder<TagDto> binder = new BeanValidationBinder<>(TagDto.class);
            // setBean binds without buffering, so field edits are written straight into
            // editedItem.
            binder.setBean(editedItem);
            // The view receives this presenter for its callbacks and the binder whose bean is
            // editedItem.
            TagDetailsView view = new TagDetailsView(this, binder);
            UIUtils.setMainContent(view);
        } else {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            // Without read rights the view is not built and the navigation is flagged as
            // forbidden.
            parameters.setNavigationForbidden(true);
        }
    }

    /**
     * Showing tag details leaves the navigation tree path unchanged.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Fires back only when the event bus reports a back navigation; otherwise the call does
     * nothing.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    /**
     * New tags are added and then shown again through a show event; existing tags are modified
     * without navigating.
     */
    @Secured("PAR_W")
    public void save(TagDto bean) {
        // isNewObject alone picks between add and modify.
        if (bean.isNewObject()) {
            tagService.add(bean);
            refreshAfterAdding(bean);
        } else {
            tagService.modify(bean);
        }
    }

    /**
     * Re-showing this presenter with the saved bean runs showView again, so the view is rebuilt
     * with a fresh binder around the same TagDto instance.
     */
    private void refreshAfterAdding(TagDto category) {
        eventBus.fireEvent(Event.newShowEvent(TagDetailsPresenter.class, category));
    }

    /**
     * Deletes by the bean's id alone; its other fields play no part.
     */
    @Secured("PAR_W")
    void removeCategory(TagDto bean) {
        tagService.remove(bean.getId());
    }

    public Collection<? extends SystemRole> getRoles() {
        List<SystemRole> roles = roleService.getRoles();
        // Sorts the service's list in place, so that list must be mutable.
        roles.sort(SystemRole.ROLE_BY_CODE_ORDER);
        return roles;
    }

    /**
     * The tag travels as the show parameter to the function listing.
     */
    void navigateToFunctions(TagDto category) {
        eventBus.fireEvent(Event.newShowEvent(FunctionListPresenter.class, category));
    }

    /**
     * Same as navigateToFunctions, but to the parameter listing.
     */
    void navigateToParameters(TagDto category) {
        eventBus.fireEvent(Event.newShowEvent(ParameterListPresenter.class, category));
    }

    Optional<TagDto> getByName(String value) {
        return tagService.get(value);
    }

    /**
     * PageRequest.of(0, Integer.MAX_VALUE) asks for one page as large as an int allows, so every
     * matching parameter comes back in a single call.
     */
    List<ParameterDto> getParametersLinkedTo(int tagId) {
        ParamFilter filterWithTag = getParamFilterWithTag(tagId);
        return mpService.findParameters(
            filterWithTag, PageRequest.of(0, Integer.MAX_VALUE), guiStorage.getCurrentProfileCode());
    }

    private ParamFilter getParamFilterWithTag(int tagId) {
        // An unknown tag id throws MissingTagException rather than giving an empty list.
        return tagService.get(tagId).map(tag -> createParamFilterWithCategory(tag.getName()))
                .orElseThrow(() -> new MissingTagException("missing tag with id:" + tagId));
    }

    private ParamFilter createParamFilterWithCategory(String categoryName) {
        ParamFilter withCategory = new ParamFilter();
        // Filters on this tag's name alone, with strict tag name mode on, like the function filter
        // below.
        withCategory.withCategories(new String[]{categoryName});
        withCategory.setStrictTagNameMode(true);
        return withCategory;
    }

    /**
     * Same paging as getParametersLinkedTo; the profile code comes through getCurrentProfileCode,
     * which reads the same GuiStorage value.
     */
    List<FunctionDto> getFunctionsLinkedTo(int tagId) {
        FunctionFilter filterWithTag = getFunctionFilterWithTag(tagId);
        return mpService.findFunctions(
            filterWithTag, PageRequest.of(0, Integer.MAX_VALUE), getCurrentProfileCode());
    }

    /**
     * Same lookup as getParamFilterWithTag, including the MissingTagException for an unknown id.
     */
    private FunctionFilter getFunctionFilterWithTag(int tagId) {
        return tagService.get(tagId).map(tag -> createFunctionFilterWithCategory(tag.getName()))
                .orElseThrow(() -> new MissingTagException("missing tag with id:" + tagId));
    }

    private FunctionFilter createFunctionFilterWithCategory(String categoryName) {
        FunctionFilter withCategory = new FunctionFilter();
        // The tag name goes to withTags here, where the parameter filter uses withCategories.
        withCategory.withTags(new String[]{categoryName});
        withCategory.setStrictTagNameMode(true);
        return withCategory;
    }

    /**
     * Example: a null id gives true at once; an id of 5 gives whatever tagService.isTagNotUsed(5)
     * returns.
     */
    boolean isNotUsed(Integer id) {
        // A null id counts as unused without asking the service.
        if (id == null) {
            return true;
        }
        return tagService.isTagNotUsed(id);
    }

    boolean isTagUsedInProfileConfiguration(TagDto tagDto) {
        // True only if the current profile has configuration details and its default tag equals
        // this tag's name; otherwise false.
        return profileService.findConfigurationDetailsFor(getCurrentProfileCode())
                .map(DomainProfileDto::getDefaultTag)
                .map(defaultTag -> tagDto.getName().equals(defaultTag))
                .orElse(false);
    }

    /**
     * Read from GuiStorage on each call, so every lookup uses the profile selected at that moment.
     */
    String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    /**
     * Plain assignments with no null checks; a null service only fails when a method first uses
     * it.
     */
    public TagDetailsPresenter(EventBus eventBus, TagService tagService,
                               SystemRoleManagementService roleService,
                               MpService mpService, GuiStorage guiStorage,
                               DomainProfileService profileService) {
        this.eventBus = eventBus;
        this.tagService = tagService;
        this.roleService = roleService;
        this.mpService = mpService;
        this.guiStorage = guiStorage;
        this.profileService = profileService;
    }
}
