/*
 * Export screen where the user picks which snapshot elements and which profiles to export. From
 * left to right it lays out a column with one configuration component per root snapshot element
 * and a profile chooser, with an export button in the panel bar. Clicking export builds a
 * SnapshotConfiguration from the selections at that moment and opens an ExportWindow, which starts
 * the export.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.snapshot.component.ConfigurationComponentFactory;
import pl.dormezo.mpp.ui.administration.snapshot.component.ElementConfigurationComponent;
import pl.dormezo.mpp.ui.administration.snapshot.component.ProfileChooser;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

@EqualsAndHashCode(callSuper = true)
class SnapshotExportView extends AbstractPanelView {
    private transient SnapshotExportPresenter presenter;

    private AbstractOrderedLayout rootLayout;

    private ProfileChooser profileChooser;

    /**
     * Filled once in addElementComponents and read at every export click to find each element's
     * component.
     */
    private Map<SnapshotElement, ElementConfigurationComponent> elementToConfigurationMapping;

    SnapshotExportView(SnapshotExportPresenter presenter, ConfigurationComponentFactory elementComponentFactory) {
        super(Messages.message("treeMenu.tools.snapshot.export"));
        this.presenter = presenter;

        initLayout(elementComponentFactory);
    }

    private void initLayout(ConfigurationComponentFactory elementComponentFactory) {
        rootLayout = new HorizontalLayout();

        // This call order puts the element column before the profile chooser in the horizontal
        // layout.
        addBarButtons();
        addElementComponents(elementComponentFactory);
        addProfilesListComponent();

        Panel rootPanel = Panels.nestedPanel(rootLayout);
        rootPanel.setSizeFull();

        addComponent(rootPanel);
    }

    private void addProfilesListComponent() {
        profileChooser = new ProfileChooser(presenter.getAllProfiles(),
                presenter.getCurrentProfileCode());
        rootLayout.addComponent(profileChooser);
    }

    private void addBarButtons() {
        addButton(createExportButton());
        buildButtons();
    }

    private Button createExportButton() {

        // The configuration is built on each click, so it reflects the checkboxes and profiles
        // selected at that moment rather than at construction.
        return PanelButtons.createExportButtonWithBasicStyle(clickEvent -> new ExportWindow(presenter,
                getSnapshotConfiguration())
                .open());
    }

    private void addElementComponents(ConfigurationComponentFactory elementComponentFactory) {
        // EnumMap keeps entries in SnapshotElement declaration order and rejects null keys.
        elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthUndefined();

        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            ElementConfigurationComponent component = elementComponentFactory.createComponentWithProperOrder(element);

            layout.addComponent(component);
            elementToConfigurationMapping.put(element, component);
        }
        rootLayout.addComponent(layout);
    }

    /**
     * Only checked elements get an entry. Each entry combines the element's own items with the
     * global profile filter, both passed through addApplicableConfigurationItems. For example,
     * with three root elements and one checked, the configuration holds one ElementConfiguration
     * carrying that component's items plus the ProfileFilter.
     */
    private SnapshotConfiguration getSnapshotConfiguration() {
        SnapshotConfiguration configuration = new SnapshotConfiguration();

        Collection<ConfigurationItem<SnapshotElement>> globalConfigurationItems = getGlobalConfigurationItems();
        for (SnapshotElement snapshotElement : SnapshotElement.getImportRootElements()) {
            ElementConfigurationComponent component = elementToConfigurationMapping.get(snapshotElement);
            if (component != null && component.isChecked()) {
                ElementConfiguration elementConfiguration = new ElementConfiguration();
                elementConfiguration.addApplicableConfigurationItems(component.getConfigurationItems(), snapshotElement);
                elementConfiguration.addApplicableConfigurationItems(globalConfigurationItems, snapshotElement);
                configuration.addConfiguration(snapshotElement, elementConfiguration);
            }
        }
        return configuration;
    }

    private Collection<ConfigurationItem<SnapshotElement>> getGlobalConfigurationItems() {
        // A single ProfileFilter over the chooser's current selection, shared by every checked
        // element.
        return Collections.singletonList(new ProfileFilter(profileChooser.getSelectedProfiles()));
    }


}
