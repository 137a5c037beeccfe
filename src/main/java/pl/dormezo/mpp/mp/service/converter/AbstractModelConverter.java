package pl.dormezo.mpp.mp.service.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * List methods map element by element; a null list gives an empty one. Single-item methods a
 * subclass leaves unoverridden throw UnsupportedOperationException.
 */
public abstract class AbstractModelConverter<M, D> implements ModelConverter<M, D> {

    @Override
    public List<M> toModel(List<D> dtos) {
        List<M> models = new ArrayList<>();
        if (dtos != null) {
            dtos.forEach(dto -> models.add(toModel(dto)));
        }
        return models;
    }

    @Override
    public List<D> toDto(List<M> models) {
        List<D> dtos = new ArrayList<>();
        if (models != null) {
            models.forEach(model -> dtos.add(toDto(model)));
        }
        return dtos;
    }

    @Override
    public M toModel(D dto) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".toModel not implemented");
    }

    @Override
    public D toDto(M model) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".toDto not implemented");
    }
}
