/*
 * Python script function with the same structure as the Groovy one: formal arguments, a body, and
 * a preview built when setBody runs from the arguments present then. Unlike the Groovy and Rhino
 * classes, setting arguments from text replaces the list. The preview also shows full argument
 * signatures rather than just names. Only the body is returned as digest data.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class PythonFunctionDto extends FunctionImplDto {

    private List<FunctionFormalArgumentDto> arguments;
    private String body;
    private String abbreviatedBody;


    public PythonFunctionDto(String name) {
        super(name, "python");
        this.arguments = new ArrayList<>();
    }

    public PythonFunctionDto() {
        this(null);
    }

    @Override
    public PythonFunctionDto withArg(FunctionFormalArgumentDto arg) {
        this.arguments.add(arg);
        return this;
    }


    @Override
    public PythonFunctionDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        for (FunctionFormalArgumentDto arg : args)
            this.withArg(arg);
        return this;
    }


    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }

    /**
     * Replaces the argument list with the parsed one, unlike the appending Groovy and Rhino
     * versions.
     */
    @Override
    public void setArguments(String argumentsSignaturesList) {
        final List<FunctionFormalArgumentDto> formalArgs = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        this.setArguments(formalArgs);
    }

    /**
     * Stores the given list object itself, without copying.
     */
    @Override
    public void setArguments(List<FunctionFormalArgumentDto> arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setBody(String body) {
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
     * Each argument renders as its type followed by its name, so the preview reads "f(" plus the
     * joined signatures plus ") : " plus the body with newlines turned into spaces. StrUtil.trunc
     * then cuts the result to 100.
     */
    private String createAbbreviation(String body) {
        if (body == null) {
            return "";
        }

        String b = body.replace('\n', ' ');
        if (!arguments.isEmpty()) {
            String argsJoined = this.getArgumentsSignature();
            b = "f(" + argsJoined + ") : " + b;
        }
        return StrUtil.trunc(b, 100);
    }


    @Override
    public PythonFunctionDto copy() {
        final PythonFunctionDto dto = new PythonFunctionDto(getName());
        this.copyBasicFields(dto);
        // Arguments are deep-copied before setBody so that the copy's preview is built with them.
        dto.arguments.addAll(Collections2.transform(this.arguments, FunctionFormalArgumentDto::copy));
        dto.setBody(this.body);

        return dto;
    }

    /**
     * Only the body is included; the arguments do not affect the digest data.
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
