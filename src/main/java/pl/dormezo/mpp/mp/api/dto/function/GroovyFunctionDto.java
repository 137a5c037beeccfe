/*
 * Groovy script function holding its formal arguments, its body and a one-line preview of the
 * body. The preview is computed when setBody runs, from the arguments present at that moment.
 * Arguments must therefore be in place before the body is set for the preview to list them.
 * Arguments given as text are appended to the current list rather than replacing it. Only the body
 * goes into the digest data.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class GroovyFunctionDto extends FunctionImplDto {


    private List<FunctionFormalArgumentDto> arguments;
    private String body;
    /**
     * Preview returned by getInfo; it goes stale if the arguments change after setBody.
     */
    private String abbreviatedBody;

    public GroovyFunctionDto(String name) {
        super(name, "groovy");
        this.arguments = new ArrayList<>();
    }

    public GroovyFunctionDto() {
        this(null);
    }

    @Override
    public GroovyFunctionDto withArg(FunctionFormalArgumentDto arg) {
        this.arguments.add(arg);
        return this;
    }


    @Override
    public GroovyFunctionDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        for (FunctionFormalArgumentDto arg : args)
            this.withArg(arg);
        return this;
    }

    public String getLegacyArgs() {
        final List<FunctionFormalArgumentDto> formalArguments = this.arguments;
        return FunctionFormalArgumentDto.toLegacyArgs(formalArguments);
    }


    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }

    /**
     * Appends the parsed arguments to those already present; calling it twice keeps both sets.
     */
    @Override
    public void setArguments(String argumentsSignaturesList) {
        final List<FunctionFormalArgumentDto> formalArgs = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        this.withArgs(formalArgs);
    }

    /**
     * Keeps the caller's list object itself, so later withArg calls add to that same list.
     */
    @Override
    public void setArguments(List<FunctionFormalArgumentDto> arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setBody(String body) {
        // The preview must be recomputed here because it depends on both the body and the current
        // arguments.
        this.body = body;
        this.abbreviatedBody = createAbbreviation(body);
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getInfo() {
        return abbreviatedBody;
    }

    /**
     * Example: arguments a and b with body "return a\n+ b" give "f(a, b) : return a + b", which
     * StrUtil.trunc then limits to 100. With no arguments the prefix is omitted, and a null body
     * gives an empty string.
     */
    private String createAbbreviation(String body) {
        if (body == null) {
            return "";
        }

        String b = body.replace('\n', ' ');
        if (!arguments.isEmpty()) {
            String argsJoined = this.getArgumentsAsString();
            b = "f(" + argsJoined + ") : " + b;
        }
        return StrUtil.trunc(b, 100);
    }


    @Override
    public GroovyFunctionDto copy() {
        final GroovyFunctionDto dto = new GroovyFunctionDto(getName());
        this.copyBasicFields(dto);
        // Deep-copies each argument. This step precedes setBody so that the copy's preview
        // includes the arguments.
        dto.arguments.addAll(Collections2.transform(this.arguments, FunctionFormalArgumentDto::copy));
        dto.setBody(this.body);

        return dto;
    }

    /**
     * Arguments are left out, so two functions that differ only in their arguments yield the same
     * digest data.
     */
    @Override
    public List<String> getDataToDigest() {
        List<String> data = new ArrayList<>();
        data.add(body);

        return data;
    }

    @Override
    public int getArgumentsCount() {
        return arguments.size();
    }

    @Override
    public String body() {
        return this.getBody();
    }
}
