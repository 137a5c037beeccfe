/*
 * Opens the config params screen for users with the read right and connects the view to the
 * configuration service. Each showView builds a new list view bound to this UI-scoped presenter.
 * The view reads all params through getAllConfigParams, checks isEditingAllowed before entering
 * edit mode, and sends the edited list back through save.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Config params presenter
 *
 */
@SpringComponent
@UIScope
@Navigateable("/configParams")
public class ConfigParamsPresenter implements ShowablePresenter {

    private final ConfigParamsService configService;

    @Autowired
    public ConfigParamsPresenter(ConfigParamsService configService) {
        this.configService = configService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Secured("CONF_PARAMS_R")
    public void showView(ShowEventParameters parameters) {
        // A fresh view replaces the main content on every call, so no grid state carries over from
        // an earlier visit.
        UIUtils.setMainContent(new ConfigParamsListView(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // This screen asks for no tree update.
        return null;
    }

    boolean isEditingAllowed() {
        // The write right controls editing, while read access is enforced on showView by the
        // Secured annotation.
        return UserRoleChecker.hasRight(SystemRights.CONF_PARAMS_W);
    }

    List<ConfigParamsDto> getAllConfigParams() {
        return this.configService.getAll();
    }

    /**
     * Saves all config params from {@code newListAll} and system notification is shown
     * @param newListAll list to save
     */
    public void save(List<ConfigParamsDto> newListAll) {
        // Saves the whole list in one call and passes the current user's name along with it.
        configService.saveAll(newListAll, LoginHelper.getCurrentUserName());
        Notification.show(Messages.message("common.save.success"));
    }
}
