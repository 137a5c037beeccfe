/*
 * Contract for deleting a profile together with all its related elements.
 */
package pl.dormezo.mpp.mp.service.profile;

public interface ProfileRemoveService {

    void removeProfileWithAllRelatedElements(String profileCode);

}
