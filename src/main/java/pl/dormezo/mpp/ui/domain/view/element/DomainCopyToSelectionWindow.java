/*
 * Multi-selection dialog for choosing copy targets, with an accept button captioned with the
 * "next" message. getSelectedPaths maps the currently selected rows to their paths and returns an
 * empty list when none are selected.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainSelectionWindow;

public class DomainCopyToSelectionWindow extends AbstractDomainSelectionWindow {


  private static final long serialVersionUID = -6571965664074825564L;

  public DomainCopyToSelectionWindow(String title, List<DomainReferenceDto> elements) {
    super(title, elements);
    // Switched to multi-selection after the super constructor has run, because the grid is set up
    // there.
    grid.getGridComponent().setSelectionMode(Grid.SelectionMode.MULTI);
  }

  @Override
  protected void initDialogBody(Collection<DomainReferenceDto> elements) {
    super.initDialogBody(elements);
    layout.setExpandRatio(grid.getGridComponent(), 1);
  }

  public List<String> getSelectedPaths() {
    return grid.getGridComponent().getSelectedItems().stream()
        .map(DomainReferenceDto::getPath)
        .collect(Collectors.toList());
  }

  @Override
  protected Button createAcceptButton() {
    Button acceptButton = super.createAcceptButton();
    acceptButton.setCaption(Messages.message("common.next"));
    return acceptButton;
  }
}
