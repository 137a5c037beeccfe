/*
 * Spring component implementing the system right mapper. The list method calls the single toDto
 * for each element, and a null input at either level gives null. toEntity uses only the dto's own
 * fields.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;

/**
 * Copies id, code, description and createDate; roles go to the dto only, through the shallow role mapper.
 * A dto without a createDate (a new right) leaves the entity's own.
 */
@Component
public class SystemRightMapperImpl implements SystemRightMapper {

    /**
     * Injected through the constructor. Only toDto uses it, for the roles.
     */
    private final SystemRoleMapper systemRoleMapper;

    public SystemRightMapperImpl(SystemRoleMapper systemRoleMapper) {
        this.systemRoleMapper = systemRoleMapper;
    }

    @Override
    public SystemRightDto toDto(SystemRightJPA model) {
        if ( model == null ) {
            return null;
        }

        SystemRightDto systemRightDto = new SystemRightDto();

        systemRightDto.setId( model.getId() );
        systemRightDto.setCode( model.getCode() );
        systemRightDto.setDescription( model.getDescription() );
        systemRightDto.setCreateDate( model.getCreateDate() );
        // getRoles must not return null here, or the stream call throws a NullPointerException.
        // The result is a Set, so roles whose dtos are equal collapse into one.
        systemRightDto.setRoles( model.getRoles().stream().map( systemRoleMapper::toDto ).collect( Collectors.toSet() ) );

        return systemRightDto;
    }

    @Override
    public List<SystemRightDto> toDto(Iterable<SystemRightJPA> models) {
        if ( models == null ) {
            return null;
        }

        // The list keeps the iteration order of models. A null element becomes a null entry,
        // because toDto returns null for it.
        List<SystemRightDto> list = new ArrayList<SystemRightDto>();
        for ( SystemRightJPA systemRightJPA : models ) {
            list.add( toDto( systemRightJPA ) );
        }

        return list;
    }

    @Override
    public SystemRightJPA toEntity(SystemRightDto dto) {
        if ( dto == null ) {
            return null;
        }

        // The id and code are copied as they stand, so the dto's values decide whether this entity
        // matches a stored one.
        SystemRightJPA systemRightJPA = new SystemRightJPA();

        systemRightJPA.setId( dto.getId() );
        systemRightJPA.setCode( dto.getCode() );
        systemRightJPA.setDescription( dto.getDescription() );
        if ( dto.getCreateDate() != null ) {
            systemRightJPA.setCreateDate( dto.getCreateDate() );
        }

        return systemRightJPA;
    }
}
