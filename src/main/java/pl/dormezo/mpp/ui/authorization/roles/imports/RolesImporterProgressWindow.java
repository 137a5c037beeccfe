/*
 * Opens a progress window that imports roles from an uploaded file. The constructor keeps the role
 * and right services and a result handler, and initMassImporter combines them with the inherited
 * uploadedFilename into a MassRoleImporter.
 */
package pl.dormezo.mpp.ui.authorization.roles.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.role.MassRoleImporter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class RolesImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final Logger log = LoggerFactory.getLogger(RolesImporterProgressWindow.class);

	private static final long serialVersionUID = 8478820509393946608L;

	/**
	 * The services and handler are transient, so they are not serialized with the window and are
	 * null after deserialization.
	 */
	private transient SystemRoleManagementService roleService;

	private transient SystemRightService rightService;

	private transient ImportResultHandler handler;

	public RolesImporterProgressWindow(SystemRoleManagementService roleService,
			SystemRightService rightService,
			ImportResultHandler handler) {
		super(Messages.message("settings.roles.import.title"));
		this.roleService = roleService;
		this.rightService = rightService;
		this.handler = handler;
	}

	@Override
	protected MassImporter initMassImporter() {
		log.info("roles import");
		// A new importer is built on each call and takes uploadedFilename as it stands at that
		// moment, so the file must be uploaded before this runs.
		return new MassRoleImporter(uploadedFilename, roleService, rightService, handler);
	}
}
