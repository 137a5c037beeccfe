/*
 * Handles the confirmation in the copy-to flow. For each path selected in
 * DomainCopyToSelectionWindow, it loads the target, builds comparison DTOs with
 * AttributesCopyHelper and puts them into one AttributeCopyWindow. The single source DTO receives
 * addAttribute calls once for each selected target. On callback, each target with changed codes is
 * reloaded by its stored path, given the source values for those codes and saved through the
 * presenter.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.ui.Messages;

class AttributesCopyToHandler implements ConfirmDialogBox.MessageBoxResultHandler {

  private final DomainCopyToSelectionWindow window;

  private final DomainElementDto source;

  private final DomainElementPresenter elementPresenter;

  @Override
  public void handleResult(boolean result) {
    if (result) {
      openCopyWindow();
    }
  }

  private void openCopyWindow() {
    Map<String, DomainElementCopyAttributeDto> targets = new HashMap<>();
    DomainElementCopyAttributeDto sourceDto = new DomainElementCopyAttributeDto(source.getCode());
    fillAttributes(targets, sourceDto);
    openCopyWindow(targets, sourceDto);
  }

  private void fillAttributes(Map<String, DomainElementCopyAttributeDto> targets, DomainElementCopyAttributeDto sourceDto) {
    for (String targetPath : window.getSelectedPaths()) {
      DomainElementDto target = elementPresenter.getCompleteDomainElement(targetPath);
      DomainElementCopyAttributeDto targetDto = new DomainElementCopyAttributeDto(target.getCode());
      // The path is stored so that copy can reload this target later.
      targetDto.setElementPath(targetPath);
      AttributesCopyHelper.fillAttributes(source, sourceDto, target, targetDto);
      // Targets are keyed by path, so targets sharing a code are all kept.
      targets.put(targetPath, targetDto);
    }
  }

  private void openCopyWindow(Map<String, DomainElementCopyAttributeDto> targets, DomainElementCopyAttributeDto sourceDto) {
    AttributeCopyWindow window = new AttributeCopyWindow(Messages.message("domain.view.collection.copyElement.attrDialog.title"),
        sourceDto, targets,
        result -> copy(targets, sourceDto));
    window.open();
  }

  private void copy(Map<String, DomainElementCopyAttributeDto> targets, DomainElementCopyAttributeDto sourceDto) {
    targets.forEach((key, value) -> {
      List<String> changed = value.getChangedCodes();
      // Targets with nothing changed are neither reloaded nor saved.
      if (!changed.isEmpty()) {
        copy(sourceDto, value, changed);
      }
    });
  }

  private void copy(DomainElementCopyAttributeDto sourceDto, DomainElementCopyAttributeDto value, List<String> changed) {
    // Reloads the element by path rather than reusing the one loaded while filling.
    DomainElementDto currentTarget = elementPresenter.getCompleteDomainElement(value.getElementPath());
    for (DomainElementAttributeDto attr : currentTarget.getAttributes()) {
      if (changed.contains(attr.getCode())) {
        attr.setValue(sourceDto.getAttrValue(attr.getCode()));
      }
    }
    elementPresenter.modify(currentTarget, currentTarget.getAttributes());
  }

  public AttributesCopyToHandler(DomainCopyToSelectionWindow window, DomainElementDto source,
                                 DomainElementPresenter elementPresenter) {

    this.window = window;
    this.source = source;
    this.elementPresenter = elementPresenter;
  }

}
