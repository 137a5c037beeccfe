/*
 * Converts a role between its JPA entity and DTO. Scalar fields are copied directly, and the users
 * and rights sets are translated one element at a time. Each set goes through a protected helper
 * that delegates to the injected SystemUserMapper or SystemRightMapper, so both fields must be
 * injected by Spring before either public method runs. SystemUserMapper ignores a user's roles and
 * preferences, so nested users carry no roles and the role-user link is not followed back.
 */
package pl.dormezo.mpp.mapper;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Component
public class SystemRoleFullMapperImpl  implements SystemRoleFullMapper{


    /**
     * Field-injected by Spring and used only for the users set, in both directions.
     */
    @Autowired
    private SystemUserMapper systemUserMapper;
    @Autowired
    private SystemRightMapper systemRightMapper;

    @Override
    public SystemRole toDto(SystemRoleJPA model) {
        if ( model == null ) {
            return null;
        }

        SystemRole systemRole = new SystemRole();

        systemRole.setId( model.getId() );
        systemRole.setCode( model.getCode() );
        systemRole.setDescription( model.getDescription() );
        systemRole.setCreateDate( model.getCreateDate() );
        // A null users set stays null rather than becoming empty, and the same holds for rights.
        systemRole.setUsers( systemUserJPASetToSystemUserSet( model.getUsers() ) );
        systemRole.setRights( systemRightJPASetToSystemRightDtoSet( model.getRights() ) );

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
        // The rebuilt users are new entity instances from SystemUserMapper, with their roles and
        // preferences left unset.
        systemRoleJPA.setUsers( systemUserSetToSystemUserJPASet( systemRole.getUsers() ) );
        systemRoleJPA.setRights( systemRightDtoSetToSystemRightJPASet( systemRole.getRights() ) );

        return systemRoleJPA;
    }

    protected Set<SystemUser> systemUserJPASetToSystemUserSet(Set<SystemUserJPA> set) {
        if ( set == null ) {
            return null;
        }

        // Capacity is size/0.75+1, so the set holds every element without rehashing at the default
        // load factor, with a floor of 16. For example, 20 users give 26+1=27, and 3 users give
        // 16. DTOs that are equal collapse into one entry.
        Set<SystemUser> set1 = new HashSet<SystemUser>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUserJPA systemUserJPA : set ) {
            set1.add( systemUserMapper.toDto( systemUserJPA ) );
        }

        return set1;
    }

    protected Set<SystemRightDto> systemRightJPASetToSystemRightDtoSet(Set<SystemRightJPA> set) {
        if ( set == null ) {
            return null;
        }

        Set<SystemRightDto> set1 = new HashSet<SystemRightDto>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRightJPA systemRightJPA : set ) {
            set1.add( systemRightMapper.toDto( systemRightJPA ) );
        }

        return set1;
    }

    protected Set<SystemUserJPA> systemUserSetToSystemUserJPASet(Set<SystemUser> set) {
        if ( set == null ) {
            return null;
        }

        Set<SystemUserJPA> set1 = new HashSet<SystemUserJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUser systemUser : set ) {
            set1.add( systemUserMapper.toModel( systemUser ) );
        }

        return set1;
    }

    protected Set<SystemRightJPA> systemRightDtoSetToSystemRightJPASet(Set<SystemRightDto> set) {
        if ( set == null ) {
            return null;
        }

        Set<SystemRightJPA> set1 = new HashSet<SystemRightJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRightDto systemRightDto : set ) {
            // On the reverse path rights go through toEntity, while users go through toModel.
            set1.add( systemRightMapper.toEntity( systemRightDto ) );
        }

        return set1;
    }
}
