/*
 * Declares how filter state is turned into a string and read back. The serialize and
 * serializeFunction overloads build a string from level values, a session filter, a tree node, UI
 * filter components, builders or a name-keyed property map. The four deserialize methods turn such
 * a string back into parameter, function, session or domain filter objects. In the
 * JsonFilterSerializator implementation, some calls go straight to the filter facades or the UI
 * builder serializators, and the rest assemble a wrapper that ObjectReaderWriter writes.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.worksession.SessionFilter;
import pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

public interface FilterSerializator {
    String serialize(String levelCode, Collection<LevelValue> levelValues);

    String serialize(SessionFilter sessionFilter);

    /**
     * Turns a single function search value into a function filter string.
     */
    String serializeFunction(String value);

    String serializeFunction(JsonFunctionUIFilterSerializator.Builder builder);

    String serialize(TreeNode treeNode);

    /**
     * Takes one component for each parameter dimension. codesAndSessions maps each code to a list
     * of integers and is stored as given.
     */
    String serialize(String value,
                     ParameterFilterComponent levels,
                     ParameterFilterComponent categories,
                     ParameterFilterComponent regionVersions,
                     ParameterFilterComponent operators,
                     MultiCodeFilterComponent codes,
                     Map<String, List<Integer>> codesAndSessions);

    String serialize(JsonParameterUIFilterSerializator.Builder builder);

    ParameterFilters deserializeParam(String filter);

    FunctionFilters deserializeFun(String filter);

    SessionFilters deserializeSession(String filter);

    DomainFilter deserializeDomain(String filter);

    /**
     * The concrete type of the component decides whether a function filter or a parameter filter
     * is produced, and the map supplies the values by property name.
     */
    String serialize(AbstractParFunListingFilterComponent filterComponent, Map<String, PropertyFilterable<?>> propertyToFilterMapping);
}
