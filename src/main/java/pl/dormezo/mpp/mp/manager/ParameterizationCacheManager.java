/*
 * Common view over the function and parameter cache managers: the Session for a session id and the
 * list of code groups, both declared non-null.
 */
package pl.dormezo.mpp.mp.manager;

import javax.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;

public interface ParameterizationCacheManager<T extends CodeGroup<? extends GroupElement>> {

    @NotNull
    Session getSession(int sid);

    @NotNull
    List<T> getCodeGroups();

}
