/*
 * Represents a function of kind "flow" whose whole implementation is one body string. FlowDto
 * views are converted from and to that string on demand through FlowDtoConverter. Arguments are
 * ignored: the argument setters do nothing, withArg and withArgs return the object unchanged, and
 * the count is always 0.
 */
package pl.dormezo.mpp.mp.api.dto.flow;

import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

public class FlowFunctionDto extends FunctionImplDto {
    private String bodyString;

    public FlowFunctionDto(String name) {
        super(name, "flow");
    }

    /**
     * Leaves the name null.
     */
    public FlowFunctionDto() {
        this(null);
    }

    @Override
    public String getInfo() {
        return this.bodyString;
    }

    @Override
    public FunctionImplDto copy() {
        // Parent fields are copied first, then the body, which is the only own field.
        FlowFunctionDto copy = new FlowFunctionDto(getName());
        super.copyBasicFields(copy);
        copy.setBody(this.bodyString);
        return copy;
    }

    @Override
    public FunctionImplDto withArg(FunctionFormalArgumentDto arg) {
        return this;
    }

    @Override
    public FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        return this;
    }

    @Override
    public List<String> getDataToDigest() {
        List<String> data = new ArrayList<>();
        // The body is the only digest input, so flows with equal bodies give equal data; a null
        // body gives a one-element list holding null.
        data.add(this.bodyString);
        return data;
    }

    @Override
    public int getArgumentsCount() {
        return 0;
    }

    @Override
    public String body() {
        return this.bodyString;
    }

    @Override
    public String getBody() {
        return this.bodyString;
    }

    public FlowDto getDtoBody() {
        // Converts anew on each call; edits to the returned object reach the stored body only
        // through setDtoBody.
        return FlowDtoConverter.convertToDto(this.bodyString);
    }

    @Override
    public void setBody(String body) {
        this.bodyString = body;
    }

    public void setDtoBody(FlowDto flowDto) {
        this.bodyString = FlowDtoConverter.convertToString(flowDto);
    }

    @Override
    public void setArguments(String arguments) {
    }

    @Override
    public void setArguments(List<FunctionFormalArgumentDto> args) {
    }

    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return Collections.emptyList();
    }
}
