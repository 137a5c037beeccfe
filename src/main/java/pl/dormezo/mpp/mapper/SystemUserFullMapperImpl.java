/*
 * Converts a user between its JPA entity and DTO along with all its relations. Scalar fields are
 * copied, while roles and preferences go through protected set helpers that delegate each element
 * to the injected SystemRoleMapper and SystemUserPreferenceMapper. Roles use the shallow
 * SystemRoleMapper, so nested roles carry no users or rights and the user-role link is not
 * followed back. The list overload of toModel reuses the single-object toModel for each element.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

@Component
public class SystemUserFullMapperImpl  implements SystemUserFullMapper{


    /**
     * Field-injected by Spring. Its toDto and toModel leave a role's users and rights unset.
     */
    @Autowired
    private SystemRoleMapper systemRoleMapper;
    @Autowired
    private SystemUserPreferenceMapper systemUserPreferenceMapper;

    @Override
    public SystemUser toDto(SystemUserJPA model) {
        if ( model == null ) {
            return null;
        }

        SystemUser systemUser = new SystemUser();

        systemUser.setPassword( model.getPassword() );
        systemUser.setEmail( model.getEmail() );
        systemUser.setId( model.getId() );
        systemUser.setLogin( model.getLogin() );
        systemUser.setFirstName( model.getFirstName() );
        systemUser.setLastName( model.getLastName() );
        systemUser.setStatus( model.getStatus() );
        // A null roles or preferences set on the entity stays null instead of becoming empty.
        systemUser.setRoles( systemRoleJPASetToSystemRoleSet( model.getRoles() ) );
        systemUser.setPreferences( systemUserPreferenceJPASetToSystemUserPreferenceSet( model.getPreferences() ) );
        // Builds a new Date from the entity's milliseconds, so the DTO holds its own instance. A
        // null createDate on the entity throws NullPointerException here, unlike the null-tolerant
        // set mappings.
        systemUser.setCreateDate( new Date( model.getCreateDate().getTime() ) );

        return systemUser;
    }

    @Override
    public SystemUserJPA toModel(SystemUser systemUser) {
        if ( systemUser == null ) {
            return null;
        }

        SystemUserJPA systemUserJPA = new SystemUserJPA();

        systemUserJPA.setId( systemUser.getId() );
        systemUserJPA.setLogin( systemUser.getLogin() );
        systemUserJPA.setPassword( systemUser.getPassword() );
        systemUserJPA.setFirstName( systemUser.getFirstName() );
        systemUserJPA.setLastName( systemUser.getLastName() );
        systemUserJPA.setEmail( systemUser.getEmail() );
        // Assigned directly, without the new Date wrapping used in toDto.
        systemUserJPA.setCreateDate( systemUser.getCreateDate() );
        systemUserJPA.setStatus( systemUser.getStatus() );
        systemUserJPA.setRoles( systemRoleSetToSystemRoleJPASet( systemUser.getRoles() ) );
        systemUserJPA.setPreferences( systemUserPreferenceSetToSystemUserPreferenceJPASet( systemUser.getPreferences() ) );

        return systemUserJPA;
    }

    @Override
    public List<SystemUserJPA> toModel(List<SystemUser> dto) {
        if ( dto == null ) {
            return null;
        }

        // Presized to the input length. Order is kept, and a null element becomes a null entry
        // because toModel(SystemUser) returns null for null.
        List<SystemUserJPA> list = new ArrayList<SystemUserJPA>( dto.size() );
        for ( SystemUser systemUser : dto ) {
            list.add( toModel( systemUser ) );
        }

        return list;
    }

    protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
        if ( set == null ) {
            return null;
        }

        // A capacity of size/0.75+1, at least 16, avoids rehashing at HashSet's default load
        // factor. For example, 12 roles give 16+1=17, and 5 roles give 16.
        Set<SystemRole> set1 = new HashSet<SystemRole>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRoleJPA systemRoleJPA : set ) {
            // Equal role DTOs merge into one entry, so the result may be smaller than the input.
            set1.add( systemRoleMapper.toDto( systemRoleJPA ) );
        }

        return set1;
    }

    protected Set<SystemUserPreference> systemUserPreferenceJPASetToSystemUserPreferenceSet(Set<SystemUserPreferenceJPA> set) {
        if ( set == null ) {
            return null;
        }

        Set<SystemUserPreference> set1 = new HashSet<SystemUserPreference>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUserPreferenceJPA systemUserPreferenceJPA : set ) {
            set1.add( systemUserPreferenceMapper.toDto( systemUserPreferenceJPA ) );
        }

        return set1;
    }

    protected Set<SystemRoleJPA> systemRoleSetToSystemRoleJPASet(Set<SystemRole> set) {
        if ( set == null ) {
            return null;
        }

        Set<SystemRoleJPA> set1 = new HashSet<SystemRoleJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRole systemRole : set ) {
            set1.add( systemRoleMapper.toModel( systemRole ) );
        }

        return set1;
    }

    protected Set<SystemUserPreferenceJPA> systemUserPreferenceSetToSystemUserPreferenceJPASet(Set<SystemUserPreference> set) {
        if ( set == null ) {
            return null;
        }

        // Uses the same sizing as the other helpers. For example, an empty input gives capacity 16
        // and returns an empty, non-null set.
        Set<SystemUserPreferenceJPA> set1 = new HashSet<SystemUserPreferenceJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUserPreference systemUserPreference : set ) {
            set1.add( systemUserPreferenceMapper.toModel( systemUserPreference ) );
        }

        return set1;
    }
}
