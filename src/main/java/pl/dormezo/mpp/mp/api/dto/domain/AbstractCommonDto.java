package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Id, code and name shared by the domain dtos; an id below zero marks an object not yet stored.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractCommonDto implements Serializable {

    protected int id;
    protected String code;
    protected String name;

    protected AbstractCommonDto(String code) {
        this.code = code;
    }

    protected AbstractCommonDto(AbstractCommonDto source) {
        copy(source);
    }

    public void copy(AbstractCommonDto source) {
        this.id = source.id;
        this.code = source.code;
        this.name = source.name;
    }

    public boolean isNew() {
        return id < 0;
    }
}
