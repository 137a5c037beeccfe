/*
 * Builds the application's top menu bar with five groups: model, parametrization, region,
 * simulation and tools. Each group is filled with leaf items, many gated by UserRoleChecker right
 * checks, and a group left with no children is removed again. Selecting a leaf item passes the
 * presenter class bound to it to MainPresenter.showViewFromMenu. The menu holds no per-item state;
 * every leaf's command reads the stored MainPresenter at click time.
 */
package pl.dormezo.mpp.ui.layout.main;

import static pl.dormezo.mpp.domain.SystemRights.MPP_ACCESS;
import static pl.dormezo.mpp.domain.SystemRights.PAR_W;
import static pl.dormezo.mpp.domain.SystemRights.SUPERPACK_IMPORT;
import static pl.dormezo.mpp.domain.SystemRights.SYSCONFIG_ROLES_R;
import static pl.dormezo.mpp.domain.SystemRights.SYSCONFIG_USERS_R;
import static pl.dormezo.mpp.domain.SystemRights.SYSTEM_CONFIG_ACCESS;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.Command;
import com.vaadin.ui.MenuBar.MenuItem;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.administration.snapshot.SnapshotExportPresenter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.SnapshotImportPresenter;
import pl.dormezo.mpp.ui.administration.superpack.SuperpackExportPresenter;
import pl.dormezo.mpp.ui.administration.superpack.SuperpackImportPresenter;
import pl.dormezo.mpp.ui.authorization.configparams.ConfigParamsPresenter;
import pl.dormezo.mpp.ui.authorization.profiles.DomainProfilesListPresenter;
import pl.dormezo.mpp.ui.authorization.rights.SystemRightListPresenter;
import pl.dormezo.mpp.ui.authorization.roles.SystemRoleListPresenter;
import pl.dormezo.mpp.ui.authorization.users.UsersListPresenter;
import pl.dormezo.mpp.ui.context.ContextTypesDefinitionPresenter;
import pl.dormezo.mpp.ui.domain.definition.DomainDefinitionPresenter;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.inspection.InspectionPresenter;
import pl.dormezo.mpp.ui.mp.license.LicenseListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterListPresenter;
import pl.dormezo.mpp.ui.organizer.OrganizerPresenter;
import pl.dormezo.mpp.ui.region.RegionListPresenter;
import pl.dormezo.mpp.ui.region.RegionMyViewPresenter;
import pl.dormezo.mpp.ui.region.scheduler.RegionSchedulePresenter;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.simulation.SimulationPresenter;
import pl.dormezo.mpp.ui.tag.TagListPresenter;
import pl.dormezo.mpp.ui.test.BatchTesterPresenter;
import pl.dormezo.mpp.ui.test.designer.TestCaseDesignerPresenter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

/**
 * Wraps a single MenuBar as its composition root so the whole menu can be placed in a layout as
 * one component.
 */
public class Menu extends CustomComponent {

	private static final long serialVersionUID = -1942284539872709688L;

	private MenuBar	menuBar = new MenuBar();

	private transient MainPresenter	mainPresenter;

	public Menu(MainPresenter mainPresenterIn){
		mainPresenter = mainPresenterIn;		
		setWidthUndefined();
		
	    menuBar.setStyleName("menu");
	    // With auto-open, after a first click the top-level groups open their submenus on hover.
	    menuBar.setAutoOpen(true);
	    		
	    // Items are built before the bar becomes the composition root, so the component is
	    // complete when attached.
	    createMenuItems();
	    
	    setCompositionRoot(menuBar);
	}

	/**
	 * The call order fixes the left-to-right order of the top-level groups.
	 */
	private void createMenuItems() {
		createModel();
		createParametrization();
		createRegion();
		createSimulation();
		createTools();
	}

	private void createModel() {
		// A null command makes the group header only open its submenu, with no action of its own.
		MenuItem parent = menuBar.addItem(message("treeMenu.model.title"), null);
		
		addSub(parent, "treeMenu.model.domain-definition", DomainDefinitionPresenter.class);
		addSub(parent, "treeMenu.model.domain-configuration", DomainPresentationPresenter.class);
		addSub(parent, "treeMenu.model.context", ContextTypesDefinitionPresenter.class);
		addSub(parent, "treeMenu.model.tags", TagListPresenter.class);
		
		// All four model items are added unconditionally, so this group is never removed here.
		optionalDisabling(parent);
	}

	/**
	 * Creates one leaf under the given group, with a localized caption from the message key and a
	 * command that opens the given presenter.
	 */
	private void addSub(
			final MenuItem rootIn,
			final String messagePropertyIdIn,
			final Class<? extends ShowablePresenter> presenterIn) {
		rootIn.addItem(
				message(messagePropertyIdIn),
				createShowCommand(presenterIn));
	}

	private void createParametrization() {
		MenuItem parent = menuBar.addItem(message("treeMenu.parametrization.title"), null);
		// The same hasAnyParamReadRight gate protects the parametrization, region and simulation
		// groups; without that right each group stays empty and is removed.
		if(UserRoleChecker.hasAnyParamReadRight()){
			addSub(parent, "treeMenu.parametrization.parameters", ParameterListPresenter.class);
			addSub(parent, "treeMenu.parametrization.functions", FunctionListPresenter.class);
		}
		optionalDisabling(parent);
	}

	/**
	 * Must run after every addSub call for the group, because it checks whether the group has any
	 * children at that moment. This keeps groups the user cannot use from showing as empty
	 * entries.
	 */
	private void optionalDisabling(final MenuItem parentIn) {
		if(!parentIn.hasChildren()){
			menuBar.removeItem(parentIn);
		}
	}

	private void createRegion() {
		MenuItem parent = menuBar.addItem(message("treeMenu.region.title"), null);
		if(UserRoleChecker.hasAnyParamReadRight()){
			addSub(parent, "treeMenu.region.list", RegionListPresenter.class);
			addSub(parent, "treeMenu.region.schedule", RegionSchedulePresenter.class);
			addSub(parent, "treeMenu.region.myView", RegionMyViewPresenter.class);

		}
		optionalDisabling(parent);
	}

	private void createSimulation() {
		MenuItem parent = menuBar.addItem(message("treeMenu.simulations.title"), null);
		if(UserRoleChecker.hasAnyParamReadRight()){

			addSub(parent, "treeMenu.simulation.tester", TestCaseDesignerPresenter.class);
			addSub(parent, "treeMenu.simulation.massTestRunner", BatchTesterPresenter.class);
			addSub(parent, "treeMenu.simulation.visualization", SimulationPresenter.class);
		}
		optionalDisabling(parent);
	}

	private void createTools() {
		MenuItem parent = menuBar.addItem(message("treeMenu.tools.title"), null);

		// Work sessions and global search are added regardless of rights, so the tools group
		// always has children and is never removed.
		addSub(parent, "treeMenu.workSession.list", WorkSessionListPresenter.class);

		// Everything in this block needs MPP_ACCESS. Exports and inspection need nothing more,
		// while each import entry adds its own condition.
		if (UserRoleChecker.hasRight(MPP_ACCESS)){

			addSub(parent, "treeMenu.tools.dashboard", OrganizerPresenter.class);

			// Superpack import needs either right, while snapshot import below needs both PAR_W
			// and the studio modification right.
			if (UserRoleChecker.hasRight(SUPERPACK_IMPORT) ||
                    UserRoleChecker.hasHyperonStudioModificationRight()){
				addSub(parent, "treeMenu.tools.superpack.import", SuperpackImportPresenter.class);
			}
			addSub(parent, "treeMenu.tools.superpack.export", SuperpackExportPresenter.class);

			if(UserRoleChecker.hasRight(PAR_W) &&
                    UserRoleChecker.hasHyperonStudioModificationRight()){
				addSub(parent, "treeMenu.tools.snapshot.import", SnapshotImportPresenter.class);
			}
            addSub(parent, "treeMenu.tools.snapshot.export", SnapshotExportPresenter.class);

			addSub(parent, "treeMenu.tools.inspection", InspectionPresenter.class);
		}

		addSub(parent, "treeMenu.settings.globalSearch", GlobalSearchPresenter.class);
		
		// Separates general tools from the settings entries. It is added even when no settings
		// follow, so it can end up as the last entry.
		parent.addSeparator();
		
		// Profiles, rights and config params need only system-config access. Users and roles each
		// also need their own read right.
		if(UserRoleChecker.hasRight(SYSTEM_CONFIG_ACCESS.name())){
			addSub(parent, "treeMenu.settings.profiles", DomainProfilesListPresenter.class);

			if(UserRoleChecker.hasRight(SYSCONFIG_USERS_R.name())){
				addSub(parent, "treeMenu.settings.users", UsersListPresenter.class);
			}

			addSub(parent, "treeMenu.settings.rights", SystemRightListPresenter.class);

			if(UserRoleChecker.hasRight(SYSCONFIG_ROLES_R.name())){
				addSub(parent, "treeMenu.settings.roles", SystemRoleListPresenter.class);
			}

			addSub(parent, "treeMenu.settings.config-params", ConfigParamsPresenter.class);
		}

		// Licenses get their own separated section under the same system-config access.
		if(UserRoleChecker.hasRight(SYSTEM_CONFIG_ACCESS)) {
			parent.addSeparator();
			addSub(parent, "treeMenu.settings.licenses", LicenseListPresenter.class);
		}
		
		optionalDisabling(parent);
	}

	/**
	 * Each selection passes only the class, so MainPresenter decides which instance to show on
	 * every click.
	 */
	private Command createShowCommand(
			final Class<? extends ShowablePresenter> presenterIn) {
		// The command captures this menu, not a presenter instance.
		return selectedItem ->
                mainPresenter.showViewFromMenu(presenterIn);
	}
}
