/*
 * Shows and edits a parameter's sort expression, kept both as text on the parameter and as a
 * parsed list of sorting methods. The list is parsed from that text at construction and again each
 * time the popup opens. Event-bus handlers for renamed or removed output levels, and for level
 * switches, adjust the list. rebuildSortInformationAndComponent then writes the joined text back
 * to the parameter and posts a refresh event carrying a freshly built layout. build returns a
 * label with an edit button in edit mode and a label alone otherwise.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.hyperon.ui.component.icon.Icon.SORTING;
import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.sorter.SortColumn;
import io.oblevik.runtime.sorter.SortConfig;
import io.oblevik.runtime.sorter.SortConfigParser;
import io.oblevik.runtime.sorter.exception.OblevikSortConfigException;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.event.RefreshParameterDetailsDefinitionEvent;
import pl.dormezo.hyperon.ui.event.RemoveOutLevelEvent;
import pl.dormezo.hyperon.ui.event.RenameOutLevelEvent;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.mp.parameter.details.SortConfigurationPopupComponent.SortingMethod;

public class SortComponent {

    private static final Logger log = LoggerFactory.getLogger(SortComponent.class);

    private final ParameterDetailsView view;
    private final EventBus eventBus;
    /**
     * Parsed form of the parameter's sort text; a confirmed popup replaces it wholesale.
     */
    private List<SortingMethod> sortingMethods;
    /**
     * Set when parsing fails and cleared only by a confirmed popup, so the error styling persists
     * across rebuilds until then.
     */
    private boolean invalidSortConfiguration;

    SortComponent(ParameterDetailsView view, EventBus eventBus) {
        this.view = view;
        this.eventBus = eventBus;
        this.sortingMethods = new ArrayList<>();
        // Parses the current sort text, which may set invalidSortConfiguration before the
        // component is first built.
        this.sortingMethods = getOutElementsToDisplay();
        // Registration lets the @Subscribe methods receive events posted from now on.
        this.eventBus.register(this);
    }

    /**
     * Column names are compared case-sensitively here, and only the first match is renamed before
     * the text and layout are rebuilt.
     */
    @Subscribe
    public void onRenameOutLevelEvent(RenameOutLevelEvent event) {
        sortingMethods.stream()
                .filter(sm -> sm.getColumnName().equals(event.getOldOutLevelUniqueCode()))
                .findFirst()
                .ifPresent(method -> {
                    method.setColumnName(event.getNewOutLevelUniqueCode());
                    rebuildSortInformationAndComponent();
                });
    }

    /**
     * Receives any InputLevelDto posted on the bus, and treats its code like the code of a removed
     * output level.
     */
    @Subscribe
    public void onSwitchLevel(InputLevelDto upcomingParameterLevel) {
        String convertedOutCode = upcomingParameterLevel.getCode();
        respondToOutCodeChange(convertedOutCode);
    }

    /**
     * Sorting on a removed output level is dropped through the same path as a level switch.
     */
    @Subscribe
    public void onRemoveOutLevelEvent(RemoveOutLevelEvent event) {
        respondToOutCodeChange(event.getOutLevelUniqueCode());
    }

    private void respondToOutCodeChange(String convertedOutCode) {
        // Removal ignores case, and the parameter text and layout are rebuilt only if some method
        // was removed.
        if (sortingMethods.removeIf(sm -> StringUtils.equalsIgnoreCase(convertedOutCode, sm.getColumnName()))) {
            rebuildSortInformationAndComponent();
        }
    }

    private void rebuildSortInformationAndComponent() {
        String sortTextResult = buildFullSortText(sortingMethods);
        // The text is written to the parameter before the layout is built, so the new label reads
        // the updated value.
        view.getParameter().setSort(sortTextResult);
        buildAndSendRefreshEvent();
    }

    private void buildAndSendRefreshEvent() {
        AbstractLayout abstractLayout = build();
        eventBus.post(new RefreshParameterDetailsDefinitionEvent(abstractLayout));
    }

    public AbstractLayout build() {
        if (view.isEdited()) {
            return buildEnabledSection();
        }
        return buildDisabledSection();
    }

    private AbstractLayout buildEnabledSection() {
        Label sortLabel = buildSortMethodLabel();
        HorizontalLayout rootLayout = Layouts.horizontalLayoutWithoutSpacing();
        rootLayout.addComponent(sortLabel);

        // The edit button exists only in the enabled section, so the popup can be opened only
        // while the view is in edit mode.
        Button editBtn = CommonButtons.createEditBtn(event -> showPopupWithSortingConfiguration());
        rootLayout.addComponent(editBtn);

        return rootLayout;
    }

    private Label buildSortMethodLabel() {
        String sortMethod = view.getParameter().getSort();
        Label sortLabel;
        // A null or empty sort text shows a "nothing applied" message instead of the text.
        if (Strings.isNullOrEmpty(sortMethod)) {
            sortLabel = Labels.labelWithIcon(SORTING, message("parametrization.parameters.properties.sort.nothingApplied"));
        } else {
            sortLabel = Labels.labelWithIcon(SORTING, sortMethod);
        }

        // The tooltip and the errorFont style are set or cleared on each build, so every rebuilt
        // label reflects the current flag.
        if (invalidSortConfiguration) {
            sortLabel.setDescription(message("parametrization.parameters.properties.sort.parsingError"));
            sortLabel.addStyleName("errorFont");
        } else {
            sortLabel.setDescription(null);
            sortLabel.removeStyleName("errorFont");
        }

        return sortLabel;
    }

    private void showPopupWithSortingConfiguration() {
        // The popup opens only while the output levels are valid; otherwise a warning notification
        // is shown.
        if (view.areOutputLevelsValid()) {
            // Reparsing yields a separate list, so popup edits are discarded on cancel and
            // sortingMethods stays untouched.
            List<SortingMethod> copyOfSortMethodsForPopup = getOutElementsToDisplay();
            SortConfigurationPopupComponent popupComponent = new SortConfigurationPopupComponent(view, copyOfSortMethodsForPopup);
            AbstractLayout content = popupComponent.buildSortingPanelConfigurator();
            ConfirmDialogBox.openConfirm(message("parametrization.parameters.properties.sort.popup.caption"), content, 870, 400,
                    result -> {
                        if (result) {
                            // On confirm the popup's list becomes the current one, and its joined
                            // text replaces the parameter's sort.
                            sortingMethods = copyOfSortMethodsForPopup;
                            invalidSortConfiguration = false;
                            handleSortingMethodUpdate(sortingMethods);
                        }
                    });
        } else {
            Notification.show(message("parametrization.parameters.sort.not.valid"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private AbstractLayout buildDisabledSection() {
        Label sortLabel = buildSortMethodLabel();
        HorizontalLayout rootLayout = Layouts.horizontalLayoutWithoutSpacing();
        rootLayout.addComponent(sortLabel);
        return rootLayout;
    }

    private void handleSortingMethodUpdate(List<SortingMethod> sortingMethods) {
        String sortTextResult = buildFullSortText(sortingMethods);
        view.getParameter().setSort(sortTextResult);
        buildAndSendRefreshEvent();
    }

    private String buildFullSortText(List<SortingMethod> sortingMethods) {
        List<String> sortMethods = sortingMethods.stream().map(this::buildSortTextFrom).collect(Collectors.toList());
        // Methods are joined in list order with ", ", so an empty list yields an empty string.
        return String.join(", ", sortMethods);
    }

    private String buildSortTextFrom(SortingMethod sm) {
        StringBuilder sb = new StringBuilder();
        // Builds "column order [language] [sensitive] [text]" with the order lowercased. Example:
        // column price, order text DESC, language pl, case sensitive and alphanumeric give "price
        // desc pl sensitive text". With no optional parts the result is "price desc " with a
        // trailing space.
        sb.append(sm.getColumnName()).append(" ").append(sm.getSortOrder().toString().toLowerCase()).append(" ");
        if (sm.getLanguage() != null) {
            sb.append(sm.getLanguage()).append(" ");
        }
        if (sm.isCaseSensitive()) {
            sb.append("sensitive ");
        }
        if (sm.isAlphanumeric()) {
            sb.append("text");
        }
        return sb.toString();
    }

    private List<SortingMethod> getOutElementsToDisplay() {
        String sort = view.getParameter().getSort();
        List<String> allOutputCodes = getAllOutputCodes();
        // Parsing is skipped, giving an empty list, when there is no sort text or the parameter
        // has no output levels; the parser receives the output codes as the allowed column names.
        if (!Strings.isNullOrEmpty(sort) && !allOutputCodes.isEmpty()) {
            SortConfigParser parser = new SortConfigParser(sort, allOutputCodes);
            return parseColumns(parser);
        }
        return new ArrayList<>();
    }

    private List<SortingMethod> parseColumns(SortConfigParser parser) {
        try {
            SortConfig parse = parser.parse();
            return parse.getColumns().stream().map(this::buildSortingMethod).collect(Collectors.toList());
        } catch (OblevikSortConfigException ex) {
            log.error(ex.getMessage(), ex);
            invalidSortConfiguration = true;
        }
        return new ArrayList<>();
    }

    private SortingMethod buildSortingMethod(SortColumn sortColumn) {
        SortingMethod sortingMethod = new SortingMethod(sortColumn.getName(), sortColumn.getOrder());
        Locale locale = sortColumn.getLocale();
        // Only the language part of the locale is kept, as the text written after the order.
        if (locale != null) {
            sortingMethod.setLanguage(locale.getLanguage());
        }
        sortingMethod.setAlphanumeric(sortColumn.isText());
        // Case sensitivity is the inverse of the column's ignore-case setting.
        sortingMethod.setCaseSensitive(!sortColumn.isIgnoreCase());
        return sortingMethod;
    }

    private List<String> getAllOutputCodes() {
        // Codes follow the order of the parameter's output levels.
        return view.getParameter().getOutputLevels().stream().map(ParameterLevelDto::getCode).collect(Collectors.toList());
    }
}
