/*
 * Manages a function's list of formal arguments for editing and display. The caller's list is kept
 * and changed in place. The constructor wraps each entry in a new ArgumentGridDto for the
 * ArgumentGrid and lays out a header, the grid and, in edit mode, an add button. The add button
 * creates an OBJECT-typed argument named arg_N and appends it both here and to the grid. The grid
 * calls back removeArgument and swap so this list stays in step with the rows.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.ui.Messages;

@Slf4j
public class FunctionArgumentsComponent extends CustomComponent {

    private static final long serialVersionUID = 466775094692280843L;

    private static final int START_INDEX = 1;
    private static final String DEFAULT_ARGUMENT_NAME = "arg_%d";
    /**
     * Arguments with this name are skipped when computing the next arg_N number.
     */
    private static final String CTX_ARGUMENT_WHICH_ALWAYS_OCCURS = "ctx";

    /**
     * The caller's list, changed in place by add, remove and swap.
     */
    private transient List<FunctionFormalArgumentDto> internalState;

    private ArgumentGrid grid;
    private Button addButton;

    private boolean readOnly;

    public FunctionArgumentsComponent(List<FunctionFormalArgumentDto> internalState, boolean readOnly) {
        this.internalState = internalState;
        this.readOnly = readOnly;
        // The grid gets its own list of wrappers; only the wrapped FunctionFormalArgumentDto
        // objects are shared with internalState.
        this.grid = new ArgumentGrid(this,
                internalState.stream().map(ArgumentGridDto::new).collect(Collectors.toList()), readOnly);

        Label argumentSubtitle = Labels.sectionHeader(Messages.message("parametrization.functions.rhino.arguments"));
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSpacing(false);
        mainLayout.setMargin(false);
        mainLayout.addComponent(argumentSubtitle);
        mainLayout.addComponent(grid);
        if (!this.readOnly) {
            mainLayout.addComponent(addButton());
        }

        setCompositionRoot(mainLayout);
    }

    public boolean isValid() {
        return grid.isValid();
    }

    /**
     * Called only when not read-only, so the setEnabled call below always enables the button. A
     * click appends the new argument to internalState and to the grid, then resizes the grid for
     * the extra row.
     */
    private Button addButton() {
        addButton = Buttons.styledButton(Icon.PLUS, Messages.message("parametrization.functions.rhino.arguments.add"));
        addButton.addStyleName("complex-right");
        addButton.addClickListener((event) -> {
            log.debug("creating new argument");
            FunctionFormalArgumentDto f = createArgumentDto();
            internalState.add(f);
            grid.addArgument(f);
            grid.recalculateHeight();
        });
        addButton.setEnabled(!this.readOnly);
        return addButton;
    }


    private FunctionFormalArgumentDto createArgumentDto() {
        return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, createArgumentName());
    }

    /**
     * Takes the highest number among the non-ctx names and adds one. For example, ctx, arg_1 and
     * arg_3 give "1" and "3", so the result is arg_4. Gaps are not refilled, and only ctx, or an
     * empty list, gives arg_1. Sorting builds an Integer from each string, so a non-numeric result
     * from getArgumentNameNumber throws NumberFormatException.
     */
    private String createArgumentName() {
        if (internalState.isEmpty()) {
            return createNewArgumentName(START_INDEX);
        }
        int argumentNameNumber = START_INDEX;

        List<String> argumentsNumberList = internalState.stream()
                .filter(argument -> !CTX_ARGUMENT_WHICH_ALWAYS_OCCURS.equals(argument.getName()))
                .map(FunctionArgumentsComponentUtils::getArgumentNameNumber)
                .sorted(Comparator.comparing(Integer::new))
                .collect(Collectors.toList());

        if (!argumentsNumberList.isEmpty()) {
            argumentNameNumber = getLastNumberFromArgumentsNumberList(argumentsNumberList);
            argumentNameNumber++;
        }
        return createNewArgumentName(argumentNameNumber);
    }

    /**
     * After the ascending sort, the last element is the highest number.
     */
    private int getLastNumberFromArgumentsNumberList(List<String> argumentsNumberList) {
        return Integer.parseInt(argumentsNumberList.get(argumentsNumberList.size() - 1));
    }

    private String createNewArgumentName(int argumentNameNumber) {
        return String.format(DEFAULT_ARGUMENT_NAME, argumentNameNumber);
    }

    /**
     * Removes by equals. The counter check only logs when one argument remains; createArgumentName
     * recomputes from the current names, so no stored counter changes.
     */
    void removeArgument(FunctionFormalArgumentDto argumentDto) {
        log.debug("removing argument:{}", argumentDto);
        internalState.remove(argumentDto);
        if (resetCounter()) {
            log.debug("resetting counter");
        }
    }

    /**
     * Finds the argument's current index by equals and swaps it with newPosition in the same list.
     * An argument not in the list gives index -1, and Collections.swap then throws
     * IndexOutOfBoundsException.
     */
    void swap(ArgumentGridDto dto, int newPosition) {
        int currentIndex = internalState.indexOf(dto.getArgumentDto());
        Collections.swap(internalState, currentIndex, newPosition);
    }

    private boolean resetCounter() {
        return internalState.size() == 1;
    }
}
