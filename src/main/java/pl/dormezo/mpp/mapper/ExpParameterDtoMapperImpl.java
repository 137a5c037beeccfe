/*
 * Implements ExpParameterDtoMapper in both directions. toExpParam copies the scalar fields and
 * replaces the region with its code through dtoRegionCode. It converts the input and output level
 * lists element by element through the protected helpers, and hands categories to the interface's
 * categoryDtoToName. toBasicParam copies the same scalar fields back, wraps the region string in a
 * new RegionDto and rebuilds categories through categoryNamesToCategoryDto. It copies no level
 * lists back. Both public methods return null for null input.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

//GENERATED CODE
public class ExpParameterDtoMapperImpl implements ExpParameterDtoMapper {

    @Override
    public ExpParameterDto toExpParam(ParameterDto parameter) {
        if ( parameter == null ) {
            return null;
        }

        ExpParameterDto expParameterDto = new ExpParameterDto();

        // The region becomes its code string, or null when the region or its code is missing.
        expParameterDto.setRegion( dtoRegionCode( parameter ) );
        expParameterDto.setCode( parameter.getCode() );
        expParameterDto.setLabel( parameter.getLabel() );
        expParameterDto.setDescription( parameter.getDescription() );
        // A null level list stays null rather than becoming an empty list.
        expParameterDto.setInputLevels( inputLevelDtoListToExpInputLevelDtoList( parameter.getInputLevels() ) );
        expParameterDto.setOutputLevels( outputLevelDtoListToExpOutputLevelDtoList( parameter.getOutputLevels() ) );
        // Unlike the level lists, a null category list is not checked here, so categoryDtoToName
        // throws on it.
        expParameterDto.setCategories( categoryDtoToName( parameter.getCategories() ) );
        expParameterDto.setNullable( parameter.isNullable() );
        expParameterDto.setCacheable( parameter.isCacheable() );
        expParameterDto.setSort( parameter.getSort() );
        expParameterDto.setDictionary( parameter.isDictionary() );
        expParameterDto.setSlave( parameter.isSlave() );
        expParameterDto.setMasterName( parameter.getMasterName() );
        expParameterDto.setDistinct( parameter.isDistinct() );
        expParameterDto.setExternalSource( parameter.isExternalSource() );
        expParameterDto.setExternalInMemQuery( parameter.getExternalInMemQuery() );
        expParameterDto.setExternalNonMemQuery( parameter.getExternalNonMemQuery() );
        expParameterDto.setExternalDataSource( parameter.getExternalDataSource() );
        expParameterDto.setAutoRefresh( parameter.isAutoRefresh() );
        expParameterDto.setAutoRefreshPeriod( parameter.getAutoRefreshPeriod() );

        return expParameterDto;
    }

    @Override
    public ParameterDto toBasicParam(ExpParameterDto expParameterDto) {
        if ( expParameterDto == null ) {
            return null;
        }

        ParameterDto parameterDto = new ParameterDto();

        // A RegionDto is created every time, even when the region string is null, because the
        // helper returns null only for a null argument, which was ruled out above. A missing
        // region therefore comes back as a RegionDto with a null code.
        parameterDto.setRegion( expParameterDtoToRegionDto( expParameterDto ) );
        // A null category list throws here, because categoryNamesToCategoryDto loops over it
        // directly.
        parameterDto.setCategories( categoryNamesToCategoryDto( expParameterDto.getCategories() ) );
        // Input and output levels, id and the other ignored targets stay unset on the returned
        // ParameterDto.
        parameterDto.setCode( expParameterDto.getCode() );
        parameterDto.setLabel( expParameterDto.getLabel() );
        parameterDto.setDescription( expParameterDto.getDescription() );
        parameterDto.setNullable( expParameterDto.isNullable() );
        parameterDto.setCacheable( expParameterDto.isCacheable() );
        parameterDto.setSort( expParameterDto.getSort() );
        parameterDto.setSlave( expParameterDto.isSlave() );
        parameterDto.setMasterName( expParameterDto.getMasterName() );
        parameterDto.setDistinct( expParameterDto.isDistinct() );
        parameterDto.setExternalSource( expParameterDto.isExternalSource() );
        parameterDto.setExternalInMemQuery( expParameterDto.getExternalInMemQuery() );
        parameterDto.setExternalNonMemQuery( expParameterDto.getExternalNonMemQuery() );
        parameterDto.setAutoRefresh( expParameterDto.isAutoRefresh() );
        parameterDto.setAutoRefreshPeriod( expParameterDto.getAutoRefreshPeriod() );
        parameterDto.setExternalDataSource( expParameterDto.getExternalDataSource() );
        parameterDto.setDictionary( expParameterDto.isDictionary() );

        return parameterDto;
    }

    private String dtoRegionCode(ParameterDto parameterDto) {
        if ( parameterDto == null ) {
            return null;
        }
        RegionDto region = parameterDto.getRegion();
        if ( region == null ) {
            return null;
        }
        String code = region.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    /**
     * Copies the nine listed level properties one to one. An id on the source level is not read.
     */
    protected ExpInputLevelDto inputLevelDtoToExpInputLevelDto(InputLevelDto inputLevelDto) {
        if ( inputLevelDto == null ) {
            return null;
        }

        ExpInputLevelDto expInputLevelDto = new ExpInputLevelDto();

        expInputLevelDto.setCode( inputLevelDto.getCode() );
        expInputLevelDto.setLabel( inputLevelDto.getLabel() );
        expInputLevelDto.setType( inputLevelDto.getType() );
        expInputLevelDto.setForeignKey( inputLevelDto.getForeignKey() );
        expInputLevelDto.setMatcher( inputLevelDto.getMatcher() );
        expInputLevelDto.setReverseMatcher( inputLevelDto.isReverseMatcher() );
        expInputLevelDto.setLevelCreator( inputLevelDto.getLevelCreator() );
        expInputLevelDto.setProperty( inputLevelDto.getProperty() );
        expInputLevelDto.setUnion( inputLevelDto.isUnion() );

        return expInputLevelDto;
    }

    protected List<ExpInputLevelDto> inputLevelDtoListToExpInputLevelDtoList(List<InputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        // The list is sized to the input. Null elements map to null entries, so index i of the
        // result matches index i of the input.
        List<ExpInputLevelDto> list1 = new ArrayList<ExpInputLevelDto>( list.size() );
        for ( InputLevelDto inputLevelDto : list ) {
            list1.add( inputLevelDtoToExpInputLevelDto( inputLevelDto ) );
        }

        return list1;
    }

    /**
     * Output levels carry array and external flags instead of the matcher, creator, property and
     * union fields that input levels copy.
     */
    protected ExpOutputLevelDto outputLevelDtoToExpOutputLevelDto(OutputLevelDto outputLevelDto) {
        if ( outputLevelDto == null ) {
            return null;
        }

        ExpOutputLevelDto expOutputLevelDto = new ExpOutputLevelDto();

        expOutputLevelDto.setCode( outputLevelDto.getCode() );
        expOutputLevelDto.setLabel( outputLevelDto.getLabel() );
        expOutputLevelDto.setType( outputLevelDto.getType() );
        expOutputLevelDto.setForeignKey( outputLevelDto.getForeignKey() );
        expOutputLevelDto.setArray( outputLevelDto.isArray() );
        expOutputLevelDto.setExternal( outputLevelDto.isExternal() );

        return expOutputLevelDto;
    }

    protected List<ExpOutputLevelDto> outputLevelDtoListToExpOutputLevelDtoList(List<OutputLevelDto> list) {
        if ( list == null ) {
            return null;
        }

        List<ExpOutputLevelDto> list1 = new ArrayList<ExpOutputLevelDto>( list.size() );
        for ( OutputLevelDto outputLevelDto : list ) {
            list1.add( outputLevelDtoToExpOutputLevelDto( outputLevelDto ) );
        }

        return list1;
    }

    /**
     * Sets only the code, taken from the flat region string. Other RegionDto fields keep their
     * defaults.
     */
    protected RegionDto expParameterDtoToRegionDto(ExpParameterDto expParameterDto) {
        if ( expParameterDto == null ) {
            return null;
        }

        RegionDto regionDto = new RegionDto();

        regionDto.setCode( expParameterDto.getRegion() );

        return regionDto;
    }
}
