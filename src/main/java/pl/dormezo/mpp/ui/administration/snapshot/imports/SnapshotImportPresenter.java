/*
 * A UI-scoped Spring component registered for navigation under "/snapshotImp". Each time its view
 * is shown, it opens a fresh SnapshotImportPopup in the current UI, passing on the facade, both
 * event buses and the GUI storage it was constructed with. It supplies no tree update parameters.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable(value = "/snapshotImp")
public class SnapshotImportPresenter implements ShowablePresenter {
	private final SnapshotFacade snapshotFacade;
	private final EventBusGlobal eventBusGlobal;
	private final EventBus eventBus;
	private final GuiStorage guiStorage;

	@Autowired
	public SnapshotImportPresenter(SnapshotFacade snapshotFacade, EventBusGlobal eventBusGlobal, EventBus eventBus, GuiStorage guiStorage) {
		this.snapshotFacade = snapshotFacade;
		this.eventBusGlobal = eventBusGlobal;
		this.eventBus = eventBus;
		this.guiStorage = guiStorage;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// A new popup is built on every call, so showing the view twice opens two independent
		// dialogs, each with its own option flags.
		SnapshotImportPopup importWindow = new SnapshotImportPopup(snapshotFacade, eventBusGlobal, eventBus, guiStorage);
		UI.getCurrent().addWindow(importWindow);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Returns null whatever the parameters, so no tree update parameters are ever supplied.
		return null;
	}
}
