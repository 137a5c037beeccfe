/*
 * Callbacks that the function-details popups use to reach their owner: one builds the validation
 * report dialog from a report and binding errors, one shows a confirm box for a string, and one
 * supplies the close handler that FunctionValidationReportComponent attaches to its dialog.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.ui.Window;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.validation.BindException;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;

public interface ValidationReportPopups {

    BiConsumer<SonarReportResult, BindException> createFunctionValidationReportComponent();

    void createFunctionBodyValidationConfirmBox(String s);

    Consumer<Window.CloseEvent> startManageRegion();
}
