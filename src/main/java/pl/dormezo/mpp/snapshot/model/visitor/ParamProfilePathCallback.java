/*
 * Writes every parameter stored under the visited profile, region and version display names, and
 * records dictionary parameters in a shared priorities model. Each parameter is written first and
 * then checked for priority, both using the path received for the version. Profile and region
 * visits do nothing here. The priorities model is mutated on each visit, so one instance gathers
 * dictionary entries from all versions a walk reaches.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamWriter;
import pl.dormezo.mpp.snapshot.model.ParamOrFuncPrioritiesModel;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

public class ParamProfilePathCallback extends ProfilePathCallbackAdapter {
    private final ParamWriter paramWriter;
    /**
     * Parameters grouped by profile, region and version display names.
     */
    private final Multimap<RegionVersionKey, ParameterDtoAdapter> params;
    /**
     * Collects dictionary parameters together with the path they were written under.
     */
    private final ParamOrFuncPrioritiesModel priorities;

    @Override
    public void onVersion(Path profilePath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
        Collection<ParameterDtoAdapter> paramsInRegion = params.get(new RegionVersionKey(profile.getDisplayName(), region.getDisplayName(), version.getDisplayName()));

        // An absent key gives an empty collection, so the version is skipped without writing
        // anything.
        if (CollectionUtils.isEmpty(paramsInRegion)) {
            return;
        }

        for (ParameterDtoAdapter param : paramsInRegion) {
            // Writing comes before prioritising, so an IOException from the writer stops that
            // parameter from being recorded.
            paramWriter.write(profilePath, param);
            prioritise(param, profilePath);
        }
    }

    private void prioritise(ParameterDtoAdapter param, Path profilePath) {
        // Only dictionary parameters are recorded; all others are written but not prioritised.
        if (param.getParameter().isDictionary()) {
            priorities.add(param, profilePath);
        }
    }

    /**
     * Stores the collaborators as given, without checking them for null.
     */
    public ParamProfilePathCallback(ParamWriter paramWriter, Multimap<RegionVersionKey, ParameterDtoAdapter> params, ParamOrFuncPrioritiesModel priorities) {
        this.paramWriter = paramWriter;
        this.params = params;
        this.priorities = priorities;
    }
}
