/*
 * Progress window for importing users from an uploaded file. The constructor only stores the user
 * service, the role service and the result handler. initMassImporter later combines them with the
 * inherited uploadedFilename to build a MassUserImporter.
 */
package pl.dormezo.mpp.ui.authorization.users.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.user.MassUserImporter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class UsersImporterProgressWindow extends AbstractFileImporterProgressWindow {

   private static final Logger log = LoggerFactory.getLogger(UsersImporterProgressWindow.class);

   private static final long serialVersionUID = 6707529308250516783L;

   /**
    * Transient, so these service and handler references are not serialized with the window.
    */
   private transient UserManagementService userService;
   private transient SystemRoleManagementService roleService;
   private transient ImportResultHandler handler;

   public UsersImporterProgressWindow(final UserManagementService userService, final SystemRoleManagementService roleService, final ImportResultHandler handler) {
      super(Messages.message("settings.users.import.title"));
      this.userService = userService;
      this.roleService = roleService;
      this.handler = handler;
   }

   @Override
   protected MassImporter initMassImporter() {
      log.info("users import");
      // uploadedFilename is read at this call, not at construction, so it holds whatever the base
      // window has recorded by then. Each call creates a new importer.
      return new MassUserImporter(uploadedFilename, userService, roleService, handler);
   }
}
