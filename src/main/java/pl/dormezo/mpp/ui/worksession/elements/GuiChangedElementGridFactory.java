/*
 * Builds a full-width Grid over the given changed elements with six columns in fixed order: code,
 * type, operation, operation date, modifier and region version. Dates go through
 * DatePresentationProvider, so a null date shows as an empty cell, and every caption is the
 * localized message in upper case.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

/**
 * Grid of the changes a session is about to publish.
 */
final class GuiChangedElementGridFactory {

    /**
     * The private constructor blocks instantiation; the class has only static members.
     */
    private GuiChangedElementGridFactory() {
    }

    static Grid<WorkSessionChangedElementDto> createGrid(Collection<WorkSessionChangedElementDto> changedElements) {
        Grid<WorkSessionChangedElementDto> grid = new Grid<>();
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The grid shows the collection passed in; the columns added below read each item through
        // its getters.
        grid.setItems(changedElements);
        grid.addColumn(WorkSessionChangedElementDto::getCode)
                .setCaption(caption("workSession.properties.elementCode"));
        grid.addColumn(WorkSessionChangedElementDto::getType)
                .setCaption(caption("workSession.properties.elementType"));
        grid.addColumn(WorkSessionChangedElementDto::getOperation)
                .setCaption(caption("workSession.properties.operationType"));
        grid.addColumn(WorkSessionChangedElementDto::getOperationDate,
                new DatePresentationProvider())
                .setCaption(caption("workSession.properties.modificationDate"));
        grid.addColumn(WorkSessionChangedElementDto::getModifiedBy)
                .setCaption(caption("workSession.history.properties.user"));
        grid.addColumn(WorkSessionChangedElementDto::getRegionVersion)
                .setCaption(caption("workSession.properties.regionVersionId"));
        return grid;
    }

    /**
     * Gives the same result as CaptionGenerator.generateCaptionWithUpperCase, and upper-casing
     * uses the JVM's default locale.
     */
    private static String caption(String key) {
        return Messages.message(key).toUpperCase();
    }
}
