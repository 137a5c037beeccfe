/*
 * Declares per-profile checks on whether tags may filter parameters and functions, or be assigned
 * to new ones.
 */
package pl.dormezo.mpp.mp.service.tag;

public interface TagAccessChecker {

    boolean canFilterParametersByTagInProfile(String profile);

    boolean canFilterFunctionsByTagInProfile(String profile);

    boolean canUseTagForNewParameterInProfile(String profileCode);

    boolean canUseTagForNewFunctionInProfile(String profileCode);

}
