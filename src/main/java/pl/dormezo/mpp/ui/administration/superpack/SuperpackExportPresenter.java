/*
 * Presenter for the superpack export screen, bound to the "/superpackExp" route with one instance
 * per UI. showView loads lookup data first: operators, the active regions and input levels for the
 * current profile, active tags and sorted profile codes. It then builds the view, passing itself
 * in. The filter data provider getters return these cached values, and they stay null until the
 * first showView.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

@SpringComponent
@UIScope
@Navigateable("/superpackExp")
public class SuperpackExportPresenter implements ShowablePresenter, ParameterFilterDataProvider {

    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private FilterSerializator filterSerializator;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private TagService tagService;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    @Qualifier("guiExportServiceProvider")
    private ExportServiceProvider exportServiceProvider;

    private SuperpackExportView view;
    private List<String> operators;
    private Set<String> myRegions;
    private List<TagDto> allCategories;
    private List<String> levels;
    private List<String> allProfiles;

    @Override
    public void showView(ShowEventParameters parameters) {
        // Data is loaded before the view is created, so the getters already return it by the time
        // the new view is built.
        initData();
        view = new SuperpackExportView(this);
        UIUtils.setMainContent(view);
    }

    private void initData() {
        operators = userService.getUsersToFilter();
        // Regions and levels are keyed by the profile code held in GuiStorage, so showing the view
        // again reloads them for whichever profile is current then.
        myRegions = exportServiceProvider.getRegionService().getUserActiveRegionsCodes(getCurrentProfileCode());
        allCategories = tagService.getAllActiveTags();
        levels = exportServiceProvider.getMpService().getInputLevels(getCurrentProfileCode());
        initAllProfiles();
    }

    private void initAllProfiles() {
        List<String> allProfilesTmp = profileService.getAllProfilesCodes();
        // The same list is reused across showView calls, cleared and refilled in place, so any
        // holder of the reference sees the new codes. The natural String sort turns ["B", "A"]
        // into ["A", "B"].
        if (allProfiles == null) {
            allProfiles = new ArrayList<>();
        } else {
            allProfiles.clear();
        }
        allProfiles.addAll(allProfilesTmp);
        Collections.sort(allProfiles);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Returns null on every call, so this screen gives no tree update.
        return null;
    }

    @Override
    public Collection<String> getUsers() {
        return operators;
    }

    @Override
    public Set<String> getRegions() {
        return myRegions;
    }

    @Override
    public Collection<TagDto> getTags() {
        return allCategories;
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    boolean isSessionActive() {
        // A session counts as active when the service returns a non-null session for the call with
        // false.
        return workSessionService.getWorkSession(false) != null;
    }

    public RegionService getRegionService() {
        return exportServiceProvider.getRegionService();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public ExportServiceProvider getExportServiceProvider() {
        return exportServiceProvider;
    }

    @Override
    public List<String> getLevels() {
        return levels;
    }

    public List<String> getAllProfiles() {
        return allProfiles;
    }
}
