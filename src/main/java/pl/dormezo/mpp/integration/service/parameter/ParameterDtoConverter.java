/*
 * Copies a core parameter DTO into the API parameter model through its builders: scalar fields
 * first, then one input-level DTO and one output-level DTO per source level, then the category
 * names. Levels and categories reach the builder one at a time, in the iteration order of their
 * source collections.
 */
package pl.dormezo.mpp.integration.service.parameter;

import pl.dormezo.mpp.integration.model.parameter.HyperonApiInputLevelDto;
import pl.dormezo.mpp.integration.model.parameter.HyperonApiOutputLevelDto;
import pl.dormezo.mpp.integration.model.parameter.HyperonApiParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Maps a parameter to its API form with levels and categories; null gives null.
 */
public class ParameterDtoConverter {

    public HyperonApiParameterDto convert(ParameterDto p) {
        if (p == null) {
            return null;
        }
        HyperonApiParameterDto.ParameterBuilder builder = new HyperonApiParameterDto.ParameterBuilder()
                .id(p.getId()).code(p.getCode()).label(p.getLabel()).description(p.getDescription())
                .nullable(p.isNullable()).cacheable(p.isCacheable()).archive(p.isArchive()).lastUpdate(p.getLastUpdate())
                .head(p.isHead()).sessionId(p.getSessionId()).sort(p.getSort()).regionCode(p.getRegionCode())
                .regionVersionNumber(p.getRegionVersionNumber()).slave(p.isSlave()).masterName(p.getMasterName())
                .distinct(p.isDistinct());
        // Each input level is rebuilt field by field. A field added to the level DTO is not
        // carried over until it is mapped here as well.
        p.getInputLevels().forEach(l -> builder.inputLevel(new HyperonApiInputLevelDto.InputLevelDtoBuilder()
                .code(l.getCode()).label(l.getLabel()).type(l.getType()).matcher(l.getMatcher())
                .reverseMatcher(l.isReverseMatcher()).levelCreator(l.getLevelCreator()).property(l.getProperty())
                .source(l.getSource()).union(l.isUnion()).build()));
        p.getOutputLevels().forEach(l -> builder.outputLevel(new HyperonApiOutputLevelDto.OutputLevelBuilder()
                .code(l.getCode()).label(l.getLabel()).type(l.getType()).array(l.isArray()).external(l.isExternal()).build()));
        // Only the category names reach the API model, not the tag objects.
        p.getCategories().forEach(c -> builder.category(c.getName()));
        return builder.build();
    }
}
