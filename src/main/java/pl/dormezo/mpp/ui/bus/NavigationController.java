/*
 * Listens for SHOW events and shows each one through the matching presenter bean. A URI is matched
 * exactly against bean Navigateable values, with the home presenter at "/" as fallback; a missing
 * URI selects the bean of the event's presenter class. Presenters that need a selected profile are
 * refused with an error notification, and the event is stopped. Otherwise the presenter shows the
 * view, and an expandable tree node in the parameters triggers an update-tree event on the same
 * bus.
 */
package pl.dormezo.mpp.ui.bus;

import com.google.common.collect.ImmutableSet;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.definition.DomainDefinitionPresenter;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.region.RegionListPresenter;
import pl.dormezo.mpp.ui.region.RegionMyViewPresenter;
import pl.dormezo.mpp.ui.region.scheduler.RegionSchedulePresenter;

@SpringComponent
@UIScope
//request navigationController to process show event and decide on which presenter should it be shown
public class NavigationController implements HyperonEventListener {
    /**
     * Presenters that may only open after a profile is chosen in GuiStorage.
     */
    private static final Set<Class<? extends ShowablePresenter>> DOMAIN_PROFILE_SELECTION_REQUIRED_PRESENTERS =
            ImmutableSet.of(RegionListPresenter.class,
                    RegionMyViewPresenter.class,
                    RegionSchedulePresenter.class,
                    DomainPresentationPresenter.class,
                    DomainDefinitionPresenter.class
            );
    private static final String HOME_URI = "/";
    private ApplicationContext ctx;
    private EventBus eventBus;
    private GuiStorage guiStorage;
    /**
     * Cache from URI to bean name, filled on the first successful lookup; misses are not cached.
     */
    private Map<String, String> resolvedNavigateable;

    @Autowired
    public NavigationController(EventBus eventBus, ApplicationContext ctx, GuiStorage guiStorage) {
        this.ctx = ctx;
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
        this.resolvedNavigateable = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public void onEvent(Event event) {
        Event.Type type = event.getType();
        if (type == Event.Type.SHOW) {
            ShowEventParameters parameters = (ShowEventParameters) event.getParameter();
            String uri = parameters.getUri();

            ShowablePresenter presenter;
            if (uri != null) {
                // An unknown URI opens the home presenter; IllegalStateException is thrown only
                // when no bean is annotated with "/" either.
                presenter = (ShowablePresenter) getNavigateableByUri(uri).orElseGet(
                        () -> getNavigateableByUri(HOME_URI).orElseThrow(IllegalStateException::new));
            } else {
                presenter = getShowablePresenter(parameters.getPresenterClass());
            }

            if (DOMAIN_PROFILE_SELECTION_REQUIRED_PRESENTERS.contains(presenter.getClass()) && StringUtils.isBlank(guiStorage.getCurrentProfileCode())) {
                Notification.show(Messages.message("settings.profiles.profileNotSelected"),
                        Notification.Type.ERROR_MESSAGE);
                // Stopping here keeps listeners registered after this controller from handling a
                // view that was never shown.
                event.stopPropagation();
                return;
            }
            presenter.showView(parameters);

            // The update-tree event is fired through EventBus.fireEvent, so it is dispatched to
            // all listeners while this SHOW event is still being handled.
            if ((event.getParameter() != null) && (((ShowEventParameters) event.getParameter()).getNode() != null) &&
                    (((ShowEventParameters) event.getParameter()).getNode().isExpandable())) {
                fireUpdateTreeEvent(presenter, event.getParameter());
            }
        }
    }

    private ShowablePresenter getShowablePresenter(Class<?> presenterClass) {
        Object bean = ctx.getBean(presenterClass);
        return (ShowablePresenter) bean;
    }

    private Optional<Object> getNavigateableByUri(String uri) {
        String resolvedBeanName = resolvedNavigateable.get(uri);
        if (resolvedBeanName != null) {
            // Only the bean name is cached, so getBean resolves the instance through its scope on
            // every call.
            return Optional.ofNullable(ctx.getBean(resolvedBeanName));
        }

        // The scan follows bean definition order, and the first bean whose Navigateable value
        // equals the URI wins; the match is exact, so "/settings" does not match "/settings/".
        Set<String> beanNames = new LinkedHashSet<>(ctx.getBeanDefinitionCount());
        beanNames.addAll(Arrays.asList(ctx.getBeanDefinitionNames()));
        for (String beanName : beanNames) {
            Navigateable navigateable = ctx.findAnnotationOnBean(beanName, Navigateable.class);
            if (navigateable != null) {
                String beanUri = navigateable.value();
                if (StringUtils.equals(uri, beanUri)) {
                    resolvedNavigateable.put(uri, beanName);
                    return Optional.ofNullable(ctx.getBean(beanName));
                }
            }
        }

        return Optional.empty();
    }

    private void fireUpdateTreeEvent(ShowablePresenter presenter, Object showEventParameters) {
        UpdateTreeParameters updateTreeParameters = presenter.getUpdateTreeParameters(
                ((ShowEventParameters) showEventParameters));
        eventBus.fireEvent(Event.newUpdateTreeEvent(updateTreeParameters));
    }
}
