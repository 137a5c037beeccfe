/*
 * Produces the component shown in the action column of the region version grid. Every row gets a
 * details button, and rows also get modify, copy and remove buttons when the presenter reports
 * modification and write access. The details button opens a dialog of counts. Modify and copy open
 * dialogs, and remove asks for confirmation first. Each handler reloads the grid's items for the
 * region given at construction and then refreshes the work session through the presenter.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.ValueProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;

final class RegionDetailsViewActionCellProvider implements ValueProvider<RegionVersionDto, Component> {
	private static final long serialVersionUID = 7184617655557382620L;

	private transient RegionDetailsPresenter presenter;

	private Grid<RegionVersionDto> grid;
	/**
	 * The region whose versions fill the grid; the methods' parameters named bean hide it and hold
	 * the row's version instead.
	 */
	private RegionDto bean;

	RegionDetailsViewActionCellProvider(RegionDetailsPresenter presenter, Grid<RegionVersionDto> grid, RegionDto bean) {
		this.presenter = presenter;
		this.grid = grid;
		this.bean = bean;
	}

	@Override
	public Component apply(RegionVersionDto regionVersionDto) {
		// A null row gets no component.
		if (regionVersionDto == null) return null;
		return generateActionCell(regionVersionDto);
	}

	private HorizontalLayout generateActionCell(RegionVersionDto bean) {
		final HorizontalLayout layout = new HorizontalLayout();
		layout.addComponent(createShowButton(bean));

		if (presenter.isHyperonStudioModificationAndWriteAccess()) {
			layout.addComponent(createModifyButton(bean));
			layout.addComponent(createCopyButton(bean));
			layout.addComponent(createRemoveButton(bean));
		}

		return layout;
	}

	private Button createShowButton(RegionVersionDto bean) {
		final Button show = GridButtons.createShowOutlineButton();
		show.setDescription(Messages.message("region.version.details.tooltip"));
		show.addClickListener(event -> createGridLayout(bean));
		return show;
	}

	private Button createRemoveButton(RegionVersionDto bean) {
		final Button remove = GridButtons.createRemoveButton();
		remove.addClickListener(event -> removeButtonEvent(bean));
		setProperDescriptionAndEnableButton(remove);
		return remove;
	}

	private void setProperDescriptionAndEnableButton(Button remove) {
		// Checks the region field, not the row, so every row's remove button gets the same state:
		// disabled with an explanation when the region has only one version.
		if (presenter.isOnlyOneVersionForRegion(bean)) {
			remove.setEnabled(false);
			remove.setDescription(Messages.message("region.version.delete.last.version"));
		}
		else {
			remove.setEnabled(true);
			remove.setDescription(Messages.message("region.version.delete.tooltip"));
		}
	}

	private Button createCopyButton(RegionVersionDto bean) {
		final Button copy = GridButtons.createCopyButton();
		copy.setDescription(Messages.message("region.version.clone.tooltip"));
		copy.addClickListener(event -> copyButtonEvent(bean));
		copy.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return copy;
	}

	private Button createModifyButton(RegionVersionDto bean) {
		Button modify = GridButtons.createEditButton();
		modify.setDescription(Messages.message("region.version.descriptionModify.tooltip"));
		// The description dialog gets the presenter's regionService directly and reloads the grid
		// only when it reports true.
		modify.addClickListener(event -> new RegionVersionDescriptionDialog(presenter.regionService, createRefreshHandler(), bean).open());
		return modify;
	}

	private ConfirmDialogBox.MessageBoxResultHandler createRefreshHandler() {
		return result -> {
			if (result) refresh();
		};
	}

	private void createGridLayout(RegionVersionDto bean) {
		// Two columns by three rows of label and count pairs. Objects are counted by version id,
		// while parameters and functions are counted by region code plus version number.
		GridLayout gridLayout = new GridLayout(2, 3);
		gridLayout.setMargin(true);
		gridLayout.setSpacing(true);
		gridLayout.addComponent(new Label(Messages.message("region.version.details.info.objects")));
		gridLayout.addComponent(new Label(presenter.countObjectsByVersionId(bean.getId()) + ""));
		gridLayout.addComponent(new Label(Messages.message("region.version.details.info.parameters")));
		gridLayout.addComponent(new Label(presenter.countParametersByVersionId(bean.getRegionCode(), bean.getNumber()) + ""));
		gridLayout.addComponent(new Label(Messages.message("region.version.details.info.functions")));
		gridLayout.addComponent(new Label(presenter.countFunctionByVersionId(bean.getRegionCode(), bean.getNumber()) + ""));

		// The caption ends with the region code and version number, e.g. ": R1/3".
		new InfoDialogBox.InfoDialogBoxBuilder().withCaption(Messages.message("region.version.details.openInfo") + ": " + bean.getRegionCode() + "/" + bean.getNumber())
								  .withBody(gridLayout)
								  .withWidth(400)
								  .withHeight(230)
								  .withUnit(Sizeable.Unit.PIXELS)
								  .withResizable(true)
								  .build()
								  .open();
	}

	private void copyButtonEvent(RegionVersionDto bean) {
		// Cloning is refused while the presenter reports an active session, and an info dialog is
		// shown instead.
		if (presenter.isActiveSession()) {
			InfoDialogBox.openInfoSmall(Messages.message("region.version.clone.activeSessionDialog.title"), Messages.message("region.version.clone.activeSessionDialog.msg"));
			return;
		}

		new RegionVersionCloneDialog(presenter.getMppFacade(), presenter.regionService, bean.getRegionId(), bean.getId(), createRefreshHandler(),
				presenter.getCurrentProfileCode()).open();
	}

	private void removeButtonEvent(RegionVersionDto bean) {
		// Only a version the presenter reports as not active can be removed; an active one only
		// triggers a warning.
		if (presenter.isNotActive(bean)) {
			// The version number is HTML-escaped before being put into the message, since this
			// confirm dialog renders HTML.
			ConfirmDialogBox.openConfirmWithCaptionAsHtml(Messages.message("region.version.delete.dialog.title"),
					Messages.message("region.version.delete.dialog.msg", StringEscapeUtils.escapeHtml4(bean.getNumber())), 350, 150, createRemoveVersionHandler(bean));
		}
		else
			Notification.show(Messages.message("region.version.delete.activeVersion.error"), Notification.Type.WARNING_MESSAGE);
	}

	private ConfirmDialogBox.MessageBoxResultHandler createRemoveVersionHandler(RegionVersionDto bean) {
		return result -> {
			if (result) {
				// The version is removed first and the grid is then reloaded, so the deleted row
				// disappears.
				presenter.removeVersion(bean.getId());
				refresh();
			}
		};
	}

	private void refresh() {
		grid.setItems(presenter.getRegionVersionList(bean.getId()));
		presenter.refreshWorkSession();
	}
}
