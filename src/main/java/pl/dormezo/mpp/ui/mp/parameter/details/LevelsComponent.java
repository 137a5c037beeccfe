/*
 * Stacks a section header and grid for input levels, then the same for output levels, and adds an
 * "add" button under each grid only when the view is in edit mode. Both grids share one event bus
 * and are registered on it, so a level switched in one grid is posted and picked up by the other.
 * New levels get a label and a temporary id, are added to the parameter first and then to the
 * matching grid. Refresh and validation are delegated to both grids.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.google.common.eventbus.EventBus;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.ui.Messages;

class LevelsComponent extends CustomComponent {

    private static final long serialVersionUID = -5184647178943378150L;
    private ParameterDetailsView view;
    private LevelsGrid levelsInputGrid;
    private LevelsGrid levelsOutputGrid;

    LevelsComponent(ParameterDetailsView view, EventBus eventBus) {
        this.view = view;
        VerticalLayout rootLayout = Layouts.verticalLayoutWithoutSpacing();
        rootLayout.setStyleName("level-component");
        Label inputLevelHeader = Labels.sectionHeader(Messages.message("parametrization.parameters.inputLevel"));
        rootLayout.addComponent(inputLevelHeader);
        levelsInputGrid = new InputLevelsGrid(view, eventBus);
        rootLayout.addComponent(levelsInputGrid);
        if (view.isEdited()) {
            Button addInputLevelButton = createAddInButton();
            rootLayout.addComponent(addInputLevelButton);
        }
        Label outputLevelHeader = Labels.sectionHeader(Messages.message("parametrization.parameters.outputLevel"));
        rootLayout.addComponent(outputLevelHeader);
        levelsOutputGrid = new OutputLevelsGrid(view, eventBus);
        rootLayout.addComponent(levelsOutputGrid);
        if (view.isEdited()) {
            Button addOutputLevelButton = createAddOutButton();
            rootLayout.addComponent(addOutputLevelButton);
        }
        // Registration lets each grid receive the levels the other posts when a level is switched
        // between input and output.
        eventBus.register(levelsInputGrid);
        eventBus.register(levelsOutputGrid);
        setCompositionRoot(rootLayout);
    }

    private Button createAddInButton() {
        Button addInputLevelButton = Buttons.styledButton(Icon.PLUS, Messages.message("parametrization.parameters.levels.in.add"));
        addInputLevelButton.setCaptionAsHtml(true);
        addInputLevelButton.addStyleName("complex-right");
        addInputLevelButton.addClickListener(event -> addInputLevel());
        return addInputLevelButton;
    }

    private Button createAddOutButton() {
        Button addOutputLevelButton = Buttons.styledButton(Icon.PLUS, Messages.message("parametrization.parameters.levels.out.add"));
        addOutputLevelButton.setCaptionAsHtml(true);
        addOutputLevelButton.addClickListener(event -> addOutputLevel());
        addOutputLevelButton.addStyleName("complex-right");
        return addOutputLevelButton;
    }

    private void addInputLevel() {
        InputLevelDto level = new InputLevelDto();
        level.setLabel(Messages.message("parametrization.parameters.levels.newInputLevelLabel"));
        // The temporary id lets a level not yet saved be identified, together with its id, as a
        // LevelIdentifier in the grids.
        level.setNewTmpId();
        // Adding to the parameter before the grid keeps the parameter's level list and the grid
        // rows in step.
        view.getParameter().addInputLevel(level);
        levelsInputGrid.addNewLevel(level);
    }

    private void addOutputLevel() {
        OutputLevelDto level = new OutputLevelDto();
        level.setLabel(Messages.message("parametrization.parameters.levels.newOutputLevelLabel"));
        level.setNewTmpId();
        view.getParameter().addOutputLevel(level);
        levelsOutputGrid.addNewLevel(level);
    }

    void refresh() {
        levelsInputGrid.refresh();
        levelsOutputGrid.refresh();
    }

    boolean isValid() {
        // Short-circuits, so the output grid is not validated when the input grid already fails.
        return levelsInputGrid.isValid() && levelsOutputGrid.isValid();
    }

    boolean areOutputLevelsValid() {
        return levelsOutputGrid.isValid();
    }
}
