/*
 * Creates, changes, deletes and imports system roles. Role entities are built from DTOs by one
 * mapper, and read back with their users and rights by a full mapper. Rights are attached as
 * entities loaded by id or code from rightDao. A role code must belong to one role only. A role
 * with users cannot be removed. After add and modify, userDao marks the users of that role as
 * updated. Both import methods are idempotent: unchanged data leads to no save.
 */
package pl.dormezo.mpp.mp.service.authorization;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.authorization.SystemRightJPADao;
import pl.dormezo.mpp.dao.authorization.SystemRoleManagementDao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.mapper.SystemRoleFullMapper;
import pl.dormezo.mpp.mapper.SystemRoleMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.utils.Messages;

/**
 * Implementation of {@link pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService}.
 */
@Service
@SuppressWarnings("Duplicates")
public class SystemRoleManagementServiceImpl implements SystemRoleManagementService {
    private static final Logger log = LoggerFactory.getLogger(SystemRoleManagementServiceImpl.class);
    private final SystemRoleManagementDao dao;
    private final SystemRightJPADao rightDao;
    private final UserManagementDao userDao;
    private final SystemRoleMapper systemRoleMapper;
    private final SystemRoleFullMapper systemRoleFullMapper;

    @Autowired
    public SystemRoleManagementServiceImpl(SystemRoleManagementDao dao, SystemRightJPADao rightDao,
                                           UserManagementDao userDao,
                                           SystemRoleMapper systemRoleMapper,
                                           SystemRoleFullMapper systemRoleFullMapper) {
        this.dao = dao;
        this.rightDao = rightDao;
        this.userDao = userDao;
        this.systemRoleMapper = systemRoleMapper;
        this.systemRoleFullMapper = systemRoleFullMapper;
    }

    @Override
    @Transactional(readOnly = true)
    public List<SystemRole> getRoles() {
        log.trace("fetching all roles");
        Collection<SystemRoleJPA> allUsers = dao.findAll();
        log.trace("fetched {} roles", allUsers.size());
        return allUsers
            .stream()
            .map(systemRoleFullMapper::toDto)
            .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public SystemRole getRoleByCode(String code) {
        return systemRoleFullMapper.toDto(dao.findByCode(code));
    }

    @Override
    @Transactional
    public void add(SystemRole dto) {
        log.info("creating role: {}", dto.getCode());
        SystemRoleJPA newRole = systemRoleMapper.toModel(dto);
        newRole.setCreateDate(new Date());
        throwIfRoleExists(newRole.getCode(), newRole.getId());
        setRights(dto, newRole);
        dao.save(newRole);

        userDao.updateLastUpdateViaRoles(Collections.singletonList(newRole.getId()));

        dto.setId(newRole.getId());
        dto.setCreateDate(newRole.getCreateDate());
        log.debug("role {} created", dto.getCode());
    }

    @Override
    @Transactional
    public void modify(SystemRole dto) {
        log.info("modifying role: {}", dto.getCode());
        // The role is rebuilt from the DTO rather than loaded, so the saved state is whatever the
        // DTO and loaded rights hold.
        SystemRoleJPA role = systemRoleMapper.toModel(dto);
        throwIfRoleExists(role.getCode(), role.getId());
        setRights(dto, role);
        dao.save(role);
        userDao.updateLastUpdateViaRoles(Collections.singletonList(role.getId()));
        log.debug("role {} modified", dto.getCode());
    }

    /**
     * The DTO's right objects are reduced to ids, and the matching entities are loaded to attach
     * them. Ids not found are skipped. An empty right list skips the query.
     */
    private void setRights(SystemRole dto, SystemRoleJPA role) {
        if (!dto.getRights().isEmpty()) {
            List<Integer> rightsIds = findRightsIds(dto);

            Iterable<SystemRightJPA> rightsJPA = rightDao.findAllById(rightsIds);
            for (SystemRightJPA systemRightJPA : rightsJPA) {
                role.addRight(systemRightJPA);
            }
        }
    }

    /**
     * A match with the same id is the role itself, which lets modify keep its code. Example: role
     * 5 renamed to a code held by role 7 finds id 7 != 5 and throws.
     */
    private void throwIfRoleExists(String code, int newRoleId) {
        SystemRoleJPA roleFromBase = dao.findByCode(code);
        if (roleFromBase != null && roleFromBase.getId() != newRoleId) {
            log.info("role {} exists. Aborting", code);
            throw new SystemRoleExistsException();
        }
    }

    @Override
    @Transactional
    public void remove(int id) {
        log.info("deleting role with id: {}", id);
        // An unknown id passes this check, so deletion goes on to deleteById.
        throwIfRoleIsUsed(id);
        dao.deleteById(id);
        log.debug("role with id {} deleted", id);
    }

    private void throwIfRoleIsUsed(int id) {
        Optional<SystemRoleJPA> roleOpt = dao.findById(id);
        if (roleOpt.isPresent()) {
            SystemRoleJPA role = roleOpt.get();
            if (!role.getUsers().isEmpty()) {
                log.info("role {} is being used. Aborting", role.getCode());
                throw new SystemRoleIsUsedException();
            }
        }
    }

    @Override
    public void importRole(SystemRole role) {
        SystemRoleJPA roleJpa = dao.findByCode(role.getCode());
        if (roleJpa != null && StringUtils.equals(role.getDescription(), roleJpa.getDescription())) {
            return;
        }
        if (roleJpa == null) {
            roleJpa = new SystemRoleJPA();
            roleJpa.setCode(role.getCode());
        }
        roleJpa.setDescription(role.getDescription());
        dao.save(roleJpa);
    }

    @Override
    @Transactional
    public void importRoleRight(String roleCode, String rightCode) {
        SystemRoleJPA roleJpa = dao.findByCode(roleCode);
        if (roleJpa == null) {
            throw new ImportException(Messages.message("roles.import.noRole", roleCode));
        }
        SystemRightJPA rightJpa = rightDao.getByCode(rightCode);
        if (rightJpa == null) {
            throw new ImportException(Messages.message("roles.import.noRight", rightCode));
        }
        if (roleJpa.getRights().contains(rightJpa)) {
            return;
        }
        roleJpa.addRight(rightJpa);
        dao.save(roleJpa);
    }

    private List<Integer> findRightsIds(SystemRole dto) {
        return dto.getRights().stream()
            .map(SystemRightDto::getId)
            .collect(Collectors.toList());
    }
}
