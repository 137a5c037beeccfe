package pl.dormezo.mpp.mp.service.authorization;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

/**
 * Defines operations for {@link pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto}.
 */
public interface SystemRightService {
    /**
     * Returns every right as a DTO. The implementation builds category rights as
     * PAR_R_CAT_/PAR_W_CAT_ plus the category name. It builds profile rights as PROD_R_/PROD_W_
     * plus the profile code, e.g. code "A" gives PROD_R_A and PROD_W_A.
     */
    List<SystemRightDto> getRights();

    /**
     * Delete a right.
     */
    void delete(Integer rightId);

    /**
     * Save (create a new one or modify an existing).
     * After save, it adds the right to roles and removes it from roles that have it saved previously.
     * @param primaryRole roles that had the right before the change
     */
    void save(SystemRightDto dto, Set<SystemRole> primaryRole);

    /**
     * Verify if code is used by right that is not {@code dtoId}.
     * Used based on SystemRightJPADao#countByCodeWithoutOne and
     * SystemRightJPADao#countByCode(String).
     */
    boolean isCodeUsed(String code, Integer dtoId);

    /**
     * Add view (PAR_R) and edit (PAR_W) right for category.
     */
    void addCategoryAccessRights(String categoryName);

    /**
     * Change code of view (PAR_R) and edit (PAR_W) right for category.
     */
    void changeCategoryAccessRights(String previousCode, String code);

    /**
     * Delete view (PAR_R) and edit (PAR_W) right for category.
     */
    void deleteCategoryAccessRights(String categoryName);

    /** Tags use the same PAR_R_CAT_ and PAR_W_CAT_ rights as categories. */
    default void addTagAccessRights(String tagName) {
        addCategoryAccessRights(tagName);
    }

    default void changeTagAccessRights(String previousName, String tagName) {
        changeCategoryAccessRights(previousName, tagName);
    }

    default void deleteTagAccessRights(String tagName) {
        deleteCategoryAccessRights(tagName);
    }

    /**
     * Import system right.
     */
    void importRight(SystemRightDto right);

    /***
     * Change system-rights after profile code change.
     */
    void changeProfileRights(String oldCode, String code);

    /**
     * Add system right for profile.
     */
    void addProfileRights(String code);

    /**
     * Delete system right for profile.
     */
    void deleteProfileAccessRights(String code);

    /**
     * Check if profile system-rights exist.
     *
     * @param code profile code
     * @return true if right for profile exists
     */
    boolean isRightsForProfile(String code);
}
