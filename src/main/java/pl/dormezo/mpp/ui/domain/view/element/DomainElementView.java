/*
 * Shows one domain element as a Vaadin panel and forwards its actions to the presenter. The
 * constructor turns the element into a complete DTO once, and every section and action reads that
 * DTO. The panel holds a title, then sections for basic data, attributes and extra attributes,
 * then the action buttons, then a section with one button per sub-collection. Clone, delete,
 * export, region and dashboard actions open a dialog or window. Only on confirmation do they pass
 * the DTO, its id or the parent node to the presenter, which also supplies every service, the
 * profile code and the session state. Both `clone` and `deleteButton` are assigned while
 * `initBody` runs, so `changeActionStatus` works only after construction has finished.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionViewer;
import pl.dormezo.mpp.ui.domain.view.component.RemoveElementPopup;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeFactory;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionSelectionWindow;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;

public class DomainElementView extends AbstractPanelView implements DomainCollectionViewer {

    private static final Logger log = LoggerFactory.getLogger(DomainElementView.class);
    private static final long serialVersionUID = -2082781652821129346L;
    /**
     * Static, so all views share one converter instance.
     */
    private static final DomainElementConverter elementConverter = new DomainElementConverter();

    /**
     * These fields are transient, so Java serialization of the view skips them.
     */
    private transient DomainElementPresenter presenter;
    private transient TreeNode parentNode;
    private transient DomainObjectImpl domainElement;
    private transient DomainElementDto dto;

    private DomainElementBasicDataComponent basicData;
    private DomainElementAttributesComponent attributesData;
    private DomainElementExtraAttrComponent extraAttrData;
    /**
     * Only `setCollectionElementRemoved` changes this, and it only ever sets it to true.
     * `isCollectionElementRemoved` exposes it.
     */
    private boolean collectionElementRemoved = false;
    /**
     * `restoreSections` reads this flag and clears it; the sections are restored only while it is
     * true.
     */
    private boolean someMaximized;
    private Button clone;
    private Button deleteButton;
    private transient AttachedReferencesRemovalPopupBuilder popupBuilder;

    DomainElementView(DomainElementPresenter presenter, TreeNode parentNode, DomainObjectImpl domainElement,
                      DomainFilterValuesHolder domainFilterValuesHolder) {
        this.presenter = presenter;
        this.parentNode = parentNode;
        this.domainElement = domainElement;
        // The DTO must exist before `initBody` runs, because the title, the sections and the
        // buttons all read from it.
        dto = elementConverter.toCompleteDto(domainElement);
        // The popup builder turns the references found by the presenter's reference service into
        // the body of the delete confirmation.
        popupBuilder = new AttachedReferencesRemovalPopupBuilder(presenter.getDomainReferenceService());
        initBody(domainFilterValuesHolder);
    }

    protected void initBody(DomainFilterValuesHolder domainFilterValuesHolder) {
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setHeightUndefined();

        // The new-object caption is used only when code and name are both null or empty. Otherwise
        // the title is "code - name", e.g. code "P1" and name "Car" give "P1 - Car".
        createTitle(StringUtils.isEmpty(dto.getCode()) && StringUtils.isEmpty(dto.getName())
                        ? Messages.message("dov.newObject")
                        : String.format("%s - %s", dto.getCode(), dto.getName()));
        createHeader();

        // `basicData` has to be created before `addButtons`, because the visibility of the clone
        // and delete buttons comes from `basicData.isEditionEnable()`.
        basicData = new DomainElementBasicDataComponent(presenter, dto);
        addComponent(basicData);
        // Besides the DTO, the attributes section gets the parent node's full path and the shared
        // filter holder.
        attributesData = new DomainElementAttributesComponent(presenter, dto, parentNode.getFullPath(),
                domainFilterValuesHolder);
        addComponent(attributesData);
        extraAttrData = new DomainElementExtraAttrComponent(presenter, dto);
        addComponent(extraAttrData);

        // Buttons are created before the collections section is added, so they sit between the
        // data sections and the collections.
        addButtons();

        // The presenter looks up the element's sub-collections; each one becomes a selection
        // button in the last section.
        final List<DomainElementCollectionDto> collections = presenter.findElementSubCollections(domainElement);

        AccordionSection collectionsSection = Sections.newSectionWithBody(
                createBody(collections), Messages.message("domainDefinition.dtc.title")
        );

        addComponent(collectionsSection);
    }

    /**
     * Builds a responsive, full-width layout with one button per collection, captioned "code -
     * name (children)", e.g. "ADDR - Addresses (3)". An empty list gives an empty layout.
     */
    private Layout createBody(List<DomainElementCollectionDto> collections) {
        CssLayout buttons = new CssLayout();
        buttons.setWidth(100, Sizeable.Unit.PERCENTAGE);
        buttons.setResponsive(true);
        buttons.addStyleName("domain-collections");

        for (DomainElementCollectionDto collection : collections) {
            Button button = Buttons.basicButton(String.format("%s - %s (%d)",
                    collection.getCode(),
                    collection.getName(),
                    collection.getHowManyChildren()));

            button.addStyleName("collection-selection");
            button.setDescription(Messages.message("dov.collection.button.tooltip"));
            // The collection node is built only on click. It gets this view's parent node as its
            // parent, so the presenter can place it in the tree.
            button.addClickListener(event -> {
                TreeNode node = NodeFactory.createCollectionNode(collection, presenter.getCollectionProvider());
                node.setParentNode(parentNode);
                presenter.collectionClickedAction(node);
            });
            buttons.addComponent(button);
        }

        return buttons;
    }

    /**
     * All three buttons are registered before `buildButtons` is called once. The delete button is
     * created inside `additionalActionButton`.
     */
    private void addButtons() {
        addButton(toDashboardButton());
        addButton(cloneButton());
        addButton(additionalActionButton());

        buildButtons();
    }

    /**
     * The button is kept in a field so that `changeButtons` can toggle it later. It is enabled
     * only with the modification right and shown only while the basic data is editable.
     */
    private Button deleteButton() {
        deleteButton = Buttons.linkButton(Icon.DELETE, Messages.message("common.remove"));
        deleteButton.setDescription(Messages.message("common.remove"));
        deleteButton.addClickListener(event -> deleteClicked());
        deleteButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        deleteButton.setVisible(basicData.isEditionEnable());
        return deleteButton;
    }

    /**
     * References to the element are looked up for the current profile, and the popup content is
     * built from them. The large popup is used when references exist and the small one when there
     * are none. On confirmation the presenter gets the same reference list the user was shown.
     */
    private void deleteClicked() {
        log.debug("btn remove pressed");
        List<DomainReferenceDto> references = getReferencesTo(dto);
        final VerticalLayout deletePopupContent = popupBuilder.buildContentBasedOn(references);
        final ConfirmDialogBox.MessageBoxResultHandler removingHandler = result -> {
            if (result) {
                log.debug("removing action confirmed");
                presenter.delete(dto, references);
            }
        };
        if (!references.isEmpty()) {
            RemoveElementPopup.openRemoveElementPopupBig(deletePopupContent, removingHandler);
        } else {
            RemoveElementPopup.openRemoveElementPopupSmall(deletePopupContent, removingHandler);
        }
    }

    /**
     * The reference search is scoped to the presenter's current profile code.
     */
    private List<DomainReferenceDto> getReferencesTo(DomainElementDto elementDto) {
        return presenter.getDomainReferenceService()
                .findReferencesOf(elementDto, presenter.getCurrentProfileCode());
    }

    /**
     * Visible only while the basic data is editable. Enabled only for multi-collection elements
     * when the user has the modification right.
     */
    private Button cloneButton() {
        clone = PanelButtons.createCloneButton(
                event -> cloneClicked(),
                Messages.message("dov.clone")
        );
        clone.setDescription(Messages.message("dov.tooltips.clone"));
        clone.setVisible(basicData.isEditionEnable());
        clone.setEnabled(isMultiCollectionAndHasHyperonStudioModificationRight());
        return clone;
    }

    private boolean isMultiCollectionAndHasHyperonStudioModificationRight() {
        return dto.isMultiCollection() && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    /**
     * The code is HTML4-escaped before it goes into the confirmation message. The presenter clones
     * only when the user confirms.
     */
    private void cloneClicked() {
        log.debug("btn clone pressed");
        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("dov.clonePopup.title"),
                Messages.message("dov.clonePopup.confirmationMessage",
                        StringEscapeUtils.escapeHtml4(dto.getCode())), result -> {
                    if (result) {
                        log.debug("cloning action confirmed");
                        presenter.cloneObject(dto);
                    }
                });
    }

    /**
     * The popup's content is cast to `VerticalLayout`, so `Buttons.additionalPanelBtn` must return
     * a popup whose content is that type. Delete is always added; export and region are added only
     * for products.
     */
    private Button additionalActionButton() {
        PopupButton additionalActionBtn = Buttons.additionalPanelBtn(Icon.HAMBURGER);
        final VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();

        popupLayout.addComponent(deleteButton());
        if (dto.isProduct()) {
            popupLayout.addComponent(exportToXmlButton());
            popupLayout.addComponent(regionButton());
        }

        return additionalActionBtn;
    }

    private Button exportToXmlButton() {
        Button exportToXmlButton = Buttons.linkButton(Icon.IMPORT, Messages.message("common.exportToXML"));
        exportToXmlButton.addClickListener(event -> exportToXMLAction());
        return exportToXmlButton;
    }

    /**
     * Any exception from starting the export window is logged and shown to the user as an error
     * notification instead of being propagated.
     */
    private void exportToXMLAction() {
        log.debug("btn export product pressed");
        DomainExporterProgressWindow progress = new DomainExporterProgressWindow(presenter.getExpImpService(),
                dto.getId(), dto.getCode(), presenter.getCurrentProfileCode());
        try {
            progress.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"), e.getMessage(),
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * The caption is chosen once, when the button is built: detach if a region is attached,
     * otherwise set. The icon is the same in both cases. `regionAction` checks the region state
     * again when the button is clicked.
     */
    private Button regionButton() {
        String caption = domainElementHasRegion() ? Messages.message("parametrization.parameters.detachRegion") :
                Messages.message("parametrization.parameters.setRegion");
        Button regionButton = Buttons.linkButton(Icon.DETACH_REGION, caption);
        regionButton.setDescription(caption);
        regionButton.addClickListener(event -> regionAction());
        regionButton.setEnabled(presenter.isWriteAccessAndHasHyperonStudioModificationRight());
        return regionButton;
    }

    /**
     * Counts as having a region only when the region object exists and its version number is
     * non-empty. For example, a region whose version is "" counts as no region.
     */
    private boolean domainElementHasRegion() {
        return domainElement.getRegion() != null && domainElement.getRegion().getVersionNumber() != null &&
                StringUtils.isNotEmpty(domainElement.getRegion().getVersionNumber());
    }

    private Button toDashboardButton() {
        return PanelButtons.createDashboardButton(Messages.message("dov.dashboard"),
                event -> toDashboard());
    }

    /**
     * Builds a non-global filter named after the element code, with the parent node serialized by
     * the presenter's serializer, and hands it to the dashboard window.
     */
    private void toDashboard() {
        ParameterFilterDto parameterFilterDto = new ParameterFilterDto();
        parameterFilterDto.setGlobal(false);
        parameterFilterDto.setName(domainElement.getCode());
        parameterFilterDto.setFilter(presenter.getFilterSerializator().serialize(parentNode));

        ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(parameterFilterDto,
                presenter.getParameterFilterService()));
    }

    @Override
    public void refresh(Integer id) {
        if (id == null) {
            removeAllComponents();
        }
    }

    /**
     * While editing is in progress, clone and delete are disabled and the attribute sections
     * receive the inverted flag.
     */
    void changeActionStatus(boolean editionStarted) {
        changeButtons(editionStarted);
        attributesData.changeActionStatus(!editionStarted);
        extraAttrData.changeActionStatus(!editionStarted);
    }

    /**
     * Clone again requires a multi-collection element, which matches the rule used when the button
     * was first built.
     */
    private void changeButtons(boolean active) {
        clone.setEnabled(isProperToEnable(active) && dto.isMultiCollection());
        deleteButton.setEnabled(isProperToEnable(active));
    }

    /**
     * For example, with `active` false and the modification right present this returns true; when
     * `active` is true it is always false.
     */
    private boolean isProperToEnable(boolean active) {
        return !active && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    @Override
    public void setCollectionElementRemoved() {
        collectionElementRemoved = true;
    }

    void restoreSections() {
        if (someMaximized) {
            someMaximized = false;
            attributesData.restore();
            extraAttrData.restore();
        }
    }

    /**
     * Acts on the region state at the time of the click, not on the caption chosen when the button
     * was built.
     */
    public void regionAction() {
        if (domainElementHasRegion()) {
            detachRegion();
        } else {
            attachRegion();
        }
    }

    /**
     * Assigning is refused with an info dialog while a session is active. Otherwise a selection
     * window opens for this element's single id, and the presenter reloads the element only on
     * success.
     */
    private void attachRegion() {
        if (presenter.isSessionActive()) {
            InfoDialogBox.openInfoSmall(Messages.message("dov.product.regionDetach.sessionActive.dialog.title"),
                    Messages.message("dov.product.regionAttach.element.sessionActive.dialog.msg"));
            return;
        }

        log.debug("starting region assign action");
        List<Integer> ids = new ArrayList<>();
        ids.add(dto.getId());
        new RegionSelectionWindow(Messages.message("dov.product.assignRegionTo", dto.getCode()),
                presenter.getVersionSelectionService(), ids, MpElementType.DOMAIN_OBJECT, result -> {
            if (result) {
                presenter.reloadAfterRegionSet(dto);
            }
        }, presenter.getCurrentProfileCode()).open();
    }

    /**
     * Detaching is likewise refused during an active session. It needs a confirmation before the
     * presenter detaches by element id.
     */
    private void detachRegion() {
        log.debug("btn region detach pressed");
        if (presenter.isSessionActive()) {
            log.debug("-- detach cancel - active session");
            InfoDialogBox.openInfoSmall(Messages.message("dov.product.regionDetach.sessionActive.dialog.title"),
                    Messages.message("dov.product.regionDetach.element.sessionActive.dialog.msg"));
            return;
        }

        ConfirmDialogBox.openConfirmMediumDialog(Messages.message("dov.product.regionDetach.dialog.title"),
                Messages.message("dov.product.regionDetach.dialog.msg"), result -> {
                    if (result) {
                        log.debug("detach action confirmed");
                        presenter.detachRegion(dto.getId());
                    }
                });
    }

    public boolean isCollectionElementRemoved() {
        return collectionElementRemoved;
    }

}
