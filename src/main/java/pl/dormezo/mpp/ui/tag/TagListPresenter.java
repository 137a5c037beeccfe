/*
 * Serves the "/tags" route as a UI-scoped Spring component that shows the tag list and handles its
 * actions. Showing the list, opening details and exporting all first require some parameter read
 * right. Details and new-tag actions are sent as show events on the event bus to
 * `TagDetailsPresenter`. Import and export run in progress windows, and a finished import reloads
 * the list.
 */
package pl.dormezo.mpp.ui.tag;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.imports.tag.TagImportFacade;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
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
import pl.dormezo.mpp.ui.tag.export.TagExporterProgressWindow;
import pl.dormezo.mpp.ui.tag.imports.TagImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@UIScope
@SpringComponent
@Navigateable("/tags")
@Slf4j
public class TagListPresenter implements ShowablePresenter {
	/**
	 * Resolved once, when the class is initialized, and reused by every denial.
	 */
	private static final String ACCESS_DENIED_MESSAGE = Messages.message("authentication.login.accessDenied");

	private final TagService tagService;
	private final TagImportFacade tagImportFacade;
	private final EventBus eventBus;
	private final GuiStorage guiStorage;

	private TagListView view;

	@Override
	public void showView(ShowEventParameters parameters) {
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			// Marks the navigation as forbidden and returns before any view is built or replaced.
			parameters.setNavigationForbidden(true);
			return;
		}

		// A menu-fired show, or the first show in this UI, builds a new view. Other shows reuse
		// and refresh that view.
		if (parameters.isFireFromMenu() || this.view == null) {
			this.view = new TagListView(this);
		} else {
			this.view.refresh();
		}
		UIUtils.setMainContent(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	/**
	 * Uses the stored view, so it assumes `showView` has already built one.
	 */
	private void refreshListView() {
		this.view.refresh();
	}

	@Secured("PAR_W")
	void addNewTag() {
		// The details presenter receives an empty TagDto.
		eventBus.fireEvent(Event.newShowEvent(TagDetailsPresenter.class, new TagDto()));
	}

	@Secured("PAR_W")
	void importTags() {
		// When the import result comes in, the wrapped callback reloads the list view.
		TagImporterProgressWindow progressWindow = new TagImporterProgressWindow(tagImportFacade,
				ImportResultHandlerGUI.wrap(status -> refreshListView()));
		UI.getCurrent().addWindow(progressWindow);
	}

	void exportTags() {
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			return;
		}

		// The active tags and the profile code are collected before the window starts; a failure
		// in `start` is logged and shown as an export error.
		TagExporterProgressWindow progressWindow = new TagExporterProgressWindow(tagService.getAllActiveTags(),
				getCurrentProfileCode());

		try {
			progressWindow.start();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("common.error"), Messages.message("parametrization.tags.export.error"),
					Notification.Type.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds a new provider over a fresh list on each call, which `TagListGrid.refresh` relies on
	 * to show current data.
	 */
	ListDataProvider<TagDto> getTagDataProvider() {
		return new ListDataProvider<>(tagService.getAllActiveTags());
	}

	/**
	 * Opens the given tag's details only for users with some parameter read right; otherwise it
	 * shows the access-denied warning.
	 */
	void showTagDetails(TagDto category) {

		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			return;
		}

		eventBus.fireEvent(Event.newShowEvent(TagDetailsPresenter.class, category));
	}

	private String getCurrentProfileCode() {
		return guiStorage.getCurrentProfileCode();
	}

	public TagListPresenter(TagService tagService, TagImportFacade tagImportFacade, EventBus eventBus, GuiStorage guiStorage) {
		this.tagService = tagService;
		this.tagImportFacade = tagImportFacade;
		this.eventBus = eventBus;
		this.guiStorage = guiStorage;
	}
}
