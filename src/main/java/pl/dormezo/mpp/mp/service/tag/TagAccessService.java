/*
 * Declares tag-based read and write permission checks for parameters, functions and domain
 * elements, plus queries for the tags a user cannot write. Overloads without a login act for the
 * current user. The checkParRight and checkFunRight variants name neither read nor write;
 * TagAccessServiceImpl answers them with its read checks.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface TagAccessService {


    boolean checkParReadRight(Collection<TagDto> tags); // current user

    boolean checkParReadRight(ParameterDto parameter); // current user

    boolean checkParReadRight(String userLogin, ParameterDto parameter); // given user

    boolean checkParWriteRight(Collection<TagDto> tags); // current user

    boolean checkParWriteRight(ParameterDto parameter); // current user

    boolean checkParRight(Collection<TagDto> tags); // current user

    boolean checkParRight(ParameterDto parameter); // current user

    boolean checkParRight(String userLogin, ParameterDto parameter); // given user


    /**
     * Returns the item's tags the user lacks write rights for. An empty result only means no tag
     * blocks the write; it does not show that the user may write an untagged item.
     */
    Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter);

    Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter);

    boolean checkFunReadRight(FunctionDto function); // current user

    boolean checkFunReadRight(String userLogin, FunctionDto function); // given user

    boolean checkFunWriteRight(FunctionDto function); // current user

    boolean checkFunRight(String userLogin, FunctionDto function); // given user

    Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function);

    Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function);

    Set<String> getCurrentUserAllWriteTags();

    boolean checkDomainElementWriteRight(List<TagDto> tags);

    boolean checkDomainElementReadRight(DomainElementDto domainElementDto);

    boolean checkDomainElementReadRight(Collection<TagDto> tags);
}
