/*
 * Declares a generic two-way conversion between model type M and DTO type D, for single items and
 * for lists, where each conversion toward the model takes a profile string.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.List;

public interface ModelConverterWithProfile<M, D> {

    M toModel(D dto, String profile);

    D toDto(M model);

    List<M> toModel(List<D> dtos, String profile);

    List<D> toDto(List<M> models);
}
