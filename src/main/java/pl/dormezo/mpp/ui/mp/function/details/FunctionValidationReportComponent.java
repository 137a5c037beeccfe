/*
 * Confirmation dialog that reports the results of validating a function. It shows the joined
 * static-analysis report messages when the report is not successful. It also shows the codes of
 * the binding field errors when there are any. The accept button is relabelled to accept despite
 * errors, and every close event is passed to the consumer returned by
 * editPopups.startManageRegion().
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessageUtil;
import pl.dormezo.mpp.ui.Messages;

class FunctionValidationReportComponent extends ConfirmDialogBox {
    private static final long serialVersionUID = -672671150550730761L;
    private final transient SonarReportResult report;
    private final BindException errors;
    private VerticalLayout body;

    FunctionValidationReportComponent(ConfirmDialogBox.MessageBoxResultHandler resultHandler, SonarReportResult report, BindException errors, ValidationReportPopups editPopups) {
        super(resultHandler);
        this.report = report;
        this.errors = errors;
        setCaption(Messages.message("parametrization.functions.validation.title"));
        init();
        changeAcceptButtonCaption();

        // startManageRegion() is called anew on each close rather than once when the dialog is
        // built.
        this.addCloseListener(event -> editPopups.startManageRegion().accept(event));
    }

    @Override
    protected Component initBodyComponent() {
        body = new VerticalLayout();
        return body;
    }

    /**
     * body is only non-null here if initBodyComponent has already run during the ConfirmDialogBox
     * constructor.
     */
    private void init() {
        body.setMargin(false);
        body.addComponent(new Label(Messages.message("parametrization.functions.validation.caption"), ContentMode.HTML));

        if (!report.isSuccess()) {
            createReportComponents();
        }

        if (errors.hasErrors()) {
            createErrorComponent();
        }
    }

    private void createReportComponents() {
        body.addComponent(new Label(Messages.message("parametrization.functions.validation.body"), ContentMode.HTML));
        // The report messages are joined with <br> and rendered as HTML, so each message appears
        // on its own line.
        body.addComponent(new Label(SonarValidationMessageUtil.getJoinedString(report, "<br>"), ContentMode.HTML));
    }

    private void createErrorComponent() {
        body.addComponent(new Label(Messages.message("parametrization.functions.validation.arguments"), ContentMode.HTML));
        List<FieldError> fieldErrors = errors.getFieldErrors();
        StringBuilder sb = new StringBuilder();

        // Only each error's code is listed, without its field name. This method is only reached
        // when hasErrors() is true, so the list is not empty.
        for (FieldError fieldError : fieldErrors) {
            sb.append(fieldError.getCode()).append("<br>");
        }

        body.addComponent(new Label(sb.toString(), ContentMode.HTML));
    }

    private void changeAcceptButtonCaption() {
        // buttonAccept is inherited from ConfirmDialogBox.
        buttonAccept.setCaption(Messages.message("parametrization.functions.validation.button.acceptWithErrors"));
    }
}
