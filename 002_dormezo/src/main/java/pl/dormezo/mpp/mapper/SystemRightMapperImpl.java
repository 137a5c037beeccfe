package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;

/**
 * Copies id, code, description and createDate; roles are left out both ways.
 */
@Component
public class SystemRightMapperImpl implements SystemRightMapper {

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

        return systemRightDto;
    }

    @Override
    public List<SystemRightDto> toDto(Iterable<SystemRightJPA> models) {
        if ( models == null ) {
            return null;
        }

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

        SystemRightJPA systemRightJPA = new SystemRightJPA();

        systemRightJPA.setId( dto.getId() );
        systemRightJPA.setCode( dto.getCode() );
        systemRightJPA.setDescription( dto.getDescription() );
        systemRightJPA.setCreateDate( dto.getCreateDate() );

        return systemRightJPA;
    }
}
