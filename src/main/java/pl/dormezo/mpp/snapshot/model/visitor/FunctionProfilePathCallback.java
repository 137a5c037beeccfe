/*
 * For each visited version, looks up the function adapters stored under the profile, region and
 * version display names and writes each function's body to its own file. Each adapter derives its
 * file location from the version path it is given. Only the version callback is overridden, so
 * profile and region visits do nothing here.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.model.DtoAdapter;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

public class FunctionProfilePathCallback<T extends DtoAdapter> extends ProfilePathCallbackAdapter {

    /**
     * Keyed by display names, with any number of functions per key.
     */
    private final Multimap<RegionVersionKey, T> functions;

    public FunctionProfilePathCallback(Multimap<RegionVersionKey, T> functions) {
        Preconditions.checkNotNull(functions);
        this.functions = functions;
    }

    @Override
    public void onVersion(Path path, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {

        // The key is built from display names, so it only matches entries stored under the same
        // three names.
        Collection<T> functionInRegion = functions.get(new RegionVersionKey(profile.getDisplayName(), region.getDisplayName(), version.getDisplayName()));

        // Guava's Multimap.get returns an empty collection for an absent key; in that case no
        // writer is created and no file is touched.
        if (CollectionUtils.isEmpty(functionInRegion)) {
            return;
        }

        // One writer is reused for every function of this version.
        FunctionBodyWriter writer = new FunctionBodyWriter();

        for (T function : functionInRegion) {
            // The adapter resolves its file location against the version path before the file is
            // created and written.
            Path functionPath = PathUtils.createFile(function.getPath(path));
            writer.write(function.getName(), functionPath, FunctionModelFactory.create(function.getDto()));
        }
    }
}
