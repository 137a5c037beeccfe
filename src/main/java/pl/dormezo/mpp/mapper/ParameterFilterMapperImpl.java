/*
 * Converts a ParameterFilter entity into its DTO. The owner user is reduced to a login string and
 * an id through two helpers that check for null. The other fields are copied directly, and null
 * input yields null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

//GENERATED CODE
public class ParameterFilterMapperImpl implements ParameterFilterMapper {

    @Override
    public ParameterFilterDto entityToDto(ParameterFilter entity) {
        if ( entity == null ) {
            return null;
        }

        ParameterFilterDto parameterFilterDto = new ParameterFilterDto();

        // Each owner helper calls getOwner on its own. A filter without an owner gets null for
        // both owner and ownerId.
        parameterFilterDto.setOwner( entityOwnerLogin( entity ) );
        parameterFilterDto.setOwnerId( entityOwnerId( entity ) );
        parameterFilterDto.setDescription( entity.getDescription() );
        parameterFilterDto.setName( entity.getName() );
        parameterFilterDto.setId( entity.getId() );
        parameterFilterDto.setFilter( entity.getFilter() );
        parameterFilterDto.setGlobal( entity.isGlobal() );

        return parameterFilterDto;
    }

    private String entityOwnerLogin(ParameterFilter parameterFilter) {
        if ( parameterFilter == null ) {
            return null;
        }
        SystemUserJPA owner = parameterFilter.getOwner();
        if ( owner == null ) {
            return null;
        }
        String login = owner.getLogin();
        if ( login == null ) {
            return null;
        }
        return login;
    }

    private Integer entityOwnerId(ParameterFilter parameterFilter) {
        if ( parameterFilter == null ) {
            return null;
        }
        SystemUserJPA owner = parameterFilter.getOwner();
        if ( owner == null ) {
            return null;
        }
        // The owner's primitive id is boxed, so ownerId is null only when the owner itself is
        // missing, never because of the id.
        int id = owner.getId();
        return id;
    }
}
