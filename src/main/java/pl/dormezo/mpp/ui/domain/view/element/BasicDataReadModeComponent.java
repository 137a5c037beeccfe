package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.utils.Messages;

/**
 * Read-only row showing type, id, region and session state of an element.
 */
class BasicDataReadModeComponent {

  private final DomainElementBasicDataComponent mainComponent;

  private final DomainElementDto dto;

  void initLayout() {
    // The layout is cleared first, so calling this again replaces the row instead of adding a
    // second one.
    mainComponent.clearLayout();
    mainComponent.addComponents(createDataLayout());

  }

  private Layout createDataLayout() {
    HorizontalLayout layout = new HorizontalLayout();
    layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    firstRow(layout);
    return layout;
  }

  private void firstRow(HorizontalLayout layout) {
    addLabels("dov.baseSection.type", dto.getCollectionTypeCode(), 180, layout);
    addLabels("dov.baseSection.id", Integer.toString(dto.getId()), 100, layout);
    // A blank region shows as "-".
    addLabels("dov.baseSection.region", StringUtils.defaultIfBlank(dto.getRegionVersionInfo(), "-"), 180, layout);
    addLabels("dov.baseSection.session", getInSessionMessage(), -1, layout);
  }


  private String getInSessionMessage() {
    // A head element is not in a session, so it shows "no".
    return dto.isHead() ? Messages.message("common.capital.no") : Messages.message("common.capital.yes");
  }

  /**
   * Dodaje do layoutu horizontalnego 2 label opisowy i z wartością i ustawia szerokość jeśli jest podana także
   * odpowiednio ustawia <code>exapandRatio()</code>
   *
   * @param messagePropertyId messageId propertis tekstu opisowego
   * @param value             wartość wyświetlana
   * @param layout            layout do którego dodajemy
   * @param width             ustawiana szerokość komponentu wartości (w pixelach), podanie <code>-1</code> pozwala pominąc ustawianie szerokości
   */
  private void addLabels(String messagePropertyId, String value, int width, HorizontalLayout layout) {
    // Captions come from the ui Messages class, while the yes/no text comes from the utils one.
    Label label = new Label(pl.dormezo.mpp.ui.Messages.message(messagePropertyId) + ":");
    // An undefined size keeps the caption as wide as its text.
    label.setSizeUndefined();
    Label data = new Label(value);
    data.addStyleName(CSS.BOLD.getStyle());
    layout.addComponents(label, data);
    // A width of 0 behaves like -1: the value label takes the remaining space with expand ratio 1.
    if (width > 0) {
      data.setWidth(width, Sizeable.Unit.PIXELS);
    } else {
      layout.setExpandRatio(data, 1f);
    }
  }

  public BasicDataReadModeComponent(DomainElementBasicDataComponent mainComponent, DomainElementDto dto) {
    this.mainComponent = mainComponent;
    this.dto = dto;
  }
}
