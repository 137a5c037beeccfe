/*
 * Builds the part of a parameter's details that shows its master: a label, and a button with the
 * master's name that asks the view to open that parameter. The section sits in a horizontal row,
 * and an aliases section from AliasesComponent is placed next to it when one is returned.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import lombok.RequiredArgsConstructor;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;

@RequiredArgsConstructor
class MasterComponent {

    private final ParameterDetailsView view;

    /**
     * Parameter data and sibling aliases are read from the view each time this runs.
     */
    AbstractLayout build() {
        VerticalLayout masterLayout = buildMasterSection();
        final AliasesComponent aliasesComponent = new AliasesComponent(view, view.getSiblingAliases());
        final HorizontalLayout rootLayout = new HorizontalLayout();
        rootLayout.addComponent(masterLayout);
        final AbstractLayout build = aliasesComponent.build();
        // The aliases section is added only when AliasesComponent returns a layout.
        if (build != null) {
            rootLayout.addComponent(build);
        }
        return rootLayout;
    }

    /** Builds the section with the master parameter label and a button opening the master parameter */
    private VerticalLayout buildMasterSection() {
        Label masterLabel = Labels.smallText(Messages.message("parametrization.parameters.properties.matrix.owner"));

        VerticalLayout masterLayout = new VerticalLayout();
        masterLayout.setMargin(false);
        masterLayout.addComponent(masterLabel);

        Button masterNameButton = Buttons.styledButton(view.getParameter().getMasterName());
        // The click is handed to the view, which opens the master parameter.
        masterNameButton.addClickListener(clickEvent -> view.showMasterParameter());
        masterLayout.addComponent(masterNameButton);

        return masterLayout;
    }
}
