/*
 * Two-way mapping between model type M and DTO type D, for single items and for lists.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.List;

public interface ModelConverter<M, D> {

    M toModel(D dto);

    D toDto(M model);

    List<M> toModel(List<D> dtos);

    List<D> toDto(List<M> models);
}
