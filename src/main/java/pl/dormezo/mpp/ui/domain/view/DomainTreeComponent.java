/*
 * Builds the collapsible side panel of the domain view: a Panel holding one VerticalLayout that is
 * cleared and refilled either with the open content (header row, action buttons, search field,
 * separator, tree) or with a single reopen button. Each switch calls presenter.reloadLayout, with
 * 320 for open and 30 for closed. Search text and the display checkboxes write their values into
 * the presenter's filter and then call reloadContent, which rebuilds the tree and restores one
 * previously selected node. The DomainTree is created once and reused on every reopen, and the
 * package-private methods let the enclosing view expand, reload and select nodes by full path.
 */
package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.domain.view.domaintree.DomainTree;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImporterProgressWindow;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

class DomainTreeComponent extends CustomComponent {

    private static final Logger log = LoggerFactory.getLogger(DomainTreeComponent.class);
    private static final long serialVersionUID = -1039443603966727987L;
    private static final String DOMAIN_TREE_ACTION_STYLE_NAME = "domain-tree-action";

    /**
     * Presenter that owns the filter, the domain filter flags and the services used for export and
     * import; being transient, it is excluded from Java serialization of the component.
     */
    private transient DomainPresentationPresenter presenter;
    /**
     * Created on the first open and kept afterwards, so selection and expansion survive closing
     * and reopening; the delegating methods rely on init having already built it.
     */
    private DomainTree domainTree;
    /**
     * The only container whose children change between the open and closed states; the panel keeps
     * pointing at this same instance.
     */
    private VerticalLayout layout;
    private Panel panel;

    /**
     * Because init builds the open layout here, domainTree is non-null before any caller can use
     * the delegating methods.
     */
    DomainTreeComponent(DomainPresentationPresenter presenter) {
        this.presenter = presenter;
        setId("domain-tree");
        init();
    }

    private void init() {
        setSizeFull();
        layout = new VerticalLayout();
        // Runs before panel is assigned, so the panel null check inside createOpenedLayout skips
        // reloadLayout during construction.
        createOpenedLayout();

        panel = createTreePanel();
        panel.setContent(layout);

        setCompositionRoot(panel);
    }

    private Panel createTreePanel() {
        Panel treePanel = Panels.nestedPanel(layout);
        treePanel.setId("domain-tree-panel");
        treePanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        treePanel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        return treePanel;
    }

    private void createClosedLayout() {
        // Removing all components also detaches the tree, but the domainTree field keeps it for
        // the next open.
        layout.removeAllComponents();
        VerticalLayout inner = createInnerLayout();
        Button openButton = createOpenButton();
        inner.addComponent(openButton);
        inner.setComponentAlignment(openButton, Alignment.MIDDLE_CENTER);
        layout.addComponent(inner);
        presenter.reloadLayout(30);
    }

    private VerticalLayout createInnerLayout() {
        VerticalLayout inner = Layouts.verticalLayoutWithoutSpacing();
        inner.setSizeFull();
        // Clicking anywhere in the collapsed area reopens the panel, not just the arrow button.
        inner.addLayoutClickListener(event -> createOpenedLayout());
        return inner;
    }

    private Button createOpenButton() {
        Button button = GridButtons.createArrowDownButton();
        button.addStyleName("domain-tree-icon-rg");
        button.setDescription(Messages.message("domain.view.tree.open"));
        button.addClickListener(event ->
                createOpenedLayout()
        );
        return button;
    }

    private void createOpenedLayout() {
        // The tree is created before the search row on purpose: createSearchTextField may call
        // setValue with the stored filter, which fires searchAction and reaches domainTree through
        // reloadContent, so a missing tree would fail there.
        layout.removeAllComponents();

        layout.addComponent(createFirstRow());
        layout.addComponent(createButtons());
        createDomainTree();
        layout.addComponent(createSearchLayout());
        layout.addComponent(createSeparateLabel());
        layout.addComponent(domainTree);
        // The tree takes all vertical space left over after the fixed rows above it.
        layout.setExpandRatio(domainTree, 1.0f);

        // The panel is null only while init is still running, so the relayout call is made only
        // for reopenings.
        if (panel != null) {
            presenter.reloadLayout(320);
        }
    }

    private HorizontalLayout createSearchLayout() {
        HorizontalLayout searchLayout = Layouts.horizontalLayoutWithoutSpacing();
        searchLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        TextField search = createSearchTextField();
        searchLayout.addComponent(search);
        Button clear = createClearButton(search);
        searchLayout.addComponent(clear);

        searchLayout.setComponentAlignment(clear, Alignment.BOTTOM_RIGHT);
        searchLayout.setExpandRatio(search, 1.0f);

        return searchLayout;
    }

    private HorizontalLayout createFirstRow() {
        final HorizontalLayout firstRowLayout = Layouts.horizontalLayoutWithoutSpacing();
        firstRowLayout.setSizeFull();

        Label label = createHeaderLabel();
        firstRowLayout.addComponent(label);
        firstRowLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        // The header label and the close button split the row's free width 80/20 between them.
        firstRowLayout.setExpandRatio(label, 0.8f);

        Button button = createClosePanelBtn();
        firstRowLayout.addComponent(button);
        firstRowLayout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
        firstRowLayout.setExpandRatio(button, 0.2f);

        return firstRowLayout;
    }

    private Label createHeaderLabel() {
        Label label = new Label(Messages.message("domain.configuration.header.title"));
        label.addStyleName("v-align-center");
        label.addStyleName("domain-configuration-first-row-label");
        return label;
    }

    private Button createClearButton(TextField search) {
        Button button = Buttons.styledBasicButton(Icon.CLOSE, "");
        button.addStyleName("partial-clear-button");
        button.setDescription(Messages.message("domain.view.tree.search.clear"));
        // Setting an empty value fires the search listener, so clearing also resets the presenter
        // filter and reloads the tree.
        button.addClickListener(event -> search.setValue(""));
        return button;
    }

    private Label createSeparateLabel() {
        Label label = new Label("<hr />");
        label.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // HTML mode makes the label render its markup as a horizontal rule instead of literal
        // text.
        label.setContentMode(ContentMode.HTML);
        return label;
    }

    private TextField createSearchTextField() {
        final TextField search = new TextField(Messages.message("domain.view.tree.search"));
        search.setWidth(100, Sizeable.Unit.PERCENTAGE);
        search.setPlaceholder(Messages.message("domain.view.tree.search.tooltip"));

        search.addValueChangeListener(event ->
                searchAction(search)
        );

        // The listener is already attached, so restoring a stored filter such as "abc" on
        // reopening calls searchAction, which stores "abc" again and reloads the tree filtered by
        // it.
        if (StringUtils.isNotBlank(presenter.getFilter())) {
            search.setValue(presenter.getFilter());
        }
        return search;
    }

    private void searchAction(TextField search) {
        presenter.setFilter(search.getValue());
        reloadContent();
    }

    private Component createButtons() {
        HorizontalLayout buttons = Layouts.horizontalLayoutWithoutSpacing();
        buttons.addComponent(createRootButton());
        buttons.addComponent(createSettingsButton());
        buttons.addComponent(createExportButton());
        buttons.addComponent(createImportButton());
        return buttons;
    }

    private void createDomainTree() {
        // Reused on later opens, so a reopened panel shows the same tree instance rather than a
        // fresh one.
        if (domainTree == null) {
            domainTree = new DomainTree(presenter);
        }
    }

    private Button createClosePanelBtn() {
        Button closeBtn = GridButtons.createArrowDownButton();
        closeBtn.addStyleName("domain-tree-icon-lg");
        closeBtn.setDescription(Messages.message("domain.view.tree.close"));
        closeBtn.addClickListener(event -> createClosedLayout());
        return closeBtn;
    }

    void expandNode(String fullPathOfNode) {
        domainTree.expandNodeBy(fullPathOfNode);
    }

    private Component createSettingsButton() {
        PopupButton settings = Buttons.additionalPanelStyledButton(Icon.EYE, "");
        settings.setDescription(Messages.message("dov.product.settings"));
        settings.addStyleName(DOMAIN_TREE_ACTION_STYLE_NAME);
        createPopupComponent(settings);
        return settings;
    }

    private void createPopupComponent(PopupButton settings) {
        // The cast requires the popup content to be a VerticalLayout.
        VerticalLayout popupLayout = (VerticalLayout) settings.getContent();
        popupLayout.setMargin(true);
        popupLayout.setSpacing(true);

        CheckBox code = new CheckBox(Messages.message("dov.product.show-code"));
        // Initial values are set before the listeners are added below, so building the popup does
        // not trigger a reload.
        code.setValue(presenter.getDomainFilter().isWithCode());

        CheckBox name = new CheckBox(Messages.message("dov.product.show-name"));
        name.setValue(presenter.getDomainFilter().isWithName());

        code.addValueChangeListener(event ->
                getDomainFilterWithCode(name, code)
        );
        name.addValueChangeListener(event ->
                getDomainFilterWithName(name, code)
        );
        // one of code and name must stay checked, so each is locked while the other is off
        code.setEnabled(name.getValue());
        name.setEnabled(code.getValue());

        CheckBox withEmpty = createWithEmptyCheckBox();
        CheckBox withIcons = createWithIconsCheckBox();

        popupLayout.addComponent(code);
        popupLayout.addComponent(name);
        popupLayout.addComponent(withEmpty);
        popupLayout.addComponent(withIcons);
    }

    private CheckBox createWithEmptyCheckBox() {
        CheckBox withEmpty = new CheckBox(Messages.message("dov.product.hideEmptyBranches"));
        withEmpty.setValue(presenter.getDomainFilter().isWithEmptyChildren());
        withEmpty.addValueChangeListener(event -> {
            // Each display toggle writes its flag into the presenter's domain filter first, so the
            // rebuilt tree sees the new value.
            presenter.getDomainFilter().setWithEmptyChildren(withEmpty.getValue());
            reloadContent();
        });
        return withEmpty;
    }

    private CheckBox createWithIconsCheckBox() {
        CheckBox withIcons = new CheckBox(Messages.message("dov.product.icons"));
        withIcons.setValue(presenter.getDomainFilter().isWithIcons());
        withIcons.addValueChangeListener(event -> {
            presenter.getDomainFilter().setWithIcons(withIcons.getValue());
            reloadContent();
        });
        return withIcons;
    }

    /**
     * Stores the name flag, reloads, then enables code only while name is checked; name can be
     * unchecked only while code is checked, so unchecking it leaves code checked and locked.
     */
    private void getDomainFilterWithName(CheckBox name, CheckBox code) {
        presenter.getDomainFilter().setWithName(name.getValue());
        reloadContent();
        code.setEnabled(name.getValue());
    }

    /**
     * Mirror of the name handler: stores the code flag, reloads, and locks name in its checked
     * state whenever code is unchecked.
     */
    private void getDomainFilterWithCode(CheckBox name, CheckBox code) {
        presenter.getDomainFilter().setWithCode(code.getValue());
        reloadContent();
        name.setEnabled(code.getValue());
    }

    private Button createRootButton() {
        Button button = Buttons.styledButton(Icon.SITEMAP);
        button.setDescription(Messages.message("domain.view.tree.mainObjects"));
        button.addStyleName(DOMAIN_TREE_ACTION_STYLE_NAME);
        button.addClickListener(event -> rootButtonAction());

        return button;
    }

    private void rootButtonAction() {
        // Clears the tree selection, rebuilds the tree from "/" through the main view, then asks
        // the presenter to show the root collection; the cast fails with ClassCastException if the
        // main content is another view.
        domainTree.unselect();
        ((DomainPresentationView) UIUtils.getMainContent()).reloadTree("/");
        presenter.showRootCollection(false);
    }

    private Button createExportButton() {
        Button button = Buttons.styledButton(Icon.EXPORT, "xml");
        button.addStyleName(DOMAIN_TREE_ACTION_STYLE_NAME);
        button.setDescription(Messages.message("common.exportToXML"));
        button.addClickListener(event ->
                createDomainExporterProgressWindow()
        );
        return button;
    }

    private void createDomainExporterProgressWindow() {
        DomainExporterProgressWindow progress =
                new DomainExporterProgressWindow(presenter.getExpImpService(), null, null, presenter.getCurrentProfileCode());
        // A failure from start is logged and shown as an error notification, so it does not
        // propagate out of the click handler.
        try {
            progress.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    private Button createImportButton() {
        Button button = Buttons.styledButton(Icon.IMPORT, "xml");
        button.addStyleName(DOMAIN_TREE_ACTION_STYLE_NAME);
        button.setDescription(Messages.message("common.importFromXML"));
        // The right is checked when the button is built, and the buttons are rebuilt on every
        // open, so reopening the panel evaluates it again.
        button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        button.addClickListener(event -> createDomainImporterProgressWindow());
        return button;
    }

    private void createDomainImporterProgressWindow() {
        DomainImporterProgressWindow progress = DomainImporterProgressWindow
                .createProgressWindow(presenter.getGuiDomainImporter(),
                        ImportResultHandlerGUI.wrap((result) -> presenter.reloadPage()),
                        presenter.getCurrentProfileCode(),
                        presenter.getDomainImportPopupValidator());
        // Unlike export, nothing is started here and no exception is caught; the window is only
        // added to the current UI.
        UI.getCurrent().addWindow(progress);
    }

    void reloadTree() {
        domainTree.reloadTree();
    }

    void reloadNode(String fullPath) {
        domainTree.reloadNode(fullPath);

    }

    /**
     * Returns whatever node the tree selects for the given full path.
     */
    TreeNode selectNodeByFullPath(String fullPath) {
        return domainTree.selectNodeByPath(fullPath);
    }

    void openTreeNode(String fullPath) {
        domainTree.openTreeNode(fullPath);
    }

    private void reloadContent() {
        // Selection is read before reloadTree so that one selected node can be restored
        // afterwards; if nothing was selected, the reload leaves the tree without a selection.
        Set<TreeNode> current = domainTree.getSelectedItems();
        domainTree.reloadTree();
        // findAny takes a single arbitrary node when several are selected, so at most one
        // selection is restored.
        current.stream().findAny().ifPresent(this::reloadGivenTreeNode);
    }

    private void reloadGivenTreeNode(TreeNode treeNode) {
        String path = PathResolver.getElementPath(treeNode);
        // Non-root nodes are selected again by path and their view is shown; a collection node's
        // path is its element path followed by its node path code.
        if (!PathResolver.isRoot(path)) {
            if (treeNode.isCollection()) {
                path = path + treeNode.getNodePathCode();
            }
            TreeNode selected = domainTree.selectNodeByPath(path);
            presenter.showCorrectView(selected);
        } else {
            // For the root, the node is collapsed instead of reselected and the root collection
            // view is shown.
            domainTree.collapse(treeNode);
            presenter.showRootCollection(false);
        }

    }

}
