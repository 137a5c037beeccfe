/*
 * Entry points that decide whether region attach can start for parameters or functions, and that
 * wrap region detach in a confirm-then-progress flow. Attach opens a RegionSelectionWindow only
 * when the user has rights and the elements have no region yet; otherwise it shows an info box.
 * Detach first asks for confirmation. On yes, it runs the caller's RegionDetachAction through a
 * DetachRegionProcess in a progress window that reports to the given handler.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.List;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;

public class RegionAttachDetachUtil {

	/**
	 * There are three cases, checked in order. With rights and no region, the selection window
	 * opens for PARAMETER elements. Without rights, the no-rights info shows whatever hasRegion
	 * is, so hasRights=false with hasRegion=true takes the second branch. With rights and a region
	 * already present, the regions-assign info shows.
	 */
	public static void attachRegionParameter(List<Integer> ids, boolean hasRights, boolean hasRegion, RegionVersionSelectionService selectionService,
											 ConfirmDialogBox.MessageBoxResultHandler handler, String currentProfileCode) {
		if(hasRights && !hasRegion) {
			new RegionSelectionWindow(Messages.message("parametrization.parameters.tooltips.setRegion"), selectionService, ids, MpElementType.PARAMETER, handler, currentProfileCode).open();
		} else if (!hasRights) {
			InfoDialogBox.openInfoSmall(Messages.message("parametrization.parameters.noRights.title"), Messages.message("parametrization.parameters.noRights.msg"));

		} else {
			InfoDialogBox.openInfoSmall(Messages.message("parametrization.parameters.regionsAssign.title"), Messages.message("parametrization.parameters.regionsAssign.msg"));

		}
	}

	/**
	 * Same decision as attachRegionParameter, but with function message keys and
	 * MpElementType.FUNCTION.
	 */
	public static void attachRegionFunction(List<Integer> ids, boolean hasRights, boolean hasRegion, RegionVersionSelectionService selectionService,
											 ConfirmDialogBox.MessageBoxResultHandler handler, String currentProfileCode) {
		if(hasRights && !hasRegion) {
			new RegionSelectionWindow(Messages.message("parametrization.functions.tooltips.setRegion"), selectionService, ids, MpElementType.FUNCTION, handler, currentProfileCode).open();
		} else if (!hasRights) {
			InfoDialogBox.openInfoSmall(Messages.message("parametrization.functions.noRights.title"), Messages.message("parametrization.functions.noRights.msg"));

		} else {
			InfoDialogBox.openInfoSmall(Messages.message("parametrization.functions.regionsAssign.title"), Messages.message("parametrization.functions.regionsAssign.msg"));

		}

	}


	/**
	 * Only opens the confirm dialog; the detach runs later in confirmEvent if the user accepts.
	 * The dialog title key is reused as the progress window title.
	 */
	public static void detachRegionParameter(RegionDetachAction detachAction, int id, ConfirmDialogBox.MessageBoxResultHandler handler) {
		ConfirmDialogBox.openConfirmSmallDialog(Messages.message("parametrization.parameters.detachRegion.dialog.title"),
			Messages.message("parametrization.parameters.detachRegion.dialog.msg"), result -> RegionAttachDetachUtil.confirmEvent(detachAction, id, handler, result, "parametrization.parameters.detachRegion.dialog.title"));
	}


	/**
	 * Shared by both detach entry points. A false result does nothing here, so the handler is
	 * passed on only when the user confirmed.
	 */
	private static void confirmEvent(RegionDetachAction detachAction, int id, ConfirmDialogBox.MessageBoxResultHandler handler, boolean result, String messageKey) {
		if (result) {
			ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message(messageKey)).withHandler(handler);
			// The security context and the current UI are captured here and given to the process.
			// Without a context the detach is skipped and only a notification is shown.
			SecurityContext sc = SecurityHelper.getSecurityContext();
			if (sc == null) {
				Notification.show(Messages.message("common.authorization.problem"));
				return;
			}
			progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), detachAction, id));
		}
	}


	/**
	 * Mirror of detachRegionParameter using function message keys. It is an instance method, so
	 * callers need a RegionAttachDetachUtil object.
	 */
	public void detachRegionFunction(RegionDetachAction detachAction, int id, ConfirmDialogBox.MessageBoxResultHandler handler) {
		ConfirmDialogBox.openConfirmSmallDialog(Messages.message("parametrization.functions.detachRegion.dialog.title"),
			Messages.message("parametrization.functions.detachRegion.dialog.msg"), result -> RegionAttachDetachUtil.confirmEvent(detachAction, id,handler, result, "parametrization.functions.detachRegion.dialog.title"));
	}



	/**
	 * Supplied by the caller to perform the actual detach for one element id, reporting progress
	 * through the listener.
	 */
	@FunctionalInterface
	public interface RegionDetachAction {
		void runRegionDetach(Integer id, ProcessProgressListener listener);
	}

}
