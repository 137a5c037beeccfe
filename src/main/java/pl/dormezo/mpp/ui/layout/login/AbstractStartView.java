/*
 * Builds the shared start-screen layout: a full-size container with an optionally configured
 * background, and a box styled start-box holding the logo, the build version and a form that the
 * subclass adds through addMainForm. init must run first, because the presenter it stores is read
 * while styling and by subclass click handlers. Colours are injected as page-wide CSS rules, and
 * textChanged records whether the text colour rules were added so that setColor knows whether to
 * tag components with their style.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

public abstract class AbstractStartView<T extends AbstractStartPresenter> extends CssLayout {

    private static final long serialVersionUID = -818579845791980640L;

    protected transient T presenter;
    protected CssLayout insideBlock;
    private Image image = new Image(null, UITheme.MPP_START_LOGO);
    private boolean textChanged;

    public void init(T presenter, BuildVersionLabel applicationVersion) {
        // Only the first call builds the layout; later calls, even with another presenter, are
        // ignored, so components are never added twice.
        if (this.presenter == null) {
            this.presenter = presenter;
            setSizeFull();
            setDynamicBackground();
            addBox(applicationVersion);
        }
    }

    private void addBox(BuildVersionLabel applicationVersion) {
        // insideBlock must exist before addMainForm runs, since subclasses add their fields to it.
        insideBlock = new CssLayout();
        insideBlock.setStyleName("start-box");
        insideBlock.setId("start_box");
        addLogo();
        addVersion(applicationVersion);
        addMainForm();
        addComponent(insideBlock);
    }

    private void setDynamicBackground() {
        // Reset here so that a blank text colour leaves later components unstyled.
        textChanged = false;
        String color = presenter.getHeaderColor();
        Page.Styles styles = Page.getCurrent().getStyles();
        // The literal string "null" counts as missing, so no rule is emitted; for example, a
        // header colour of "null" leaves the layout without the headerColor style.
        if (StringUtils.isNotBlank(color) && !"null".equals(color)) {
            styles.add(".headerColor { background:" + color + "; }");
            addStyleName("headerColor");
        }
        String textColor = presenter.getTextColor();
        if (StringUtils.isNotBlank(textColor) && !"null".equals(textColor)) {
            styles.add(".v-caption-startText { color:" + textColor + "; }");
            styles.add(".v-label-startText { color:" + textColor + "; }");
            textChanged = true;
        }
    }

    private void addLogo() {
        image.setStyleName("logo");
        insideBlock.addComponent(image);
    }

    private void addVersion(BuildVersionLabel applicationVersion) {
        Label version = new Label(applicationVersion.getVersion());
        version.setWidth(100, Sizeable.Unit.PERCENTAGE);
        version.setStyleName("build-version");
        insideBlock.addComponent(version);
    }

    protected abstract void addMainForm();

    /**
     * Clears the Spring Security context, closes the Vaadin session and sends the browser to the
     * relative path app, so the next visit starts with a fresh session.
     */
    protected void reloadApp() {
        SecurityContextHolder.clearContext();
        getUI().getSession().close();
        getUI().getPage().setLocation("app");
    }

    /**
     * Has an effect only after setDynamicBackground added the text colour rules; otherwise the
     * component keeps its default colour.
     */
    protected void setColor(Component component) {
        if (textChanged) {
            component.addStyleName("startText");
        }
    }
}
