/*
 * Horizontal bar of breadcrumb links that rebuilds itself whenever a SHOW event reaches the UI
 * event bus. It reads the event's URI, or the presenter's Navigateable path when no URI is given.
 * From that it adds a home link, then an arrow label and a link for each path segment, whose data
 * is the cumulative path; captions come from BreadcrumbTitleResolver. Clicking any link but the
 * last fires a new SHOW event for that link's path back onto the same bus.
 */
package pl.dormezo.mpp.ui.breadcrumbs;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public class Breadcrumbs extends HorizontalLayout implements HyperonEventListener, Button.ClickListener {

    private static final long serialVersionUID = 1572512347881317095L;
    private transient BreadcrumbTitleResolver breadcrumbTitleResolver = new BreadcrumbTitleResolver();
    private transient EventBus eventBus;

    public Breadcrumbs(EventBus eventBus) {
        setSpacing(true);
        addStyleName("breadcrumbs");
        this.eventBus = eventBus;
        // Registering in the constructor means the bar reacts to every SHOW event fired on this
        // bus from creation on.
        this.eventBus.register(this);
    }

    // fully qualified: the inherited Component.Event would shadow an import
    @Override
    public void onEvent(pl.dormezo.mpp.ui.bus.event.Event event) {
        if (event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.SHOW) {
            onShowView((ShowEventParameters) event.getParameter());
        }
    }

    private void onShowView(final ShowEventParameters params) {
        // Forbidden navigation leaves the current trail in place.
        if (params.isNavigationForbidden()) {
            return;
        }

        generateBreadcrumbs(params);
    }

    protected void clean() {
        removeAllComponents();
    }

    private void generateBreadcrumbs(ShowEventParameters params) {

        String uri = getUri(params);
        // These two paths keep the previous trail: the method returns before clean(), so nothing
        // is removed.
        if (uri.equals("/superpack") || uri.equals("/snapshotImp")) {
            return;
        }
        clean();
        createHomeBreadcrumb();
        processUri(params, uri);
        // The empty label with expand ratio 1 takes up the remaining width, keeping the links
        // packed to the left.
        Label spacer = new Label();
        addComponent(spacer);
        setExpandRatio(spacer, 1);

    }

    private void createHomeBreadcrumb() {
        // The home link gets null parameters and the path "/", so its caption comes from the
        // "home" key; it is passed as not last, so it is always clickable.
        Component element = createElement(null, "/", "/", false);
        addComponent(element);
        setComponentAlignment(element, Alignment.BOTTOM_LEFT);
    }

    private void processUri(ShowEventParameters params, String uri) {
        String[] uriFragments = parseUri(uri);

        // StringUtils.split drops empty tokens and returns null for null input, which getLength
        // turns into 0; a URI of "/" therefore shows only the home link.
        int size = ArrayUtils.getLength(uriFragments);

        if (size > 0) {
            processSpacer();
            processPath(params, uriFragments, size);
        }
    }

    private void processPath(ShowEventParameters params, String[] uriFragments, int size) {
        StringBuilder path = new StringBuilder();

        for (int i = 0; i < size; i++) {
            // Example: "/settings/roles" gives links with data "/settings" and "/settings/roles"
            // with arrows between them, and only the last one, the current page, has no click
            // listener.
            path.append("/").append(uriFragments[i]);

            boolean isLast = (i + 1) >= size;

            Component element = createElement(params, uriFragments[i], path.toString(), isLast);
            addComponent(element);
            setComponentAlignment(element, Alignment.BOTTOM_LEFT);

            if ( !isLast) {
                processSpacer();
            }
        }
    }

    private void processSpacer() {
        Component element = createSpaceAfter();
        addComponent(element);
        setComponentAlignment(element, Alignment.MIDDLE_CENTER);
    }

    public Component createElement(ShowEventParameters parameters, String uriFragment, String elementUri,
            boolean isLast) {
        String caption = buildCaption(parameters, uriFragment, elementUri);

        Button link = Buttons.linkButton(caption);
        link.setData(elementUri);
        link.setSizeUndefined();

        if ( !isLast) {
            link.addClickListener(this);
        }

        return link;
    }

    private String buildCaption(ShowEventParameters parameters, String uriFragment, String elementUri) {
        if ("/".equals(elementUri)) {
            return resolveElementLabel(parameters, "home");
        }

        return resolveElementLabel(parameters, uriFragment);
    }

    private String resolveElementLabel(ShowEventParameters parameters, String uriFragment) {
        return breadcrumbTitleResolver.getBreadcrumbElementTitle(parameters, uriFragment);
    }

    private Component createSpaceAfter() {
        Label label = Labels.undefinedSizeLabelWithText("");
        label.addStyleNames("breadcrumb-space", "mpp-icon-arrow");
        return label;
    }

    private String[] parseUri(String uri) {
        return StringUtils.split(uri, "/");
    }

    private String getUri(ShowEventParameters params) {
        String uri = params.getUri();

        // With no URI, the presenter's Navigateable value is used, or its simple class name when
        // it has no annotation, and that name then forms a single segment.
        if (StringUtils.isEmpty(uri)) {
            Class<?> navigateableClass = params.getPresenterClass();

            Navigateable navigateable = navigateableClass.getAnnotation(Navigateable.class);

            if (navigateable == null) {
                uri = navigateableClass.getSimpleName();
            } else {
                uri = navigateable.value();
            }
        }

        return uri;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Button link = event.getButton();
        // The data set in createElement is the cumulative path, so the SHOW event asks for exactly
        // that level of the trail.
        String elementUri = (String) link.getData();
        eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(Breadcrumbs.class.getSimpleName(), elementUri));
    }

}
