/*
 * Holds one shared instance of each mapper. Each is obtained once through MapStruct's
 * Mappers.getMapper when the class is initialised, so callers use these constants instead of
 * creating implementations. The private constructor throws, so even a reflective call cannot
 * create an instance.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.factory.Mappers;

public final class MappersProvider {

    private MappersProvider() {
        throw new UnsupportedOperationException();
    }

    /**
     * Default implementation of {@link RegionMapper}
     */
    public static final RegionMapper REGION_MAPPER = Mappers.getMapper(RegionMapper.class);

    /**
     * Default implementation of {@link RegionVersionMapper}
     */
    public static final RegionVersionMapper REGION_VERSION_MAPPER = Mappers.getMapper(RegionVersionMapper.class);

    /**
     * Default implementation of {@link RegionVersionScheduleMapper}
     */
    public static final RegionVersionScheduleMapper REGION_VERSION_SCHEDULE_MAPPER = Mappers.getMapper(RegionVersionScheduleMapper.class);

    /**
     * Default implementation of {@link ParameterFilterMapper}
     */
    public static final ParameterFilterMapper PARAMETER_FILTER_MAPPER = Mappers.getMapper(ParameterFilterMapper.class);

    /**
     * Default implementation of {@link TagMapper}
     */
    public static final TagMapper CATEGORY_MAPPER = Mappers.getMapper(TagMapper.class);

    /**
     * Default implementation of {@link ConfigParamsMapper}
     */
    public static final ConfigParamsMapper CONFIG_PARAMS_MAPPER = Mappers.getMapper(ConfigParamsMapper.class);

    /**
     * Default implementation of {@link DomainReferenceMapper}
     */
    public static final DomainReferenceMapper DOMAIN_REFERENCE_MAPPER = Mappers.getMapper(DomainReferenceMapper.class);

    /**
     * These four are resolved the same way as the documented constants above. If getMapper cannot
     * load a matching implementation class, it throws during class initialisation, and every
     * constant here becomes unusable.
     */
    public static final WorkSessionElementMapper WORK_SESSION_ELEMENT_MAPPER = Mappers.getMapper(WorkSessionElementMapper.class);
    public static final ExpParameterDtoMapper EXP_PARAMETER_DTO_MAPPER = Mappers.getMapper(ExpParameterDtoMapper.class);
    public static final InputLevelMapper INPUT_LEVEL_MAPPER = Mappers.getMapper(InputLevelMapper.class);
    public static final OuputLevelMapper OUPUT_LEVEL_MAPPER = Mappers.getMapper(OuputLevelMapper.class);

}
