/*
 * Renders a fixed-width caption label beside a narrow combo box listing every ColumnDelimiter, and
 * forwards each choice the user makes to the presenter through updateColumnDelimiter. The combo
 * starts at COMMA and does not allow an empty selection, so getSelectedDelimiter has a value from
 * the start.
 */
package pl.dormezo.mpp.ui.test.designer;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.ui.Messages;

class ColumnDelimiterComponent extends CustomComponent {

    private static final long serialVersionUID = -7367063696850280586L;

    private HorizontalLayout rootLayout;
    private ComboBox<ColumnDelimiter> delimiterComboBox;

    private transient TestCaseDesignerPresenter presenter;

    ColumnDelimiterComponent(TestCaseDesignerPresenter presenter) {
        this.presenter = presenter;

        createComponent();

        setCompositionRoot(rootLayout);
    }

    private void createComponent() {
        rootLayout = new HorizontalLayout();
        rootLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

        rootLayout.addComponent(createInfoLabel());

        delimiterComboBox = createDelimiterCombo();
        rootLayout.addComponent(delimiterComboBox);
    }

    private ComboBox<ColumnDelimiter> createDelimiterCombo() {
        ComboBox<ColumnDelimiter> comboBox = new ComboBox<>();
        comboBox.setEmptySelectionAllowed(false);
        comboBox.setItems(ColumnDelimiter.values());
        // Items are captioned with String.valueOf of their delimiter value instead of the enum
        // constant name.
        comboBox.setItemCaptionGenerator(element -> String.valueOf(element.getDelimiter()));
        // The default is set before the listener is attached, so the presenter gets no
        // notification for this initial COMMA.
        comboBox.setValue(ColumnDelimiter.COMMA);
        comboBox.setWidth(50, Unit.PIXELS);
        comboBox.addValueChangeListener(columnDelimiterValueChangeEvent -> presenter.updateColumnDelimiter(comboBox.getValue()));
        return comboBox;
    }

    private Label createInfoLabel() {
        Label label = new Label(Messages.message("test.runner.columnDelimiter"));
        label.setWidth(150, Unit.PIXELS);
        return label;
    }

    ColumnDelimiter getSelectedDelimiter() {
        return delimiterComboBox.getValue();
    }
}
