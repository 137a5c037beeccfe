/*
 * Role management contract: listing, lookup by code, create, modify, delete and import of roles
 * and their right links.
 */
package pl.dormezo.mpp.mp.service.authorization;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

/**
 * Defines operations for {@link pl.dormezo.mpp.mp.api.dto.authorization.SystemRole}.
 */
public interface SystemRoleManagementService {
    List<SystemRole> getRoles();

    SystemRole getRoleByCode(String code);

    void add(SystemRole role);

    void modify(SystemRole role);

    void remove(int id);

    void importRole(SystemRole role);

    void importRoleRight(String roleCode, String rightCode);

    /**
     * Thrown by the implementation when another role already uses the code.
     */
    class SystemRoleExistsException extends RuntimeException {
        private static final long serialVersionUID = 6210659243965632435L;
    }

    /**
     * Thrown by the implementation when a role still has users and is being removed.
     */
    class SystemRoleIsUsedException extends RuntimeException {
        private static final long serialVersionUID = -1832299635043879132L;
    }
}
