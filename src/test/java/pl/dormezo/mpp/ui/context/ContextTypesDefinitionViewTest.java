/*
 * Checks the context types definition screen, whose attributes grid is picked among the main
 * content's grids by the caption of its persistence column. One test calls the ascending
 * comparators of three columns on a stored attribute and on a new one with no name, type or
 * persistence. The other defines a type with two attributes through the service and navigates to
 * one of them as the global search would. It then reads the grid's selection and deletes the type.
 */
package pl.dormezo.mpp.ui.context;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.navigator.ElementNavigatorFacade;

/**
 * The attributes grid sorts by name, type and persistence while a newly added attribute, which has none of them yet,
 * is in it, and shows an attribute opened from the global search selected.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ContextTypesDefinitionViewTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private ContextTypesDefinitionService context;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @SuppressWarnings("unchecked")
    private static Grid<ContextAttributeDto> attributesGrid() {
        // Captions are compared in upper case, so the message is upper-cased before matching; a
        // grid whose caption differs in case is not found.
        String persistence = Messages.message("context.model.column.gmoPersistent").toUpperCase();
        // Each Grid's columns are scanned for that caption, and orElseThrow fails the test when
        // the screen shows no such grid.
        return find(UIUtils.getMainContent(), Grid.class)
                .filter(g -> g.getColumns().stream().anyMatch(c -> persistence.equals(((Grid.Column<?, ?>) c).getCaption())))
                .findFirst().orElseThrow();
    }

    @Test
    void attributesSortWithANewAttribute() {
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(ContextTypesDefinitionPresenter.class));
        Grid<ContextAttributeDto> grid = attributesGrid();
        // With id 1, this attribute is given a name, a data type and a persistence value; the
        // attribute with NEW_ID leaves all three unset.
        ContextAttributeDto stored = new ContextAttributeDto(1, new Date(), new Date());
        stored.setName("AGE");
        stored.setDataType(new ContextDataTypeDto("integer"));
        stored.setGmoPersistence(SandboxAttrGmoPersistence.NO);
        ContextAttributeDto added = new ContextAttributeDto(AbstractModelElementDto.NEW_ID, new Date(), new Date());

        // name, type, persistence
        for (int column : List.of(0, 1, 3)) {
            // A negative result means each comparator copes with the unset values without throwing
            // and puts the new attribute first, e.g. no name sorts before "AGE".
            assertThat(grid.getColumns().get(column).getComparator(SortDirection.ASCENDING).compare(added, stored)).isNegative();
        }
    }

    @Test
    void attributeOpenedFromSearchIsSelected() {
        UiTestSupport.openAndLogIn(ctx);
        ContextTypeDto type = new ContextTypeDto();
        type.setName("SelCar");
        // defineType returns the id that ties each attribute to the type through
        // setContainingTypeId.
        int typeId = context.defineType("DEFAULT", type);
        for (String name : List.of("color", "speed")) {
            ContextAttributeDto attribute = new ContextAttributeDto();
            attribute.setName(name);
            attribute.setContainingTypeId(typeId);
            attribute.setDataType(new ContextDataTypeDto("SMART_PARAM", "string", null));
            context.defineAttribute(attribute, "DEFAULT");
        }

        // Navigation goes by type name and attribute name, not by id.
        ctx.getBean(ElementNavigatorFacade.class).navigateToSandboxAttribute("SelCar", "speed");

        // containsExactly also fails if "color" is selected along with "speed".
        assertThat(attributesGrid().getSelectedItems()).extracting(ContextAttributeDto::getName).containsExactly("speed");
        // Removes the type and both of its attributes from the DEFAULT profile.
        context.deleteTypeAndItsAttributes(typeId, "DEFAULT");
    }
}
