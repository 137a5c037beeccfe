/*
 * Declares the operations a domain collection view needs from its host. These are loading a
 * collection's elements with an optional search, saving, removing an element together with its
 * references, adding references or copies under a tree node, code-uniqueness and reference checks,
 * and access to user management.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.util.List;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.tree.TreeNode;

public interface DomainCollectionActionProvider {

    List<DomainElementBasicDto> findCollectionElements(DomainObjectImpl domainObject, String code, String search, DomainCollectionViewer data);

    /**
     * The references to remove are passed in with the element, so callers must gather them before
     * calling.
     */
    void removeElementAndReferences(DomainElementBasicDto dto, TreeNode treeNode, List<DomainReferenceDto> references);

    void save(DomainElementBasicDto dto, TreeNode treeNode, DomainCollectionViewer data);

    void editionStatus(boolean status);

    void elementClicked(DomainElementBasicDto dto, TreeNode treeNode);

    boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String s, String code);

    void processAddReference(DomainTreeElementDto dto, TreeNode treeNode);

    boolean isElementInReference(Integer id);

    UserManagementService getUserManagementService();

    void processAddCopy(DomainTreeElementDto dto, TreeNode treeNode);

    DomainObjectImpl getElement(String id);
}
