/*
 * Handles the confirmation in the copy-from flow. On confirm, it loads the element chosen in the
 * DomainCopyFromSelectionWindow as the source and builds comparison DTOs for the source and this
 * target through AttributesCopyHelper. It then opens an AttributeCopyWindow where the user picks
 * attributes. When that window calls back, the values for the codes reported as changed are copied
 * from the source DTO onto the target's attributes and saved through the presenter. A declined
 * confirmation does nothing, and a source with no attributes only shows a notification.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Notification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.ui.Messages;

class AttributesCopyFromHandler implements ConfirmDialogBox.MessageBoxResultHandler {

  private final DomainCopyFromSelectionWindow window;

  private final DomainElementDto target;

  private final DomainElementPresenter elementPresenter;


  AttributesCopyFromHandler(DomainElementPresenter elementPresenter,
                            DomainCopyFromSelectionWindow window,
                            DomainElementDto dto) {
    this.window = window;
    this.target = dto;
    this.elementPresenter = elementPresenter;
  }

  @Override
  public void handleResult(boolean result) {
    if (result) {
      openCopyWindow();
    }
  }

  private void openCopyWindow() {
    // Needs the selection window to have a selected path.
    DomainElementDto source = elementPresenter.getCompleteDomainElement(window.getSelectedPath());
    DomainElementCopyAttributeDto sourceDto = new DomainElementCopyAttributeDto(source.getCode());
    DomainElementCopyAttributeDto targetDto = new DomainElementCopyAttributeDto(target.getCode());
    AttributesCopyHelper.fillAttributes(source, sourceDto, target, targetDto);
    // The quantity counts what fillAttributes added from the source, so zero means the source
    // element has no attributes.
    if (sourceDto.getAttributesQuantity() == 0) {
      Notification.show(Messages.message("domain.view.collection.copyElement.noAttributes"));
      return;
    }
    openCopyWindow(sourceDto, targetDto);
  }


  private void openCopyWindow(DomainElementCopyAttributeDto sourceDto, DomainElementCopyAttributeDto targetDto) {
    // A single-entry map keyed by the target code, matching the map of targets that
    // AttributeCopyWindow takes.
    Map<String,DomainElementCopyAttributeDto> targets = new HashMap<>();
    targets.put(target.getCode(), targetDto);
    AttributeCopyWindow copyWindow = new AttributeCopyWindow(
        Messages.message("domain.view.collection.copyElement.attrDialog.title"), sourceDto, targets,
        result -> copyAttributes(sourceDto, targets));
    copyWindow.open();
  }

  private void copyAttributes(DomainElementCopyAttributeDto sourceDto, Map<String, DomainElementCopyAttributeDto> targets) {
    targets.entrySet().stream()
        .map(entry -> entry.getValue().getChangedCodes())
        .forEach(changed -> copyAttributesValue(sourceDto, changed));
  }

  private void copyAttributesValue(DomainElementCopyAttributeDto sourceDto, List<String> changed) {
    // Changes the target's own attribute objects in place before passing them to modify;
    // attributes whose codes are not in changed keep their values.
    for (DomainElementAttributeDto attr : target.getAttributes()) {
      if (changed.contains(attr.getCode())) {
        attr.setValue(sourceDto.getAttrValue(attr.getCode()));
      }
    }
    elementPresenter.modify(target,target.getAttributes());
  }

}
