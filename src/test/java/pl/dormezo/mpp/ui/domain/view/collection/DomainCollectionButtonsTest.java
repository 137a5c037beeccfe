/*
 * Builds domain data in a logged-in UI and drives the Model > Domain configuration screen. The
 * first test stores a root type with two collections in the DEFAULT profile and shows
 * DomainPresentationPresenter. It follows the enabled state of every add, copy and CSV button
 * while one edition runs and after DomainCollectionPresenter ends it. The second test imports a
 * one-element domain into its own profile, navigates to that element and clicks edit and then save
 * on its extra attributes. It then checks the stored element in DomainCacheService, closing work
 * sessions before and after so none carries over.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementExtraAttrComponent;
import pl.dormezo.mpp.ui.domain.view.imports.GuiDomainImporter;
import pl.dormezo.mpp.ui.navigator.ElementNavigatorFacade;

/**
 * While a row of one collection is edited, the add buttons of every section of Model > Domain configuration
 * are disabled, and enabled again when the edition ends.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class DomainCollectionButtonsTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private DomainTypeService types;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void addButtonsAreDisabledWhileARowIsEdited() {
        UiTestSupport.openAndLogIn(ctx);
        DomainTypeDto root = types.saveHeader(new DomainTypeDto("TUI_PRODUCT"), "DEFAULT");
        DomainTypeDto cover = types.saveHeader(new DomainTypeDto("TUI_COVER"), "DEFAULT");
        // The root is set before the collections are saved. Each collection belongs to the root
        // and holds elements of the cover type.
        types.setAsRoot(root.getId(), "DEFAULT");
        for (String code : List.of("TUI_COVERS", "TUI_RISKS")) {
            DomainTypeCollectionDto collection = new DomainTypeCollectionDto(code);
            collection.setName(code);
            collection.setTypeId(root.getId());
            collection.setCollectionTypeId(cover.getId());
            collection.setMultiple(true);
            types.save(collection);
        }

        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(DomainPresentationPresenter.class));
        // These are the message keys of the add, copy element and add from CSV buttons; each
        // section of the screen has one of each.
        List<String> captions = List.of("common.add", "domain.view.collection.copyElement.button", "domain.view.collection.addFromCsv.button");
        // Matching with endsWith on the localized text lets a caption carry a prefix before that
        // text. String.valueOf turns a null caption into "null" instead of failing.
        List<Button> buttons = find(UIUtils.getMainContent(), Button.class)
                .filter(b -> captions.stream().anyMatch(c -> String.valueOf(b.getCaption()).endsWith(Messages.message(c))))
                .collect(Collectors.toList());
        // Six buttons in all: three for each of the two collections.
        assertThat(buttons).hasSize(6).allMatch(Button::isEnabled);

        // The first button found starts an edition in one collection, and the check after it
        // covers the other collection's buttons too.
        buttons.get(0).click();
        assertThat(buttons).noneMatch(Button::isEnabled);
        // editionStatus(false) ends the edition on the presenter bean, after which every button
        // found earlier must be enabled again.
        ctx.getBean(DomainCollectionPresenter.class).editionStatus(false);
        assertThat(buttons).allMatch(Button::isEnabled);
    }

    /**
     * Saving an element's extra attributes keeps the rows that the grid has not drawn.
     */
    @Test
    void savingExtraAttributesKeepsRowsNotDrawn(@Autowired GuiDomainImporter importer, @Autowired DomainProfileService profiles,
            @Autowired DomainCacheService cache, @Autowired WorkSessionService sessions, @TempDir Path dir) throws IOException {
        UiTestSupport.openAndLogIn(ctx);
        // Closes any work session left open, so the import starts without one.
        closeOpenSessions(sessions);
        profiles.save(DomainProfileDto.builder().code("TEXA").description("extra attributes").build());
        // Defines one root type with a visible multiple collection "products" of type PRODUCT. It
        // also defines one element LIFE in that collection, with a single string extra attribute
        // "note".
        String xml = "<domainDefinition><domainTypes><domainType code=\"ROOT\" rootType=\"true\"><typeCollections>"
                + "<typeCollection code=\"products\" collectionTypeCode=\"PRODUCT\" multiple=\"true\" visible=\"true\"/>"
                + "</typeCollections></domainType><domainType code=\"PRODUCT\"/></domainTypes><domainElements>"
                + "<domainElement code=\"LIFE\" name=\"Life\" collectionCode=\"products\" collectionTypeCode=\"PRODUCT\"><domainExtraAttrs>"
                + "<domainExtraAttr code=\"note\" name=\"Note\" attrType=\"string\" attrValue=\"x\"/></domainExtraAttrs>"
                + "</domainElement></domainElements></domainDefinition>";
        // The XML is written to the temp directory first because getDomain reads a path; the
        // configuration targets the TEXA profile with setSimpleXml(true).
        importer.importDomain(DomainImportContext.of(DomainXMLUtils.getDomain(Files.writeString(dir.resolve("domain.xml"), xml)),
                new ImportConfiguration(false, false, "TEXA").setSimpleXml(true)));
        ctx.getBean(GuiStorage.class).setCurrentProfileCode("TEXA");
        // The path names the collection and the element code; the cache lookup below uses the same
        // path without the trailing slash.
        ctx.getBean(ElementNavigatorFacade.class).navigateToDomainElement("/products[LIFE]/");

        Component extra = find(UIUtils.getMainContent(), DomainElementExtraAttrComponent.class).findFirst().orElseThrow();
        // Edit must come before save. Buttons are matched by a caption containing the localized
        // text, so the caption may have more around it.
        for (String action : List.of("common.edit", "common.save")) {
            find(extra, Button.class).filter(b -> String.valueOf(b.getCaption()).contains(Messages.message(action))).findFirst().orElseThrow().click();
        }
        // After the save, the cache must still hold exactly the one imported attribute.
        assertThat(cache.getCompleteDomainElement("/products[LIFE]", "TEXA").getExtraAttributes())
                .extracting(DomainElementExtraAttrDto::getCode).containsExactly("note");
        closeOpenSessions(sessions);
    }
}
