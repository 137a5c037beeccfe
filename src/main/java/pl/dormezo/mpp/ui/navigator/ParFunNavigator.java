/*
 * Opens a parameter's or function's details by firing a show event whose payload is an
 * OpenElementDto built from the DTO that was found. Lookups by code go through PerspectiveProvider
 * for the current profile and run inside WorkSessionBinder.executeWithBoundSession(false, ...). A
 * parameter looked up by numeric id is read straight from ParamCacheManager, with no session
 * bound. A missing element shows a notification and fires nothing.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;

/**
 * Navigates from outside of the ParFun tree to some specific parameter or function.
 */
@UIScope
@SpringComponent
public class ParFunNavigator {

    private final WorkSessionBinder   sessionBinder;
    private final PerspectiveProvider perspectiveProvider;
    private final ParamCacheManager   pcm;
    private final EventBus            eventBus;
    private final GuiStorage          guiStorage;

    public void navigateToParameter(String code) {
        // Both the lookup and the event firing happen inside the callback, so both run while the
        // binder's session is in effect.
        sessionBinder.executeWithBoundSession(false, () -> {
            ParameterDto parameterDto = perspectiveProvider.getParameter(code, guiStorage.getCurrentProfileCode());
            if (parameterDto == null) {
                Notification.show(Messages.message("common.parameterNotFound"));
                return;
            }
            // OpenElementDto takes the id, the code, and the id again as its third argument. All
            // three navigation methods build it this way.
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
        });
    }

    /**
     * This is the only path that bypasses the session binder and the perspective provider. It
     * looks the id up in the cache manager alone.
     */
    public void navigateToParameter(int parameterId) {
        ParameterDto parameterDto = pcm.get(parameterId);
        if (parameterDto == null) {
            Notification.show(Messages.message("common.parameterNotFound"));
            return;
        }
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
    }

    public void navigateToFunction(String code) {
        sessionBinder.executeWithBoundSession(false, () -> {
            FunctionDto functionDto = perspectiveProvider.getFunction(code, guiStorage.getCurrentProfileCode());
            if (functionDto == null) {
                Notification.show(Messages.message("common.functionNotFound"));
                return;
            }
            // The event is built from the object returned by copy(), and only its id and code are
            // read.
            functionDto = functionDto.copy();
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(functionDto.getId(), functionDto.getCode(), functionDto.getId())));
        });
    }

    public ParFunNavigator(WorkSessionBinder sessionBinder, PerspectiveProvider perspectiveProvider, ParamCacheManager pcm, EventBus eventBus, GuiStorage guiStorage) {
        this.sessionBinder = sessionBinder;
        this.perspectiveProvider = perspectiveProvider;
        this.pcm = pcm;
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
    }
}
