/*
 * Carries out DataSetDefinitionMapper by hand. The list methods call toModel or toDto once per
 * element. toModel reads name and type through two null-tolerant helpers that walk into the DTO's
 * elementNameType, and toDto builds that nested object with dataSetDefinitionToElementNameTypeDto.
 * Both directions copy dataSetName and put the overwritten-parameter map into a new HashMap. A
 * null argument yields null at every level instead of an exception.
 */
package pl.dormezo.hyperon.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;
import pl.dormezo.mpp.ui.simulation.dto.ElementNameTypeDto;

@Component
public class DataSetDefinitionMapperImpl implements DataSetDefinitionMapper {

    public DataSetDefinitionMapperImpl() {
    }

    /**
     * A null list gives null, not an empty list. Otherwise the result keeps the input order and
     * size, and a null element maps to a null entry because toModel returns null for it.
     */
    public List<DataSetDefinition> toModels(List<DataSetDefinitionDto> dtos) {
        if (dtos == null) {
            return null;
        } else {
            List<DataSetDefinition> list = new ArrayList(dtos.size());
            Iterator iterator = dtos.iterator();

            while(iterator.hasNext()) {
                DataSetDefinitionDto dataSetDefinitionDto = (DataSetDefinitionDto)iterator.next();
                list.add(this.toModel(dataSetDefinitionDto));
            }

            return list;
        }
    }

    public List<DataSetDefinitionDto> toDtos(List<DataSetDefinition> models) {
        if (models == null) {
            return null;
        } else {
            List<DataSetDefinitionDto> list = new ArrayList(models.size());
            Iterator iterator = models.iterator();

            while(iterator.hasNext()) {
                DataSetDefinition dataSetDefinition = (DataSetDefinition)iterator.next();
                list.add(this.toDto(dataSetDefinition));
            }

            return list;
        }
    }

    /**
     * The DTO's fields go onto a fresh model: name and type come from the nested elementNameType,
     * and dataSetName is copied directly.
     */
    public DataSetDefinition toModel(DataSetDefinitionDto dto) {
        if (dto == null) {
            return null;
        } else {
            DataSetDefinition dataSetDefinition = new DataSetDefinition();
            dataSetDefinition.setName(this.dtoElementNameTypeName(dto));
            dataSetDefinition.setType(this.dtoElementNameTypeType(dto));
            dataSetDefinition.setDataSetName(dto.getDataSetName());
            Map<String, Object> map = dto.getOverwrittenParameters();
            // A new HashMap is built from the DTO's entries, so adding or removing keys on one
            // side does not change the other. The values themselves are shared. A null map leaves
            // the model's field untouched.
            if (map != null) {
                dataSetDefinition.setOverwrittenParameters(new HashMap(map));
            }

            return dataSetDefinition;
        }
    }

    /**
     * The reverse of toModel. The model's flat name and type are wrapped into a new
     * ElementNameTypeDto, and the parameter map is copied into a new HashMap under the same null
     * rule.
     */
    public DataSetDefinitionDto toDto(DataSetDefinition model) {
        if (model == null) {
            return null;
        } else {
            DataSetDefinitionDto dataSetDefinitionDto = new DataSetDefinitionDto();
            dataSetDefinitionDto.setElementNameType(this.dataSetDefinitionToElementNameTypeDto(model));
            Map<String, Object> map = model.getOverwrittenParameters();
            if (map != null) {
                dataSetDefinitionDto.setOverwrittenParameters(new HashMap(map));
            }

            dataSetDefinitionDto.setDataSetName(model.getDataSetName());
            return dataSetDefinitionDto;
        }
    }

    /**
     * Reads elementNameType.name. It returns null when the DTO or its elementNameType is null, so
     * a DTO without that nested object gives a model with a null name. The last branch returns
     * name whether or not it is null.
     */
    private String dtoElementNameTypeName(DataSetDefinitionDto dataSetDefinitionDto) {
        if (dataSetDefinitionDto == null) {
            return null;
        } else {
            ElementNameTypeDto elementNameType = dataSetDefinitionDto.getElementNameType();
            if (elementNameType == null) {
                return null;
            } else {
                String name = elementNameType.getName();
                if (name == null) {
                    return null;
                } else {
                    return name;
                }
            }
        }
    }

    /**
     * Same walk as dtoElementNameTypeName, but it reads the type field.
     */
    private String dtoElementNameTypeType(DataSetDefinitionDto dataSetDefinitionDto) {
        if (dataSetDefinitionDto == null) {
            return null;
        } else {
            ElementNameTypeDto elementNameType = dataSetDefinitionDto.getElementNameType();
            if (elementNameType == null) {
                return null;
            } else {
                String type = elementNameType.getType();
                if (type == null) {
                    return null;
                } else {
                    return type;
                }
            }
        }
    }

    /**
     * Wraps the model's type and name into a new nested DTO. A null model gives null.
     */
    protected ElementNameTypeDto dataSetDefinitionToElementNameTypeDto(DataSetDefinition dataSetDefinition) {
        if (dataSetDefinition == null) {
            return null;
        } else {
            ElementNameTypeDto elementNameTypeDto = new ElementNameTypeDto();
            elementNameTypeDto.setType(dataSetDefinition.getType());
            elementNameTypeDto.setName(dataSetDefinition.getName());
            return elementNameTypeDto;
        }
    }
}
