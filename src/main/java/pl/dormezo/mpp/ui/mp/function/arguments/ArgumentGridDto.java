/*
 * Wraps a formal argument DTO as a grid row. The name, data type and class name accessors read and
 * write that DTO directly, so grid edits change it in place. The id comes from a static counter
 * shared by all rows.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import java.util.concurrent.atomic.AtomicInteger;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

/**
 * Grid row of a formal argument. Each row gets its own id, since new arguments have none yet.
 */
public class ArgumentGridDto {

    /**
     * The atomic counter keeps ids unique even if rows are made on several threads, and nothing
     * here resets it.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * Assigned at construction, whatever argument is wrapped: the first row made gets 1 and the
     * next gets 2.
     */
    private final Integer id = SEQUENCE.incrementAndGet();
    private final FunctionFormalArgumentDto argumentDto;

    public ArgumentGridDto(FunctionFormalArgumentDto argumentDto) {
        this.argumentDto = argumentDto;
    }

    public Integer getId() {
        return id;
    }

    public FunctionFormalArgumentDto getArgumentDto() {
        return argumentDto;
    }

    public String getName() {
        return argumentDto.getName();
    }

    public void setName(String name) {
        argumentDto.setName(name);
    }

    public FunctionArgumentDataType getDataType() {
        return argumentDto.getDataType();
    }

    public void setDataType(FunctionArgumentDataType dataType) {
        argumentDto.setDataType(dataType);
    }

    public String getSpecifiedClassCanonicalName() {
        return argumentDto.getSpecifiedClassCanonicalName();
    }

    public void setSpecifiedClassCanonicalName(String name) {
        argumentDto.setSpecifiedClassCanonicalName(name);
    }
}
