/*
 * Implements the shallow role mapping. Id, code, description and create date are copied each way
 * and nothing else is touched, so users and rights keep whatever the new object's constructor
 * gives them.
 */
package pl.dormezo.mpp.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Component
public class SystemRoleMapperImpl  implements SystemRoleMapper{

    @Override
    public SystemRole toDto(SystemRoleJPA jpa) {
        if ( jpa == null ) {
            return null;
        }

        // Null input returns null before any object is built. No injected mappers are needed
        // because no collection is mapped.
        SystemRole systemRole = new SystemRole();

        systemRole.setId( jpa.getId() );
        systemRole.setCode( jpa.getCode() );
        systemRole.setDescription( jpa.getDescription() );
        systemRole.setCreateDate( jpa.getCreateDate() );

        return systemRole;
    }

    @Override
    public SystemRoleJPA toModel(SystemRole systemRole) {
        if ( systemRole == null ) {
            return null;
        }

        SystemRoleJPA systemRoleJPA = new SystemRoleJPA();

        systemRoleJPA.setId( systemRole.getId() );
        systemRoleJPA.setCode( systemRole.getCode() );
        systemRoleJPA.setDescription( systemRole.getDescription() );
        systemRoleJPA.setCreateDate( systemRole.getCreateDate() );


        return systemRoleJPA;
    }
}
