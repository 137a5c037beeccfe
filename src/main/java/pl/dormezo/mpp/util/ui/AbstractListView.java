/*
 * Base Vaadin composite for list views: init sizes the component to full, creates mainLayout, lets
 * the subclass build its body, and then makes mainLayout the composition root. It also builds add,
 * export and import panel buttons; the add and import buttons are enabled only when the current
 * user's rights allow it.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.Messages;

/**
 * Abstract class for grid views.
 */
public abstract class AbstractListView extends CustomComponent {

  private static final Logger log = LoggerFactory.getLogger(AbstractListView.class);

  private static final long serialVersionUID = 5849032820307203178L;

  /**
   * Column id that AbstractFilterGridListView gives its action column.
   */
  protected static final String PROPERTY_X = "x";

  protected VerticalLayout mainLayout;

  /** Initialize view. */
  protected void init() {
    this.setSizeFull();
    // mainLayout must exist before initBody runs so that the subclass body can use it.
    mainLayout = new VerticalLayout();
    initBody();
    setRoot();
  }

  /**
   * Overridable so a subclass can install a different root; the default uses mainLayout.
   */
  protected void setRoot() {
    this.setCompositionRoot(mainLayout);
  }

  /** Method should init body layout. */
  protected abstract void initBody();

  protected Button createAddButton(
      String shortcut, int keyCode, Consumer<Button.ClickEvent> action) {
    Button addButton =
        PanelButtons.createLinkAddButton(action::accept, shortcut, keyCode);
    // The button is disabled rather than hidden when the user lacks any parameter write right.
    addButton.setEnabled(
        UserRoleChecker.hasAnyParamWriteRight());
    return addButton;
  }

  /**
   * Export buttons carry no rights check; the XLSX and XML variants differ only in the caption,
   * which comes from a message key.
   */
  protected Button createExportButton(Consumer<Button.ClickEvent> action) {
    return createExportButton(Messages.message("common.exportToXLSx"), action);
  }

  protected Button createExportXMLButton(Consumer<Button.ClickEvent> action) {
    return createExportButton(Messages.message("common.exportToXML"), action);
  }

  private Button createExportButton(String caption, Consumer<Button.ClickEvent> action) {
    // action::accept adapts the Consumer to the listener type that PanelButtons expects.
    return PanelButtons.createExportButton(caption, action::accept);
  }

  protected Button createImportButton(Consumer<Button.ClickEvent> action) {
    return createImportButton(Messages.message("common.importFromXlsx"), action);
  }

  private Button createImportButton(String caption, Consumer<Button.ClickEvent> action) {
    Button importButton =
        PanelButtons.createImportButton(caption, action::accept);
    // Both import variants share this check on the studio modification right.
    importButton.setEnabled(
        UserRoleChecker.hasHyperonStudioModificationRight());
    return importButton;
  }

  protected Button createImportXMLButton(Consumer<Button.ClickEvent> action) {
    return createImportButton(Messages.message("common.importFromXML"), action);
  }
}
