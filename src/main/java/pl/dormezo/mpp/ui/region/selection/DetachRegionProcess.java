/*
 * Adapts a caller-supplied RegionDetachAction to the AbstractProcess life cycle so that a region
 * detach runs inside a ProcessProgressWindow, with empty pre- and post-processing steps.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.ui.UI;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

@SuppressWarnings("unchecked")
class DetachRegionProcess extends AbstractProcess {

	private RegionAttachDetachUtil.RegionDetachAction detachAction;
	private int id;

	/**
	 * The id is held until the progress window runs the process, then handed with the progress
	 * listener to the action.
	 */
	DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui, RegionAttachDetachUtil.RegionDetachAction detachAction, int id) {
		super(regionDetachProgressWindow, sc, ui);
		this.detachAction = detachAction;
		this.id = id;
	}


	@Override
	protected void preProcess() {
		// nothing
	}

	@Override
	protected void runProcess(ProcessProgressListener listener) {
		detachAction.runRegionDetach(id, listener);

	}

	@Override
	protected void postProcess() {
		// nothing

	}

}
