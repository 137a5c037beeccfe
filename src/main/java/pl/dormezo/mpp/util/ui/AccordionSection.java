/*
 * Builds a collapsible section from Vaadin layouts: a horizontal bar holding an arrow, an optional
 * maximize icon, the title, an optional subtitle, optional clipboard controls, a spacer and a tray
 * for extra buttons, with the body component placed below it. Clicking the arrow toggles the body
 * by adding it to or removing it from this layout, so whether the body is shown is decided by its
 * presence among the children. Opening and closing fire events on an optional EventBus and, once
 * withStateSaving has been called, store or remove a user preference whose presence means closed.
 * A ComboBox focus or a maximize icon click sets a flag that makes the next arrow click only clear
 * it instead of toggling.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.event.MouseEvents;
import com.vaadin.jsclipboard.JSClipboardButton;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * Sekcja zbudowana podobnie jak element Accordion, tworzona z komponentów Vaadin.
 * <p>
 * Sekcja składa się z tytułu oraz treśi.
 * Natomiast widoczność treści dostępna jest przez kliknięcie w ikonę po lewej stronie.
 */
public class AccordionSection extends VerticalLayout {

    private static final long serialVersionUID = -6744281324324634964L;

    /**
     * Primary style names swapped onto the arrow layout: the down arrow while the body is shown,
     * the right arrow while it is hidden.
     */
    private static final String ARROW_DOWN_ICON = "mpp-icon-slot-arrow-down";
    private static final String ARROW_RIGHT_ICON = "mpp-icon-slot-arrow-right";

    /**
     * Children end up in this order: arrow, optional max/min icon, title, optional subtitle,
     * optional clipboard button, spacer, tags, then the button tray.
     */
    private HorizontalLayout sectionBar = new HorizontalLayout();
    /**
     * Sits last in the bar; tags are inserted just before it and extra buttons or components are
     * appended inside it.
     */
    private HorizontalLayout buttonTray = new HorizontalLayout();

    private Component body;
    /**
     * Starting visibility of the body; resolveBodyVisibility flips it before calling open or
     * close, while isClosed ignores it and checks the layout instead.
     */
    private boolean showBody;
    private CssLayout arrowExpander;
    /**
     * Null until the first close, which saves the body's ratio so open can put it back.
     */
    private Float bodyExpandRatio = null;

    /**
     * Transient, so it is null after deserialization; open and close fire events only when it is
     * set.
     */
    private transient EventBus eventBus;

    private Label title;
    private Label subTitleLabel;
    private JSClipboardButton clipboardButton;

    /**
     * Set only by the constructor taking a handler, before init runs, because initTitle creates
     * the max and min icons only when it is present.
     */
    private transient MaximizeAccordionHandler maximizeHandler;
    private MaximizeIcon maxIcon;
    private MaximizeIcon minIcon;
    /**
     * Flipped by each icon click and reset to false by openWithoutMaximized and
     * closeWithoutMaximized.
     */
    private boolean maximized = false;
    /**
     * One-shot flag: set by a ComboBox focus or an icon click, then cleared by the next arrow
     * click, which skips the toggle.
     */
    private boolean blockSectionBar = false;

    /**
     * Keyed by tag text, so adding the same text twice leaves both labels in the bar but keeps
     * only the later one reachable through removeTag.
     */
    private Map<String, Label> tags = new HashMap<>();

    // section state
    private String propertyKey;
    /**
     * Stays null unless withStateSaving is called, and then no preference is written on open or
     * close.
     */
    private transient UserManagementService userService;

    /**
     * Dzięki temu interfejsowi obsługuje się stan kiedy element ma zostać maksymalizowny do rozmiarów widoku.
     */
    public interface MaximizeAccordionHandler {
        // we need some way to tell "mr maximizer" it's time to rearrange children in this 'open/close' sections.
        void refresh(boolean maximized);
    }

    public AccordionSection(Component body, String caption, boolean showBody) {
        this(body, caption, showBody, false);
    }

    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard) {
        this.body = body;
        this.showBody = showBody;
        init(caption, copyToClipboard);
    }

    public AccordionSection(Component body, String caption, boolean showBody,
                            EventBus eventBus, String id) {
        this(body, caption, showBody, false, eventBus, id);
    }

    /**
     * The event bus and id are set after init has run, which is harmless because init reads
     * neither.
     */
    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard,
                            EventBus eventBus, String id) {
        this(body, caption, showBody, copyToClipboard);
        this.eventBus = eventBus;
        this.setId(id);
    }

    public AccordionSection(Component body, String caption, boolean showBody,
                            EventBus eventBus, String id, MaximizeAccordionHandler handler) {

        this(body, caption, showBody, false, eventBus, id, handler);
    }

    /**
     * Fields are assigned before init, not by chaining, since initTitle must already see the
     * handler to add the maximize icon.
     */
    public AccordionSection(Component body, String caption, boolean showBody, boolean copyToClipboard,
                            EventBus eventBus, String id, MaximizeAccordionHandler handler) {

        this.body = body;
        this.showBody = showBody;
        this.maximizeHandler = handler;
        this.eventBus = eventBus;
        this.setId(id);
        init(caption, copyToClipboard);
    }

    /**
     * Passes the subtitle to init, so only sections built here get a subtitle label.
     */
    public AccordionSection(AccordionSectionOptions options) {
        body = options.getBody();
        showBody = options.isShowBody();
        eventBus = options.getEventBus();
        this.setId(options.getId());
        init(options.getTitle(), options.getSubTitle(), options.isCopyToClipboard());
        setCaptionAsHtml(true);
    }

    /**
     * After componenet construction, purpose of this method is to initialize open/close state
     * of section based on its last state.
     *
     * @param propertyKey property key
     * @param userService service used to store the section state
     * @return initialized component
     */
    public AccordionSection withStateSaving(String propertyKey, UserManagementService userService) {
        // close runs here before userService is assigned, so restoring a stored closed state does
        // not write the preference again; anonymous users or a missing preference leave the
        // section as built.
        UserRoleChecker.currentUser() // we do not save collapse state for anonymous user
                .flatMap(details -> details.getPreference(propertyKey))
                .ifPresent(preference -> close());
        this.propertyKey = propertyKey;
        this.userService = userService;

        return this;
    }

    @Override
    public void setCaption(String caption) {
        // Sends the caption to the title label in the bar instead of the layout's own caption.
        title.setValue(caption);
    }

    public void setSubtitle(String subtitle) {
        subTitleLabel.setValue(subtitle);
    }

    public void close() {
        // Does nothing if the body is already removed, so repeated calls fire no extra events and
        // write no preference.
        if (getComponentIndex(body) != -1) {
            // The ratio must be read while the body is still a child, so it is saved before
            // removal.
            saveExpandRatio();
            removeComponent(body);
            arrowExpander.setPrimaryStyleName(ARROW_RIGHT_ICON);
            if (eventBus != null) {
                eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newAccordionSelectionClose(getId()));
            }
            // Stores "true" under the property key; withStateSaving reads any stored value as a
            // request to start closed.
            saveSystemUserPreference("true");
            showBody = false;
        }
    }

    public void open() {
        if (getComponentIndex(body) == -1) {
            addComponent(body);
            // A ratio of 1 lets the body take the free height; restoreExpandRatio then overrides
            // it with the value saved by the last close, if any.
            setExpandRatio(body, 1.0f);
            arrowExpander.setPrimaryStyleName(ARROW_DOWN_ICON);
            restoreExpandRatio();
            if (eventBus != null) {
                eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newAccordionSelectionOpen(getId()));
            }
            // A null value is blank, so saveSystemUserPreference removes the stored preference
            // instead of writing one.
            saveSystemUserPreference(null);
            showBody = true;
        }
    }

    public void openWithoutMaximized() {
        // Clears the maximized state and swaps the min icon back to max before opening; the
        // handler's refresh is not called here.
        this.maximized = false;
        replaceMaxMinIcon();
        open();
    }

    public void closeWithoutMaximized() {
        this.maximized = false;
        replaceMaxMinIcon();
        close();
    }

    private void init(String caption, boolean copyToClipboard) {
        init(caption, null, copyToClipboard);
    }

    private void init(String caption, String subTitile, boolean copyToClipboard) {
        setSpacing(false);
        setMargin(false);
        setSizeUndefined();
        setStyleName("mpp-accordion");
        initSectionBar(caption, subTitile, copyToClipboard);
        // The body is added after the bar, so it sits below it; when showBody is false it is first
        // added by open.
        if (showBody) {
            addComponent(body);
            setExpandRatio(body, 1.0f);
        }
    }

    private void initSectionBar(String caption, String subTitile, boolean copyToClipboard) {
        initTitle(caption, subTitile, copyToClipboard);

        sectionBar.setSpacing(false);
        sectionBar.setWidth(100, Unit.PERCENTAGE);
        sectionBar.setStyleName("section-bar");

        buttonTray.setSpacing(false);
        buttonTray.setWidthUndefined();

        sectionBar.addComponent(buttonTray);

        // Added as this layout's first child, before the body.
        addComponent(sectionBar);
    }

    private void restoreExpandRatio() {
        if (bodyExpandRatio != null) {
            setExpandRatio(body, bodyExpandRatio);
        }
    }

    private void saveExpandRatio() {
        bodyExpandRatio = this.getExpandRatio(body);
    }

    private String getExpanderStyle() {
        return showBody
                ? ARROW_DOWN_ICON
                : ARROW_RIGHT_ICON;
    }

    private void initTitle(String caption, String subTitile, boolean copyToClipboard) {
        arrowExpander = new CssLayout();
        // The arrow style is chosen from showBody only here; afterwards open and close set it
        // directly.
        arrowExpander.setPrimaryStyleName(getExpanderStyle());

        arrowExpander.addLayoutClickListener(event -> resolveBodyVisibility());

        sectionBar.addComponent(arrowExpander);

        // Both icons are made up front and only one sits in the bar at a time, swapped by
        // replaceMaxMinIcon.
        if (maximizeHandler != null) {
            maxIcon = new MaximizeIcon(UITheme.MAXIMIZE);
            minIcon = new MaximizeIcon(UITheme.MINIMAZE);
            sectionBar.addComponent(maxIcon);
        }

        title = new Label(caption);
        title.setSizeUndefined();
        title.setStyleName("title");

        sectionBar.addComponent(title);

        if (subTitile != null) {
            subTitleLabel = Labels.subTitle(subTitile);
            sectionBar.addComponent(subTitleLabel);
        }

        if (copyToClipboard) {
            clipboardButton = Buttons.clipboardButton(title, true);
            sectionBar.addComponent(clipboardButton);
            clipboardButton.addStyleName("clipboard-panel-header");
        }

        Label space = new Label();
        sectionBar.addComponent(space);
        // The empty label takes all spare width, pushing the tags and the button tray to the right
        // edge.
        sectionBar.setExpandRatio(space, 1);
    }

    private void resolveBodyVisibility() {
        // A blocked click only clears the flag and brings the icon in line with the maximized
        // state, leaving the body as it is.
        if (blockSectionBar) {
            blockSectionBar = false;
            replaceMaxMinIcon();
            return;
        }

        // Flipping first selects the branch; open and close set showBody again to the same value.
        showBody = !showBody;
        if (showBody) {
            open();
        } else {
            close();
        }
    }

    protected void addCopyToClipboardButton(String value, String description) {
        String copyId = "copyToClipboard";
        Label label = Labels.hiddenLabel(value);
        label.setId(copyId);
        // Inserts the hidden label right after the title, or after the subtitle if there is one:
        // with a bar of arrow, title, spacer and tray, the title has index 1, so the label goes to
        // 2 and the button to 3.
        sectionBar.addComponent(label, calculateIndexTitleIndex());
        clipboardButton = Buttons.clipboardButton(label, true);
        clipboardButton.addStyleName("clipboard-panel-header");
        clipboardButton.setDescription(description);
        sectionBar.addComponent(clipboardButton, sectionBar.getComponentIndex(label) + 1);
    }

    private int calculateIndexTitleIndex() {
        if (subTitleLabel == null) {
            return sectionBar.getComponentIndex(title) + 1;
        } else {
            return sectionBar.getComponentIndex(subTitleLabel) + 1;
        }
    }

    public void addSectionButton(Button button) {
        button.addStyleName("mpp-button");
        buttonTray.addComponent(button);
        // Clicking any tray button also opens the section; if it is already open, open does
        // nothing.
        button.addClickListener(event -> open());
    }

    public void addSectionComponent(Component component) {
        buttonTray.addComponent(component);

        // Focusing a ComboBox sets the block flag, so the next arrow click does not toggle the
        // body.
        if (component instanceof ComboBox) {
            ((ComboBox) component).addFocusListener(event -> blockSectionBar = true);
        }

        buttonTray.setComponentAlignment(component, Alignment.MIDDLE_RIGHT);
    }

    // ----------------------- Handle maximization of section -----------------------

    private void replaceMaxMinIcon() {
        // A null maxIcon means no handler was given, so there is nothing to swap.
        if (maxIcon == null) {
            return;
        }
        // The index check keeps the swap from running when the wanted icon is already in the bar.
        if (maximized && sectionBar.getComponentIndex(maxIcon) != -1) {
            sectionBar.replaceComponent(maxIcon, minIcon);
            return;
        }
        if (!maximized && sectionBar.getComponentIndex(minIcon) != -1) {
            sectionBar.replaceComponent(minIcon, maxIcon);
        }
    }

    /**
     * Handles clicks on both icons: it sets the block flag, flips maximized and tells the handler,
     * while the icon swap is left to the next arrow click or to the WithoutMaximized methods.
     */
    private final class ResizeListener implements MouseEvents.ClickListener {
        private static final long serialVersionUID = 2220869544234341452L;

        @Override
        public void click(MouseEvents.ClickEvent event) {
            blockSectionBar = true;
            maximized = !maximized;
            maximizeHandler.refresh(maximized);
        }
    }

    class MaximizeIcon extends Image {
        private static final long serialVersionUID = 890138719100917981L;

        MaximizeIcon(ThemeResource icon) {
            super(null, icon);
            // Each icon gets its own ResizeListener, so a click on either the max or the min icon
            // flips the state.
            this.setDescription("Zmiana wielkości sekcji");
            this.addClickListener(new ResizeListener());
        }
    }

    // ----------------------- Handle tags -----------------------

    /**
     * Dodaje tag bez podania stylu CSS. Domyślnie nadawany jest styl 'tag'.
     *
     * @param title nazwa tagu
     */
    public void addTag(String title) {
        Label tag = new Label(title);
        tag.setSizeUndefined();
        tag.setStyleName("tag");
        addTagToSectionBar(tag);
        tags.put(title, tag);
    }

    /**
     * Dodaje tag z CSS. Wymagane jest, aby podać nazwę tagu oraz byl ustaiony na
     * ten tag styl CSS. W przeciwnym wypadku tag nie bedzie widoczny.
     *
     * @param title     nazwa tagu
     * @param styleName nazwa stylu CSS
     */
    public void addTag(String title, String styleName) {
        Label tag = new Label(title);
        tag.setSizeUndefined();
        tag.setStyleName(styleName);
        addTagToSectionBar(tag);
        tags.put(title, tag);
    }

    private void addTagToSectionBar(Label tag) {
        // Inserting at the tray's index puts each new tag after earlier tags and directly before
        // the tray: with arrow, title, spacer, tray, a first tag goes to index 3.
        this.sectionBar.addComponent(tag, sectionBar.getComponentIndex(buttonTray));
        this.sectionBar.setComponentAlignment(tag, Alignment.MIDDLE_CENTER);
    }

    public void removeTag(String title) {
        // An unknown title finds no label and does nothing.
        Label tag = tags.get(title);
        if (tag != null) {
            this.sectionBar.removeComponent(tag);
        }
    }

    public void setSectionBarReadOnlyStyle() {
        sectionBar.addStyleName("read-only");
        // Adds a tag with the localized read-only text next to the read-only bar style.
        addTag(Messages.message("parametrization.parameters.readonly"));
    }

    private void saveSystemUserPreference(String value) {
        if (userService == null) {
            return;
        }

        // Writes only for a logged-in user and only after withStateSaving has supplied the
        // service.
        UserRoleChecker.currentUser().ifPresent(details -> saveSystemUserPreference(value, details));
    }

    private void saveSystemUserPreference(String value, MppUserDetails details) {
        String login = details.getUsername();
        SystemUser user;
        // A non-blank value creates or updates the preference, while null or blank removes it; the
        // returned user and cache entry then refresh the session details so later getPreference
        // calls see the change.
        if (StringUtils.isNotBlank(value)) {
            user = userService.modifyOrCreateSystemUserPreference(login, propertyKey, value);
        } else {
            user = userService.removeSystemUserPreference(login, propertyKey, value);
        }
        details.refresh(user, userService.getUserCacheEntry(login));
    }

    public boolean isClosed() {
        // Reads the layout, so it matches what is on screen even if showBody was set differently
        // at construction.
        return getComponentIndex(body) == -1;
    }

}
