/*
 * Rhino script function holding formal arguments, a body and a one-line preview. The preview is
 * computed when setBody or withBody runs, using the argument names present at that moment.
 * Arguments given as text are appended to the current list. copy adds the copied arguments before
 * setting the body, so the copy's preview matches. PROPERTIES names the arguments and body
 * properties, and RhinoFunctionDtoValidator uses the arguments name as the field path when it
 * reports errors. Only the body is returned as digest data.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class RhinoFunctionDto extends FunctionImplDto {

    /**
     * Property names matching the arguments and body getters; the validator reports argument
     * errors under ARGUMENTS.
     */
    public static final class PROPERTIES {
        public static final String ARGUMENTS = "arguments";
        public static final String BODY = "body";
    }

    private List<FunctionFormalArgumentDto> arguments;
    private String body;
    private String abbreviatedBody;

    public RhinoFunctionDto(String name) {
        super(name, "rhino");
        this.arguments = new ArrayList<>();
    }

    public RhinoFunctionDto() {
        this(null);
    }

    @Override
    public RhinoFunctionDto withArg(FunctionFormalArgumentDto arg) {
        this.arguments.add(arg);
        return this;
    }


    @Override
    public RhinoFunctionDto withArgs(Iterable<FunctionFormalArgumentDto> args) {
        for (FunctionFormalArgumentDto arg : args)
            this.withArg(arg);
        return this;
    }

    /**
     * Fluent form of setBody; call it after adding arguments so that the preview includes them.
     */
    public RhinoFunctionDto withBody(String body){
        this.setBody(body);
        return this;
    }

    /**
     * Argument names joined with ", ", as used in the preview.
     */
    public String getLegacyArgs() {
        final List<FunctionFormalArgumentDto> formalArguments = this.arguments;
        return FunctionFormalArgumentDto.toLegacyArgs(formalArguments);
    }


    @Override
    public List<FunctionFormalArgumentDto> getArguments() {
        return arguments;
    }

    /**
     * Appends the parsed arguments to the existing list instead of replacing it.
     */
    @Override
    public void setArguments(String argumentsSignaturesList) {
        final List<FunctionFormalArgumentDto> formalArgs = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        this.withArgs(formalArgs);
    }

    /**
     * Keeps the caller's list object itself, without copying.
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
     * Example: arguments ctx and a with body "return a;\nreturn 0;" give "f(ctx, a) : return a;
     * return 0;" before StrUtil.trunc limits it to 100. With no arguments there is no prefix, and
     * a null body gives an empty string.
     */
    private String createAbbreviation(String body) {
        if (body == null) {
            return "";
        }

        String b = body.replace('\n', ' ');
        if (!arguments.isEmpty()) {
            String argsJoined = this.getLegacyArgs();
            b = "f(" + argsJoined + ") : " + b;
        }
        return StrUtil.trunc(b, 100);
    }


    @Override
    public RhinoFunctionDto copy() {
        final RhinoFunctionDto dto = new RhinoFunctionDto(getName());
        this.copyBasicFields(dto);
        // Deep-copies the arguments before setBody so that the copy's preview lists them.
        dto.arguments.addAll(Collections2.transform(this.arguments, FunctionFormalArgumentDto::copy));
        dto.setBody(this.body);

        return dto;
    }

    @Override
    public String body() {
        return this.getBody();
    }

    /**
     * Only the body is included, so argument changes do not alter the digest data.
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
}
