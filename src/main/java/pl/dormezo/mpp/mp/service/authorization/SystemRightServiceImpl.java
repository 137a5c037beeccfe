/*
 * Manages system rights through rightDao and their links to roles through roleDao. save stores the
 * right, removes it from roles that lost it, then adds it to the roles now selected, and for each
 * changed set of roles marks users as updated through userDao. Category, tag and profile rights
 * always come as a read/write pair whose codes are the name with a fixed prefix. The pair is
 * created only when missing, renamed by code and deleted together. Import reuses the same
 * create-if-missing path but also refreshes an existing description.
 */
package pl.dormezo.mpp.mp.service.authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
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
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mapper.SystemRightMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

/**
 * Implementation of {@link pl.dormezo.mpp.mp.service.authorization.SystemRightService}.
 */
@Service
@SuppressWarnings("Duplicates")
public class SystemRightServiceImpl implements SystemRightService {
    private static final Logger log = LoggerFactory.getLogger(SystemRightServiceImpl.class);

    private final SystemRightJPADao rightDao;
    private final SystemRoleManagementDao roleDao;
    private final UserManagementDao userDao;
    private final SystemRightMapper systemRightMapper;

    @Autowired
    public SystemRightServiceImpl(SystemRightJPADao rightDao,
                                  SystemRoleManagementDao roleDao,
                                  UserManagementDao userDao,
                                  SystemRightMapper systemRightMapper) {
        this.rightDao = rightDao;
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.systemRightMapper = systemRightMapper;
    }

    @Override
    @Transactional(readOnly = true)
    public List<SystemRightDto> getRights() {
        return systemRightMapper.toDto(rightDao.findAll());
    }

    @Override
    public void delete(Integer rightId) {
        rightDao.deleteById(rightId);
    }

    @Override
    @Transactional
    public void save(SystemRightDto dto, Set<SystemRole> primaryRole) {
        log.info("saving right {}", dto);
        SystemRightJPA savedRight = rightDao.save(systemRightMapper.toEntity(dto));
        processDeletedRoles(dto, primaryRole, savedRight);
        processUpdatedRoles(dto, savedRight);
        log.trace("right {} saved successfully", dto);
    }

    /**
     * Adds the right to every role listed in the DTO, whether or not it was listed before. Ids
     * that findAllById does not find are skipped.
     */
    private void processUpdatedRoles(SystemRightDto dto, SystemRightJPA savedRight) {
        List<Integer> toUpdate = dto.getRoles().stream()
            .map(SystemRole::getId)
            .collect(Collectors.toList());
        Iterable<SystemRoleJPA> rolesToUpdate = roleDao.findAllById(toUpdate);
        for (SystemRoleJPA systemRoleJPA : rolesToUpdate) {
            systemRoleJPA.addRight(savedRight);
        }
        log.info("adding right {} to roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToUpdate));
        roleDao.saveAll(rolesToUpdate);

        // No user update for an empty role list.
        if (!toUpdate.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toUpdate);
        }
    }

    /**
     * Works out removed roles by SystemRole equality. Example: primaryRole {A, B} and dto roles
     * {B, C} gives toDelete [A]. processUpdatedRoles then adds the right to B and C.
     */
    private void processDeletedRoles(SystemRightDto dto, Set<SystemRole> primaryRole,
                                     SystemRightJPA savedRight) {
        List<Integer> toDelete = new ArrayList<>();
        for (SystemRole previous : primaryRole) {
            if (!dto.getRoles().contains(previous)) {
                toDelete.add(previous.getId());
            }
        }
        Iterable<SystemRoleJPA> rolesToDelete = roleDao.findAllById(toDelete);
        for (SystemRoleJPA systemRoleJPA : rolesToDelete) {
            systemRoleJPA.getRights().remove(savedRight);
        }
        log.info("deleting right {} from roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToDelete));
        roleDao.saveAll(rolesToDelete);
        if (!toDelete.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toDelete);
        }
    }

    @Override
    public boolean isCodeUsed(String code, Integer dtoId) {
        // A null id means the right is not saved yet, so any right with the code counts. Otherwise
        // the right itself is excluded, so keeping its own code is allowed.
        if (dtoId == null) {
            return rightDao.countByCode(code) > 0;
        }
        return rightDao.countByCodeWithoutOne(code, dtoId) > 0;
    }

    @Override
    @Transactional
    public void addCategoryAccessRights(String categoryName) {
        // An existing right keeps its description because updateDescription is false. Calling this
        // twice creates nothing new.
        addRightIfNotExists(new SystemRightDto(SystemRights.PAR_R_CAT_ + categoryName), false);
        addRightIfNotExists(new SystemRightDto(SystemRights.PAR_W_CAT_ + categoryName), false);
    }

    @Override
    @Transactional
    public void changeCategoryAccessRights(String previousCode, String categoryName) {
        // Only renames rights whose old codes exist; a missing right is not created.
        rightDao.updateCode(SystemRights.PAR_R_CAT_ + previousCode, SystemRights.PAR_R_CAT_ + categoryName);
        rightDao.updateCode(SystemRights.PAR_W_CAT_ + previousCode, SystemRights.PAR_W_CAT_ + categoryName);
    }

    @Override
    @Transactional
    public void deleteCategoryAccessRights(String previousCode) {
        deleteRightsForElement(SystemRights.PAR_R_CAT_ + previousCode, SystemRights.PAR_W_CAT_ + previousCode);
    }

    /**
     * Either right of the pair may be missing; if both are, nothing is touched. The rights found
     * are deleted, and then removed from the rights of every role.
     */
    private void deleteRightsForElement(String previousCodeR, String previousCodeW) {
        SystemRightJPA rightR = rightDao.getByCode(previousCodeR);
        SystemRightJPA rightW = rightDao.getByCode(previousCodeW);
        if (rightR == null && rightW == null) {
            return;
        }
        if (rightR != null) {
            rightDao.delete(rightR);
        }
        if (rightW != null) {
            rightDao.delete(rightW);
        }

        for (SystemRoleJPA role : roleDao.findAll()) {
            if (rightR != null) {
                role.getRights().remove(rightR);
            }
            if (rightW != null) {
                role.getRights().remove(rightW);
            }
        }
    }

    @Override
    public void importRight(SystemRightDto right) {
        // Unlike the category and profile helpers, an existing right with the same code gets the
        // imported description.
        addRightIfNotExists(right, true);
    }

    @Override
    public void changeProfileRights(String oldCode, String code) {
        rightDao.updateCode("PROD_R_" + oldCode, "PROD_R_" + code);
        rightDao.updateCode("PROD_W_" + oldCode, "PROD_W_" + code);
    }

    @Override
    public void addProfileRights(String code) {
        String rightCode = "PROD_R_" + code;
        addRightIfNotExists(new SystemRightDto(rightCode), false);
        rightCode = "PROD_W_" + code;
        addRightIfNotExists(new SystemRightDto(rightCode), false);
    }

    /**
     * The code is the lookup key. A missing right is created with the DTO's code and description.
     * An existing one is only saved again when updateDescription is set and the descriptions
     * differ.
     */
    private void addRightIfNotExists(SystemRightDto right, boolean updateDescription) {
        String code = right.getCode();
        String description = right.getDescription();
        SystemRightJPA rightJpa = rightDao.getByCode(code);
        if (rightJpa == null) {
            rightDao.save(createRight(code, description));
        } else if (updateDescription && isDifferentDescription(description, rightJpa.getDescription())) {
            rightJpa.setDescription(description);
            rightDao.save(rightJpa);
        }
    }

    private SystemRightJPA createRight(String code, String description) {
        SystemRightJPA systemRight = new SystemRightJPA();
        systemRight.setCode(code);
        systemRight.setDescription(description);
        return systemRight;
    }

    private boolean isDifferentDescription(String description, String jpaDescription) {
        // Null-aware comparison, so two null descriptions count as equal and trigger no save.
        return !StringUtils.equals(description, jpaDescription);
    }

    @Override
    public void deleteProfileAccessRights(String code) {
        deleteRightsForElement("PROD_R_" + code, "PROD_W_" + code);
    }

    @Override
    public boolean isRightsForProfile(String code) {
        List<String> codes = new ArrayList<>();
        codes.add("PROD_R_" + code);
        codes.add("PROD_W_" + code);
        // True only when both codes are counted. A profile with just its read or just its write
        // right gives a count of 1 and returns false.
        return rightDao.countByCodes(codes) == 2;
    }
}
