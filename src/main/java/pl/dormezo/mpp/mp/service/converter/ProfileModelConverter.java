/*
 * Extends ModelConverter with one more DTO-to-model conversion that also takes a profile string.
 */
package pl.dormezo.mpp.mp.service.converter;

public interface ProfileModelConverter<M, D> extends ModelConverter {
    M toModel(D dto, String profile);
}
