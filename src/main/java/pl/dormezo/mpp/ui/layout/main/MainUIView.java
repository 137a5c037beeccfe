/*
 * A Vaadin main window made of three parts stacked vertically. The header holds the logo, the menu
 * and user details. The sub-header holds a back button, breadcrumbs, license and environment info
 * and a "recent" menu. The main area holds one view at a time. MainPresenter calls init right
 * after construction, and the header, sub-header and logo send user actions back to the presenter.
 * init also installs the session's error handler, and the window passes browser resize events on
 * to the current content view when that view implements the listener.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.google.common.base.Throwables;
import com.vaadin.annotations.JavaScript;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.SingleParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.breadcrumbs.Breadcrumbs;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

@JavaScript({"jquery-3.6.0.min.js", "backspace.js", "closeTabEvent.js"})
public class MainUIView extends VerticalLayout implements MainView, Page.BrowserWindowResizeListener {

    private static final Logger log = LoggerFactory.getLogger(MainUIView.class);
    private static final long serialVersionUID = -617563268847770317L;

    // Holds at most one component, because showView clears it before adding.
    private VerticalLayout mainAreaContent;
    private CssLayout header;
    private UserDetailsLayout rightHeader;
    // Transient, so it is not serialized with the component tree.
    private transient MainPresenter mainPresenter;
    // The root item of the "recent" menu. reloadRecent fills its children.
    private MenuBar.MenuItem parent;
    // The entry added most recently, used as the insertion anchor for the next one.
    private MenuBar.MenuItem lastItem;
    private LicenceComponent licenceComponent;
    private CssLayout lastLayout;

    @Override
    public void showView(Component view) {
        mainAreaContent.removeAllComponents();
        mainAreaContent.addComponent(view);
    }

    @Override
    public Component getView() {
        // Returns null until a view has been shown.
        if (mainAreaContent.iterator().hasNext()) {
            return mainAreaContent.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public void init(MainPresenter presenter, BuildVersionLabel applicationVersion) {
        setSpacing(false);
        setMargin(false);
        mainPresenter = presenter;
        addHeader(mainPresenter);
        addSubHeader(mainPresenter, applicationVersion);
        addMainArea();
        // The handler is per VaadinSession and each init replaces it.
        VaadinSession.getCurrent().setErrorHandler(this::handleError);

        // Calls setControlTab from the scripts loaded through @JavaScript, passing the localized
        // tab-close message.
        com.vaadin.ui.JavaScript.eval(String.format("setControlTab('%s')", Messages.message("common.tabClose.msg")));
        // Removing before adding keeps a repeated init from registering this listener twice.
        Page.getCurrent().removeBrowserWindowResizeListener(this);
        Page.getCurrent().addBrowserWindowResizeListener(this);
    }

    // Tags each error with a random UUID that is both logged and shown, so a user's report can be
    // matched to a log entry. Afterwards the work-session info is refreshed.
    private void handleError(com.vaadin.server.ErrorEvent event) {
        UUID uuid = UUID.randomUUID();
        boolean showDetail = mainPresenter.isShowStacktrace();

        // With showDetail false the message is just the UUID string. With true it is the UUID, a
        // space and the root cause's message, which becomes "null" when that cause has no message.
        String message = uuid.toString() + (showDetail ? " " + Throwables.getRootCause(event.getThrowable()).getMessage() : "");
        log.error(message, event.getThrowable());
        mainPresenter.workSessionForceUpdate();

        if (showDetail) {
            new ErrorDialog(Messages.message("errorDialog.msg", message), Throwables.getStackTraceAsString(event.getThrowable())).open();
        } else {
            new ErrorDialog(Messages.message("errorDialog.msg", message)).open();
        }
    }

    private void addMainArea() {
        mainAreaContent = new VerticalLayout();
        mainAreaContent.setMargin(false);
        mainAreaContent.setSpacing(false);
        mainAreaContent.setSizeFull();
        addComponent(mainAreaContent);
        // A ratio of 1 gives the main area all the vertical space the two header rows leave.
        setExpandRatio(mainAreaContent, 1);
    }

    private void addHeader(MainPresenter mainPresenter) {
        header = new CssLayout();
        header.setStyleName("header");
        // Adds the CSS rule for the headerColor class that addHeaderLine then applies.
        setSkin();
        addHeaderLine();
        addLogo();
        addMenu();


        rightHeader = new UserDetailsLayout(mainPresenter);
        header.addComponent(rightHeader);

        addComponent(header);
    }

    private void addHeaderLine() {
        CssLayout headerLine = new CssLayout();
        headerLine.setPrimaryStyleName("session-header-line");
        headerLine.addStyleNames("headerColor");
        header.addComponent(headerLine);
    }

    private void setSkin() {
        String color = mainPresenter.getHeaderColor();
        // Skips a blank color and the literal text "null", leaving the stylesheet default in
        // place.
        if (StringUtils.isNotBlank(color) && !"null".equals(color)) {
            Page.Styles styles = Page.getCurrent().getStyles();
            styles.add(".headerColor { background:" + color + "; }");
        }
    }

    private void addLogo() {
        CssLayout logoLayout = new CssLayout();
        logoLayout.setStyleName("logo");
        logoLayout.addLayoutClickListener(
            event -> mainPresenter.showView(MainPresenter.class, null));
        CssLayout logoText = new CssLayout();
        logoText.setPrimaryStyleName("logo-text");
        logoLayout.addComponent(logoText);
        header.addComponent(logoLayout);
    }

    private void addMenu() {
        Menu menu = new Menu(mainPresenter);

        header.addComponent(menu);
    }

    private void addSubHeader(MainPresenter mainPresenter, BuildVersionLabel applicationVersion) {
        CssLayout actions = new CssLayout();
        actions.setStyleName("header-actions");

        NativeButton previous = new NativeButton();
        previous.addStyleName("previous");
        // The caption is HTML, so setCaptionAsHtml must stay true for it to render as markup.
        previous.setCaption("<div class='arrow_box'><span>back</span></div>");
        previous.setCaptionAsHtml(true);
        previous.addClickListener(
            event -> mainPresenter.goBack());
        actions.addComponent(previous);

        final Breadcrumbs breadcrumbs = new Breadcrumbs(mainPresenter.getEventBus());
        actions.addComponent(breadcrumbs);

        addLastCombo(actions, applicationVersion);

        addComponent(actions);
    }

    private void addLastCombo(CssLayout actions, BuildVersionLabel applicationVersion) {
        MenuBar lastComboBox = new MenuBar();
        lastComboBox.setAutoOpen(false);
        lastComboBox.setStyleName("last");

        // parent must exist before reloadRecent, which adds its children.
        parent = lastComboBox.addItem(Messages.message("header-actions.last"), null);
        parent.setStyleName("last");
        reloadRecent();

        licenceComponent = new LicenceComponent(applicationVersion);
        lastLayout = new CssLayout(
            licenceComponent,
            new EnvironmentInfoComponent(mainPresenter.getMppEnvironmentId(), applicationVersion),
            lastComboBox);
        lastLayout.setStyleName("last");

        actions.addComponent(lastLayout);
    }

    void reloadRecent() {
        // Asks the bus for at most 10 recent events.
        List<pl.dormezo.mpp.ui.bus.event.Event> events = mainPresenter.getEventBus().getRecent(10);

        // An empty list returns early and keeps the existing entries.
        if (events.isEmpty()) {
            return;
        }

        parent.removeChildren();

        for (pl.dormezo.mpp.ui.bus.event.Event event : events) {
            // Stays "unknown" when the event's extra object is neither an open element nor a
            // filter.
            String name = "unknown";
            // Every recent event must carry ShowEventParameters, or this cast throws.
            ShowEventParameters parameters = (ShowEventParameters) event.getParameter();
            if (parameters.getOther() instanceof OpenElementDto) {
                name = ((OpenElementDto) parameters.getOther()).getSelectedElementName();
            } else if (parameters.getOther() instanceof ParameterFilterDto) {
                ParameterFilterDto filterDto = (ParameterFilterDto) parameters.getOther();
                name = getNameFromFilter(filterDto);
            }

            // The very first entry is appended. Each later one is inserted before the entry added
            // just before it.
            if (lastItem == null) {
                lastItem = parent.addItem(name, getCommand(event));
            } else {
                lastItem = parent.addItemBefore(name, null, getCommand(event), lastItem);
            }
            lastItem.setStyleName("last");
        }
    }

    private String getNameFromFilter(ParameterFilterDto filterDto) {
        String name;
        // A one-parameter filter is labelled by its parameter name, and any other filter by its
        // single function code.
        if (filterDto.isOneParameter()) {
            SingleParameterFilter parameterFilter = mainPresenter.deserializeParam(filterDto.getFilter());
            name = parameterFilter.getParameterName();
        } else {
            FunctionFilters functionFilter = mainPresenter.deserializeFunction(filterDto.getFilter());
            name = functionFilter.getSingleFunctionCode();
        }
        return name;
    }


    private MenuBar.Command getCommand(pl.dormezo.mpp.ui.bus.event.Event event) {
        // Choosing the entry fires the stored event again, reopening that view.
        return selectedItem -> mainPresenter.getEventBus().fireEvent(event);
    }

    void showWorkSessionInfo() {
        rightHeader.showWorkSessionInfo();
    }

    @Override
    public void attach() {
        super.attach();
        // A null presenter means init has not run yet. On re-attach the listener is removed first
        // so it is not added twice.
        if (mainPresenter != null) {
            getUI().getPage().removeBrowserWindowResizeListener(this);
            getUI().getPage().addBrowserWindowResizeListener(this);
        }
    }

    @Override
    public void detach() {
        // Runs before super.detach, while getUI still returns the attached UI.
        getUI().getPage().removeBrowserWindowResizeListener(this);
        super.detach();
    }

    @Override
    public void browserWindowResized(Page.BrowserWindowResizeEvent event) {
        // The event is passed on only when the current content itself implements the resize
        // listener.
        if (getView() instanceof Page.BrowserWindowResizeListener) {
            ((Page.BrowserWindowResizeListener) getView()).browserWindowResized(event);
        }
    }

    void refreshLicense(BuildVersionLabel applicationVersion) {
        // Once the license is active, the license component is removed from the sub-header.
        // Nothing is changed otherwise.
        if (applicationVersion.isActiveLicence()) {
            lastLayout.removeComponent(licenceComponent);
        }
    }
}
