/*
 * Provides two picker popups over TestDescriptor rows that share one constructor taking the data
 * manager. Each popup overrides only the PickerPopup setup hooks. It calls the super hook first
 * and then changes the size, caption or grid height.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;

import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.popup.PickableDataManager;
import pl.dormezo.mpp.util.ui.popup.PickerPopup;

public abstract class TestWindowPicker extends PickerPopup<TestDescriptor> {

    private static final long serialVersionUID = 1758162519021600969L;

    /**
     * Class constructor.
     *
     * @param presenter backend for getting data
     */
    TestWindowPicker(PickableDataManager<TestDescriptor> presenter) {
        super(presenter);
    }

    public static class TestCaseWindowPicker extends TestWindowPicker {

        private static final long serialVersionUID = -8008261522974713485L;

        public TestCaseWindowPicker(PickableDataManager<TestDescriptor> presenter) {
            super(presenter);
        }

        @Override
        protected Component initBodyComponent() {
            // The inherited grid is resized only after super has built the body that contains it.
            Component body = super.initBodyComponent();
            (grid.getGridComponent()).setHeight(100.0F, Sizeable.Unit.PERCENTAGE);
            return body;
        }

        @Override
        protected void configureDialogBox() {
            // Calling super first lets the width of 650 px, the caption and resizability replace
            // whatever the base dialog set.
            super.configureDialogBox();
            setWidth(650.0F, Sizeable.Unit.PIXELS);
            // The caption text is resolved from the message key when the dialog is configured.
            setCaption(Messages.message("test.runner.openPopup.case.title"));
            setResizable(true);
        }

    }

    /**
     * Picker popup for test packages.
     *
     */
    public static class TestPackageWindowPicker extends TestWindowPicker {

        /**
         * The package picker keeps the base width, grid height and resizability and changes only
         * the caption.
         */
        private static final long serialVersionUID = 9220095924989658416L;

        public TestPackageWindowPicker(PickableDataManager<TestDescriptor> presenter) {
            super(presenter);
        }

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();
            setCaption(Messages.message("test.runner.openPopup.package.title"));
        }

    }
}
