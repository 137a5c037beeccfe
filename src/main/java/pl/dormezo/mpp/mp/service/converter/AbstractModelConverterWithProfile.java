/*
 * Converts lists between DTOs of type T and models of type M by calling the single-item
 * conversions once per element, keeping list order. Subclasses override the single-item methods;
 * otherwise these throw UnsupportedOperationException, so converting any non-empty list fails.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractModelConverterWithProfile<M, T> implements ModelConverterWithProfile<M, T> {

    @Override
    public List<M> toModel(List<T> dtos, String currentProfileCode) {
        List<M> models = new ArrayList<>(size(dtos));
        // A null input list yields an empty, mutable list rather than null.
        if (dtos != null) {
            for (T dto : dtos) {
                models.add(toModel(dto, currentProfileCode));
            }
        }
        return models;
    }

    @Override
    public List<T> toDto(List<M> models) {
        List<T> dtos = new ArrayList<>(size(models));
        if (models != null) {
            for (M model : models) {
                dtos.add(toDto(model));
            }
        }
        return dtos;
    }

    @Override
    public M toModel(T dto, String currentProfileCode) {
        throw new UnsupportedOperationException(String.format("%s.toModel not implemented", getClass().getSimpleName()));
    }

    @Override
    public T toDto(M model) {
        throw new UnsupportedOperationException(String.format("%s.toDto not implemented", getClass().getSimpleName()));
    }

    /**
     * Gives the starting capacity for the result list, counting null as zero.
     */
    private int size(List<?> list) {
        return list != null ? list.size() : 0;
    }
}
