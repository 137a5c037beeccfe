/*
 * Shows a small dialog asking for a simulation name and saves the given SamplesDefinition under
 * that name through the presenter. The name field is bound to a private bean, and the accept
 * button is enabled only while the binder sees a non-empty name. On accept, a name that already
 * exists must first be confirmed in a second dialog; otherwise the dialog saves and closes at
 * once.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.data.Binder;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.TextField;

import lombok.Data;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.ui.Messages;

public class SaveSimulationDialog extends ConfirmDialogBox {

    private static final long serialVersionUID = 5492922313913451478L;

    private final String simulationName;
    private final transient SimulationPresenter presenter;
    private final SamplesDefinition definition;
    private Binder<SimulationDto> binder;

    SaveSimulationDialog(String simulationName, SimulationPresenter presenter, SamplesDefinition definition) {
        this.simulationName = simulationName;
        this.presenter = presenter;
        this.definition = definition;
        initComponents();
    }

    private void saveDefinition() {
        // The bound bean holds the name as last typed, since setBean makes the binder write valid
        // field changes straight into it.
        presenter.save(definition, this.binder.getBean().getName());
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();

        setCaption(Messages.message("simulation.save.dialog.title"));
        setHeight(200, Sizeable.Unit.PIXELS);
        setWidth(400, Sizeable.Unit.PIXELS);
    }

    @Override
    public void accept() {
        // Does nothing unless a name is present, so the dialog stays open.
        if (binder.isValid()) {
            if (presenter.existsSimulationWithName(this.binder.getBean().getName())) {
                openOverwriteDialog();
            } else {
                saveDefinition();
                close();
            }
        }
    }

    private void openOverwriteDialog() {
        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.savePopup.title"),
                Messages.message("simulation.save.overwriteConfirmationMessage"),
                result -> {
                    // Declining leaves this dialog open so another name can be entered.
                    if (result) {
                        saveDefinition();
                        close();
                    }
                });
    }

    private void initComponents() {
        TextField simulationNameField = new TextField(Messages.message("simulation.name"));
        simulationNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Re-evaluates the required rule on each edit to toggle the accept button.
        simulationNameField.addValueChangeListener(val -> {
            refreshAcceptButton();
        });

        binder = new Binder<>();
        binder.forField(simulationNameField)
                .asRequired(Messages.message("simulation.validation.simulationName"))
                .bind(SimulationDto::getName, SimulationDto::setName);

        SimulationDto dto = new SimulationDto();
        // The placeholder name of an unsaved simulation is not offered as a default, so the field
        // starts empty and accept starts disabled.
        if (isNotNewSimulation()) {
            dto.setName(this.simulationName);
        }

        binder.setBean(dto);

        getLayout().addComponent(simulationNameField);

        // Sets the initial button state for the prefilled or empty name.
        refreshAcceptButton();
    }

    private void refreshAcceptButton() {
        buttonAccept.setEnabled(binder.isValid());
    }

    private boolean isNotNewSimulation() {
        // Compares against the localized placeholder caption used for an unsaved simulation.
        return !Messages.message("simulation.newSimulation").equals(this.simulationName);
    }

    /**
     * Bean for the binder, holding only the typed name.
     */
    @Data
    private static class SimulationDto {
        private String name;
    }

}
