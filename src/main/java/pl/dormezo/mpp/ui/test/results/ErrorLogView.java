/*
 * Shows a test element's outcome in a resizable dialog: one row for the result exception, if any,
 * then one row per evaluation message in the order the evaluation result returns them. openWindow
 * puts the list built by getMessagesListComponent inside a scroll panel. Each row is built by
 * createItemComponent. A row holds a coloured dot chosen by message type, a fixed-width type
 * caption and the message text.
 */
package pl.dormezo.mpp.ui.test.results;

import static pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType.DEBUG;
import static pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType.ERROR;
import static pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType.INFO;
import static pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType.WARN;
import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

import lombok.AllArgsConstructor;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox.InfoDialogBoxBuilder;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationMessage;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationMessageType;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.test.TestElementResult;

@AllArgsConstructor
public class ErrorLogView {
  /**
   * Suppliers rather than shared Label instances, so each row gets its own new Label; a Vaadin
   * component can have only one parent. Only these four types have an entry.
   */
  private static final Map<EvaluationMessageType, Supplier<Label>> typesToImages = ImmutableMap.of(
          DEBUG, LabelsIcon::buildBlueDot,
          INFO, LabelsIcon::buildGreenDot,
          WARN, LabelsIcon::buildYellowDot,
          ERROR, LabelsIcon::buildRedDot
  );

  private final TestElementResult result;

  public void openWindow() {
    // The dialog title is the localized title with the localized name of the result type filled
    // in.
    final String windowTitle = message("test.designer.resultIndicator.title", enumMessage(result.getResultType()));
    Panel scrollPanel = Panels.nestedPanel();
    scrollPanel.setContent(getMessagesListComponent());
    scrollPanel.setSizeFull();

    new InfoDialogBoxBuilder()
            .withCaption(windowTitle)
            .withBody(scrollPanel)
            .withResizable(true)
            .build()
            .open();
  }

  VerticalLayout getMessagesListComponent() {
    VerticalLayout ret = new VerticalLayout();
    // An undefined size lets the list grow with its rows, so the enclosing full-size panel can
    // scroll when the list is larger than the dialog.
    ret.setSizeUndefined();

    // The exception row is added first, so it sits above all evaluation messages.
    if (result.getResultException() != null) {
      ret.addComponent(createExceptionComponent());
    }

    EvaluationResult evalResult = result.getEvaluationResult();
    // A missing evaluation result just leaves the list with at most the exception row.
    if (evalResult != null) {
      for (EvaluationMessage m : evalResult.getMessages()) {
        ret.addComponent(createEvaluationMessageComponent(m));
      }
    }
    return ret;
  }

  private HorizontalLayout createExceptionComponent() {
    // The whole stack trace becomes one ERROR row.
    return createItemComponent(ERROR, Throwables.getStackTraceAsString(result.getResultException()));
  }

  private HorizontalLayout createEvaluationMessageComponent(EvaluationMessage message) {
    return createItemComponent(message.getType(), message.format());
  }

  private HorizontalLayout createItemComponent(final EvaluationMessageType type, final String messageText) {
    HorizontalLayout ret = new HorizontalLayout();
    ret.setWidth(100, Unit.PERCENTAGE);
    ret.setDefaultComponentAlignment(Alignment.TOP_LEFT);

    // The type must be one of the four mapped keys, since get returns null for any other type.
    ret.addComponent(typesToImages.get(type).get());

    Label typeLabel = new Label(enumMessage(type));
    // A fixed 65-pixel width keeps the message text column aligned across rows.
    typeLabel.setWidth(65, Unit.PIXELS);
    ret.addComponent(typeLabel);

    // PREFORMATTED keeps the line breaks and indentation of stack traces and formatted messages.
    Label messageLabel = new Label(messageText, ContentMode.PREFORMATTED);
    messageLabel.setWidthUndefined();
    ret.addComponent(messageLabel);
    // Gives the message label all the width the dot and type caption leave free.
    ret.setExpandRatio(messageLabel, 100);
    return ret;
  }
}
