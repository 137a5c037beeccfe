package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.data.BeanValidationBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One binder per grid row being edited.
 */
class BinderHolder {

    private final Map<ConfigParamsGridDto, BeanValidationBinder<ConfigParamsGridDto>> binders = new IdentityHashMap<>();

    BeanValidationBinder<ConfigParamsGridDto> getBinder(ConfigParamsGridDto dto) {
        return binders.computeIfAbsent(dto, this::createBinder);
    }

    void add(ConfigParamsGridDto dto) {
        getBinder(dto);
    }

    /**
     * Drops the binder of the row that holds this very creation date: each row, loaded or new, has its
     * own Date instance, while two rows may hold equal dates.
     */
    void removeBinder(Date createdDate, String modifiedBy) {
        binders.keySet().removeIf(dto -> dto.getCreatedDate() == createdDate
                && Objects.equals(dto.getModifiedBy(), modifiedBy));
    }

    Collection<BeanValidationBinder<ConfigParamsGridDto>> getAll() {
        return new ArrayList<>(binders.values());
    }

    void clear() {
        binders.clear();
    }

    private BeanValidationBinder<ConfigParamsGridDto> createBinder(ConfigParamsGridDto dto) {
        BeanValidationBinder<ConfigParamsGridDto> binder = new BeanValidationBinder<>(ConfigParamsGridDto.class);
        binder.setBean(dto);
        return binder;
    }
}
