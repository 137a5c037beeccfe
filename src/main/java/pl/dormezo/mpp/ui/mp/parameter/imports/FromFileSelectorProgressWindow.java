/*
 * Upload window for loading a selection list from a file. It creates a SelectImporter around the
 * given handler, and it shows a label asking for a parameters file or a functions file, depending
 * on the handler's type.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.SelectImportResultHandler;
import pl.dormezo.mpp.imports.SelectImporter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class FromFileSelectorProgressWindow extends AbstractFileImporterProgressWindow {

	private static final Logger log = LoggerFactory.getLogger(FromFileSelectorProgressWindow.class);

	private static final long serialVersionUID = 7180730544758165040L;

	private Label uploadLabel;

	/**
	 * Transient, so it is left out when the window is Java-serialized.
	 */
	private transient SelectImportResultHandler handler;

	public FromFileSelectorProgressWindow(SelectImportResultHandler handler) {
		super(Messages.message("parametrization.common.filters.upload.title"));
		this.handler = handler;
		// setLabel dereferences uploadLabel, which only addExtraParameters creates, so that method
		// must already have run.
		setLabel();
		setHeight(160, Sizeable.Unit.PIXELS);
	}

	@Override
	protected MassImporter initMassImporter() {
		log.info("selection import");
		importer = new SelectImporter(uploadedFilename, handler);
		return importer;
	}

	@Override
	protected String buttonImportMessage() {
		return Messages.message("parametrization.common.filters.load");
	}

	@Override
	protected void addExtraParameters(VerticalLayout layout) {
		// Spacing is set on the inherited content layout, while the label goes into the layout
		// passed in.
		content.setSpacing(true);
		uploadLabel = new Label("");
		layout.addComponent(uploadLabel);
	}

	private void setLabel() {
		// The handler must be a SelectImportHandler or the cast throws; a type other than
		// PARAMETER or FUNCTION leaves the label empty.
		if(((SelectImportHandler)handler).getType() == SelectImportHandler.HandlerType.PARAMETER) {
			uploadLabel.setValue(Messages.message("parametrization.common.filters.chooseFile.parameters"));
		} else if(((SelectImportHandler)handler).getType() == SelectImportHandler.HandlerType.FUNCTION) {
			uploadLabel.setValue(Messages.message("parametrization.common.filters.chooseFile.functions"));
		}
	}

}
