/*
 * Dialog that lists the validation messages of one inspection result in a read-only grid with
 * position, issue type and message columns. The constructor sets the title and fills the grid. The
 * position column's header comes from the first message, so the list must not be empty.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;

import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

public class InspectionDetailsWindow extends InfoDialogBox {

  private static final long serialVersionUID = -1828808042614026541L;

  private final Grid<SonarValidationMessage> grid = Grids.nestedHyperonGrid();

  InspectionDetailsWindow(String title, List<SonarValidationMessage> messages) {
    this.setCaption(title);
    initGrid(messages);
  }

  @Override
  protected void configureDialogBox() {
    super.configureDialogBox();
    setResizable(true);
    setWidth(855, Sizeable.Unit.PIXELS);
    setHeight(430, Sizeable.Unit.PIXELS);
  }

  private void initGrid(List<SonarValidationMessage> positionDescriptionKey) {
    grid.setSizeFull();
    grid.setSelectionMode(Grid.SelectionMode.NONE);
    grid.setItems(positionDescriptionKey);

    // The first message's key captions the position column for every row.
    String header = getHeader(positionDescriptionKey);
    grid.addColumn(SonarValidationMessage::getPosition)
        .setCaption(message(header));
    grid.addColumn(SonarValidationMessage::getValidationResult)
        .setCaption(message("parametrization.inspection.issueType"));
    // The message column may shrink below its content width, down to 200 pixels, and it takes a
    // share of the spare width.
    grid.addColumn(SonarValidationMessage::getMessage)
        .setCaption(message("parametrization.inspection.message"))
        .setMinimumWidthFromContent(false).setMinimumWidth(200)
        .setExpandRatio(2);

    getLayout().addComponent(grid);
  }


  private String getHeader(List<SonarValidationMessage> positionDescriptionKey) {
    // Throws on an empty list, so callers must pass at least one message.
    return positionDescriptionKey.get(0).getPositionTypeMessageKey();
  }

}
