/*
 * Presenter for the region list at "/regions", held in the UI scope. It shows the list view only
 * when the current profile has read rights, and otherwise stops the navigation. It also serves the
 * view's actions: it opens region details through the event bus, creates an Excel export
 * processor, and runs a mass import in a progress window. view is assigned only in showView, and
 * the import's result handler refreshes it, so runImport depends on showView having run.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.imports.region.MassRegionImportService;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.region.imports.RegionImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/regions")
public class RegionListPresenter extends AbstractRegionPresenter {
	private final MassRegionImportService massRegionImportService;
	private RegionListView view;

	@Autowired
	public RegionListPresenter(MassRegionImportService massRegionImportService) {
		this.massRegionImportService = massRegionImportService;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// With no read right the user is notified and navigation is marked forbidden, so the
		// current content stays and view is not created.
		if (accessService.isNoReadRight(getCurrentProfileCode())) {
			Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbidden(true);
			return;
		}

		view = new RegionListView(this);
		UIUtils.setMainContent(view);
	}

	void showSelected(RegionDto selectedRegion) {
		// A selected region is sent as the show event's payload, and a null selection fires the
		// same event with no payload.
		if (selectedRegion != null)
			eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class, selectedRegion));
		else
			eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class));
	}

	ReportToFileProcessor getToFileProcessor() {
		// The export is tied to the user's domain profile preference, which may be null.
		return new ExcelRegionToFileProcessor(getCurrentProfile(), regionService);
	}

	private String getCurrentProfile() {
		// Looks up the current user's DOMAIN_PROFILE preference and yields null when there is no
		// user or no such preference.
		return UserRoleChecker.currentUser()
				.flatMap(details -> details.getPreference("DOMAIN_PROFILE"))
				.map(SystemUserPreference::getValue)
				.orElse(null);
	}

	void runImport() {
		// The result handler refreshes the list whatever the import status is.
		RegionImporterProgressWindow progress = new RegionImporterProgressWindow(massRegionImportService, ImportResultHandlerGUI.wrap(status -> view.refresh()));
		UI.getCurrent().addWindow(progress);
	}

	public RegionListView getView() {
		return view;
	}
}
