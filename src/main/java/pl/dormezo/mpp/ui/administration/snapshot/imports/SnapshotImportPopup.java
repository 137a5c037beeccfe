/*
 * An upload dialog that lets the user set two import options and then upload a snapshot file.
 * Autocommit starts off, and considering the common configuration file starts on. Each checkbox
 * writes its value into a field through a listener. startImport, called with the uploaded file
 * name, closes this dialog, packs the name and the two current flags into an
 * ImportConfigurationModel, and opens a SnapshotImportProgressPopup with the same collaborators.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Layout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.snapshot.imports.model.ImportConfigurationModel;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.util.ui.AbstractUploadPopup;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;

/**
 * Import snapshot main dialog
 **/
class SnapshotImportPopup extends AbstractUploadPopup implements UploadedFileImporter {
	private static final Logger log = LoggerFactory.getLogger(SnapshotImportPopup.class);
	private static final long serialVersionUID = 3501454165453980311L;
	private static final boolean INITIAL_SHOULD_CONSIDER_CONFIG = true;

	private final transient SnapshotFacade snapshotFacade;
	private final transient EventBusGlobal eventBusGlobal;
	private final transient EventBus eventBus;
	private final transient GuiStorage guiStorage;
	/**
	 * These flags mirror the checkboxes and are read only in startImport. Being transient, they
	 * are excluded from this window's serialized state.
	 */
	private transient boolean autocommit = false;
	private transient boolean considerConfigFile = INITIAL_SHOULD_CONSIDER_CONFIG;

	SnapshotImportPopup(SnapshotFacade snapshotFacade, EventBusGlobal eventBusGlobal, EventBus eventBus, GuiStorage guiStorage) {
		super(Messages.message("snapshot.import.dialog.title"));
		VerticalLayout content = new VerticalLayout();
		content.addComponent(buildImportConfigurationLayout());
		// This popup is passed in as the importer, together with the window id string.
		content.addComponent(initUploadPopup(this, "snapshotImportWindow"));
		setContent(content);

		// The collaborators are assigned after the layout is built. This works because building
		// the layout reads only the flag fields, and the collaborators are first used in
		// startImport.
		this.eventBusGlobal = eventBusGlobal;
		this.snapshotFacade = snapshotFacade;
		this.eventBus = eventBus;
		this.guiStorage = guiStorage;
	}

	private Layout buildImportConfigurationLayout() {
		VerticalLayout mainConfigLayout = new VerticalLayout();
		mainConfigLayout.addComponent(autocommitCheckbox());
		mainConfigLayout.addComponent(shouldConsiderConfigCheckbox());
		return mainConfigLayout;
	}

	private CheckBox autocommitCheckbox() {
		CheckBox checkBox = new CheckBox(Messages.message("snapshot.window.import.config.autocommit"));
		// The checkbox starts from the field's value, so the box and the field agree from the
		// start; the listener keeps them in step afterwards.
		checkBox.setValue(autocommit);
		checkBox.setDescription(Messages.message("snapshot.window.import.config.autocommit.description"));
		checkBox.addValueChangeListener(event -> autocommit = event.getValue());
		return checkBox;
	}

	private CheckBox shouldConsiderConfigCheckbox() {
		// The label is formatted with the common configuration path, so the text names the same
		// file that SnapshotPath.COMMON_CONFIG refers to.
		String title = Messages.message("snapshot.window.import.config.considerConfig", SnapshotPath.COMMON_CONFIG.getPath());
		CheckBox checkBox = new CheckBox(title);
		checkBox.setValue(considerConfigFile);
		checkBox.setDescription(Messages.message("snapshot.window.import.config.considerConfig.description"));
		checkBox.addValueChangeListener(event -> considerConfigFile = event.getValue());
		return checkBox;
	}

	@Override
	public void startImport(String uploadedFilename) {
		// The dialog closes before the progress window opens. The model captures the flag values
		// at this moment, so the import uses the options as they stood when it started.
		this.close();
		ImportConfigurationModel model = new ImportConfigurationModel(uploadedFilename, autocommit, considerConfigFile);
		SnapshotImportProgressPopup progressPopup = new SnapshotImportProgressPopup(snapshotFacade, eventBusGlobal, eventBus, model, guiStorage);
		UI.getCurrent().addWindow(progressPopup);
	}

	@Override
	protected String buttonImportMessage() {
		return Messages.message("common.import");
	}
}
