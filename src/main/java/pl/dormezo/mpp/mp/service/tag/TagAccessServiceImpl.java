/*
 * Decides whether a user may read or write tagged parameters, functions and domain elements by
 * comparing the user's right codes with codes derived from the item. Codes come from
 * UsersCacheManager, keyed by the given login or by LoginHelper's current user when the login is
 * null. One family of checks builds PAR_R_CAT_ or PAR_W_CAT_ codes from the names of
 * access-control TagDtos, while the other takes ready-made code sets from the DTOs. PAR_R_ALL and
 * PAR_W_ALL short-circuit the read and write checks, and PAR_R or PAR_W covers items without
 * access-control tags.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@Service
public class TagAccessServiceImpl implements TagAccessService {

    private final UsersCacheManager userCache;

    @Autowired
    public TagAccessServiceImpl(UsersCacheManager userCache) {
        this.userCache = userCache;
    }

    @Override
    public boolean checkParReadRight(Collection<TagDto> tags) {
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }

    @Override
    public boolean checkParReadRight(ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }

        // The final true selects read rules, under which any single matching code grants access.
        return checkParRight(getCurrentUserAllReadTags(), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(FunctionDto function) {
        if (function == null) {
            return false;
        }

        return checkParRight(getCurrentUserAllReadTags(), function.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkParReadRight(String userLogin, ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }

        return checkParRight(getUserAllReadTags(userLogin), parameter.getReadAccessControlCategories(), true);
    }

    @Override
    public boolean checkFunReadRight(String userLogin, FunctionDto function) {
        if (function == null) {
            return false;
        }

        return checkParRight(getUserAllReadTags(userLogin), function.getReadAccessControlCategories(), true);
    }


    @Override
    public boolean checkParWriteRight(Collection<TagDto> tags) {
        return checkParWriteRight(getCurrentUserAllWriteTags(), tags);
    }

    @Override
    public boolean checkParWriteRight(ParameterDto parameter) {
        if (parameter == null) {
            return false;
        }

        return checkParRight(getCurrentUserAllWriteTags(), parameter.getWriteAccessControlCategories(), false);
    }

    @Override
    public boolean checkFunWriteRight(FunctionDto function) {
        if (function == null) {
            return false;
        }

        return checkParRight(getCurrentUserAllWriteTags(), function.getWriteAccessControlCategories(), false);
    }

    /**
     * Each of these generic variants delegates to a read check, so write rights never affect them.
     */
    @Override
    public boolean checkParRight(Collection<TagDto> tags) {
        return checkParReadRight(tags);
    }

    @Override
    public boolean checkParRight(ParameterDto parameter) {
        return checkParReadRight(parameter);
    }

    @Override
    public boolean checkParRight(String userLogin, ParameterDto parameter) {
        return checkParReadRight(userLogin, parameter);
    }

    @Override
    public boolean checkFunRight(String userLogin, FunctionDto function) {
        return checkFunReadRight(userLogin, function);
    }

    @Override
    public Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter) {
        return getMissingWriteRights(getCurrentUserAllWriteTags(), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function) {
        return getMissingWriteRights(getCurrentUserAllWriteTags(), function.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), function.getCategories());
    }

    /**
     * Returns the blocking tags in first-seen order, dropping tags equal under TagDto.equals.
     * Example: with rights {PAR_W, PAR_W_CAT_FIN} and tags fin (access control), x (plain) and hr
     * (access control), only hr is returned. PAR_W_ALL empties the result at once.
     */
    private Collection<TagDto> getMissingWriteRights(Set<String> userWriteTagCodes, Collection<TagDto> allParamTags) {
        if (userWriteTagCodes.contains(SystemRights.PAR_W_ALL.name())) {
            return Collections.emptyList();
        }

        Set<TagDto> missingTags = new LinkedHashSet<>();
        for (TagDto tag : allParamTags) {
            if (tag.isAccessControl()) {
                checkMissingAccessControlTag(tag, missingTags, userWriteTagCodes);
            } else {
                checkMissingBasicTag(tag, missingTags, userWriteTagCodes);
            }
        }
        return missingTags;
    }

    private void checkMissingAccessControlTag(TagDto category, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        // The code is PAR_W_CAT_ followed by the upper-cased tag name, so names that differ only
        // in case need the same right.
        if (!userWriteTagCodes.contains(SystemRights.PAR_W_CAT_ + category.getName().toUpperCase())) {
            missingTags.add(category);
        }
    }

    private void checkMissingBasicTag(TagDto tag, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        // A plain tag needs only the general PAR_W right, whatever its name.
        if (!userWriteTagCodes.contains(SystemRights.PAR_W.name())) {
            missingTags.add(tag);
        }
    }

    /**
     * This variant needs the read code of every access-control tag, not just one. A null list
     * denies even PAR_R_ALL holders, while an empty list falls back to PAR_R.
     */
    private boolean checkParReadRight(Collection<String> userTags, Collection<TagDto> tags) {
        if (tags == null) {
            return false;
        }

        if (userTags.contains(SystemRights.PAR_R_ALL.name())) {
            return true;
        }

        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_R_CAT_ + tag.getName().toUpperCase());
            }
        }

        // Example: tags fin (access control) and x (plain) yield {PAR_R_CAT_FIN}, so PAR_R alone
        // is not enough and the user needs PAR_R_CAT_FIN.
        if (accessControlTags.isEmpty()) {
            return userTags.contains(SystemRights.PAR_R.name());
        } else {
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Same rules as the read variant above, using PAR_W_ALL, PAR_W_CAT_ and PAR_W.
     */
    private boolean checkParWriteRight(Collection<String> userTags, Collection<TagDto> tags) {
        if (tags == null) {
            return false;
        }

        if (userTags.contains(SystemRights.PAR_W_ALL.name())) {
            return true;
        }

        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_W_CAT_ + tag.getName().toUpperCase());
            }
        }

        if (accessControlTags.isEmpty()) {
            return userTags.contains(SystemRights.PAR_W.name());
        } else {
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Item codes are compared as given, with no prefix or case change, so they must already be
     * full right codes. A null or empty set is treated as untagged and needs only PAR_R or PAR_W.
     */
    private boolean checkParRight(Set<String> userTags, Set<String> parAccessControlTags, boolean readRight) {

        if (userTags.contains(readRight ? SystemRights.PAR_R_ALL.name() : SystemRights.PAR_W_ALL.name()))
            return true;

        if (parAccessControlTags == null || parAccessControlTags.isEmpty()) {
            return userTags.contains(readRight ? SystemRights.PAR_R.name() : SystemRights.PAR_W.name());
        } else if (readRight) {
            // Read access needs just one shared code: for item codes {A, B}, a user holding only B
            // may read.
            for (String tag : parAccessControlTags) {
                if (userTags.contains(tag))
                    return true;
            }
            return false;
        } else { // write right requires the user to have ALL write tags assigned
            return userTags.containsAll(parAccessControlTags);
        }
    }

    private Set<String> getUserAllWriteTags(String userLogin) {
        return getCurrentUserTags(userLogin, true);
    }

    private Set<String> getUserAllReadTags(String userLogin) {
        return getCurrentUserTags(userLogin, false);
    }

    @Override
    public Set<String> getCurrentUserAllWriteTags() {
        return getCurrentUserTags((String) null, true);
    }

    private Set<String> getCurrentUserAllReadTags() {
        return getCurrentUserTags((String) null, false);
    }

    /**
     * A null login selects the current user, and the cache entry's sets are returned directly.
     */
    private Set<String> getCurrentUserTags(String userLogin, boolean write) {
        UserCacheEntry userCacheData;
        if (userLogin == null) {
            userCacheData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        } else {
            userCacheData = userCache.getUserCacheEntry(userLogin);
        }

        return getCurrentUserTags(userCacheData, write);
    }

    private Set<String> getCurrentUserTags(UserCacheEntry userCacheEntry, boolean write) {
        // A user with no cache entry gets an empty set, so every check fails and
        // getMissingWriteRights reports every tag.
        if (userCacheEntry == null) {
            return Collections.emptySet();
        }

        if (write) {
            return userCacheEntry.getCategoryWriteRights();
        } else {
            return userCacheEntry.getCategoryReadRights();
        }
    }

    @Override
    public boolean checkDomainElementWriteRight(List<TagDto> tagDtoList) {
        // Domain element writes use the TagDto-based check, so the write code of every
        // access-control tag is needed.
        return checkParWriteRight(getCurrentUserAllWriteTags(), tagDtoList);
    }

    @Override
    public boolean checkDomainElementReadRight(DomainElementDto domainElementDto) {
        if (domainElementDto == null) {
            return false;
        }
        // Domain element reads by DTO use the code-set check, where any one read code suffices.
        return checkParRight(getCurrentUserAllReadTags(), domainElementDto.getReadAccessControlTags(), true);
    }

    @Override
    public boolean checkDomainElementReadRight(Collection<TagDto> tags) {
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }

}
