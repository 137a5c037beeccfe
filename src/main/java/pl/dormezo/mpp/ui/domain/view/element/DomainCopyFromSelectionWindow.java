/*
 * Single-selection dialog for choosing the element to copy from. Clicking a row stores its id and
 * path, and clicking the selected row again clears both. The accept button, captioned with the
 * "next" message, is enabled only while a selection exists. getSelectedPath returns the chosen
 * path, or null when nothing is selected.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Button;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainSelectionWindow;

public class DomainCopyFromSelectionWindow extends AbstractDomainSelectionWindow {

  private static final long serialVersionUID = -6571965664074825564L;

  private transient Object selectedId;

  private String selectedPath;


  DomainCopyFromSelectionWindow(String title, Collection<DomainReferenceDto> elements) {
    super(title,elements);
  }

  @Override
  protected void initGridContent() {
    grid.getGridComponent().addItemClickListener(event -> {
      DomainReferenceDto dto = event.getItem();
      // Compares against the stored id, so a second click on the same row toggles the selection
      // off.
      if(selectedId != null && selectedId.equals(dto.getId())) {
        selectedId = null;
        selectedPath = null;
      } else {
        selectedId = dto.getId();
        selectedPath = dto.getPath();
      }
      setButtonEnable();
    });
    // Nothing is selected when the grid opens, so the first button starts disabled.
    getButtons().get(0).setEnabled(false);
  }

  @Override
  protected void initDialogBody(Collection<DomainReferenceDto> elements) {
    super.initDialogBody(elements);
    layout.setExpandRatio(grid.getGridComponent(), 1);
  }


  private void setButtonEnable() {
    boolean enable = selectedId != null;
    buttonAccept.setEnabled(enable);
  }

  @Override
  protected Button createAcceptButton() {
    Button acceptButton = super.createAcceptButton();
    acceptButton.setCaption(Messages.message("common.next"));
    return acceptButton;
  }

  public String getSelectedPath() {
    return selectedPath;
  }
}
