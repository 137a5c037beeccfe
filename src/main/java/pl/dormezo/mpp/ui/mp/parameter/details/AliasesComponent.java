/*
 * Builds a row of alias links for the parameter shown in the view. A list entry counts as the
 * current parameter when it equals view.getParameter(). That entry is shown first as a selected
 * button with no click action. Every other alias follows as a button that opens it in the view by
 * code and id.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.ui.Messages;

@AllArgsConstructor
class AliasesComponent {

    private final ParameterDetailsView view;
    private final List<ParameterDto> aliases;

    /**
     * Returns null when no alias other than the current parameter exists, for example an empty
     * list or a list holding only the shown parameter, so callers must handle null.
     */
    AbstractLayout build() {
        List<Button> aliasesButtons = findOtherAliases();
        if (aliasesButtons.isEmpty()) {
            return null;
        }
        HorizontalLayout onlyAliasesLinks = new HorizontalLayout();
        Optional<Button> currentlySelectedAliasButton = findCurrentlySelectedAlias();
        // The selected button is added before the others, so it is always leftmost; if several
        // entries equal the current parameter, only the first is shown.
        currentlySelectedAliasButton.ifPresent(onlyAliasesLinks::addComponent);
        aliasesButtons.forEach(onlyAliasesLinks::addComponent);

        Label aliasLabel = Labels.smallText(Messages.message("parametrization.parameters.details.aliases.title"));

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setMargin(false);
        rootLayout.addComponent(aliasLabel);
        rootLayout.addComponent(onlyAliasesLinks);
        return rootLayout;
    }

    private Optional<Button> findCurrentlySelectedAlias() {
        return aliases.stream()
                .filter(this::isSelectedParameter)
                .findFirst()
                .map(this::createLinkToSelectedAlias);
    }

    private List<Button> findOtherAliases() {
        return aliases.stream()
                .filter(dto -> !isSelectedParameter(dto))
                .map(this::createLinkToAlias)
                .collect(Collectors.toList());
    }

    private boolean isSelectedParameter(ParameterDto dto) {
        // Uses the DTO's equals, so what counts as "the same parameter" depends on ParameterDto's
        // equality, not on code alone.
        return Objects.equals(dto, view.getParameter());
    }

    private Button createLinkToSelectedAlias(ParameterDto dto) {
        return Buttons.styledSelectedButton(dto.getCode());
    }

    private Button createLinkToAlias(ParameterDto dto) {
        Button button = Buttons.styledButton(dto.getCode());
        // The code and id are captured from this alias when the button is created, so the click
        // always opens that alias.
        button.addClickListener(event -> view.showParameter(dto.getCode(), dto.getId()));
        return button;
    }

}
