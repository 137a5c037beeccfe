/*
 * Wraps parameters, functions and domain attributes into one sortable type that carries a
 * generated key and a display name. getAvailableElements loads every parameter and function of a
 * profile through MpService, wraps each one and sorts the combined list by name. getFunParamCodes
 * then filters such a list with the combined predicates and maps each element to a code string
 * prefixed with its type. Subclasses supply the name and id from the wrapped instance. The key
 * comes from TestCaseDesigner.generateTestElementKey for parameters and functions, and from the
 * object path plus the attribute code for attributes.
 */
package pl.dormezo.mpp.ui.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;

import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.test.designer.TestCaseDesigner;

/**
 * Equality and hash use code and instance, while ordering uses only the name, so two elements can
 * compare as 0 and still not be equal.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public abstract class MpElementDecorator<E> implements Comparable<MpElementDecorator<?>> {
    private final String code;
    private final E instance;

    public abstract int getId();

    public abstract String getName();

    @Override
    public int compareTo(MpElementDecorator<?> o) {
        // Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha".
        return getName().compareTo(o.getName());
    }

    public static List<MpElementDecorator<?>> getAvailableElements(MpService mpService, String profileCode) {
        // A single page starting at 0 with size Integer.MAX_VALUE asks for the whole result set at
        // once.
        PageRequest fakePage = PageRequest.of(0, Integer.MAX_VALUE);
        List<MpElementDecorator<?>> elements = new ArrayList<>();
        List<ParameterDto> params = mpService.findParameters(new ParamFilter(), fakePage, profileCode);
        for (ParameterDto parameter : params) {
            elements.add(new ParameterDecorator(parameter));
        }
        for (FunctionDto function : mpService.findFunctions(new FunctionFilter(), fakePage, profileCode)) {
            elements.add(new FunctionDecorator(function));
        }
        // Sorting runs after both loops, so parameters and functions are interleaved by name
        // rather than grouped by type.
        Collections.sort(elements);
        return elements;
    }

    /**
     * Generates list of function and parameter codes text. Only elements matching all given conditions are
     * included; with no conditions the whole list is used.
     *
     * @param elements   original list
     * @param conditions conditions
     * @return filtered and mapped original list
     */
    public static List<String> getFunParamCodes(List<MpElementDecorator<?>> elements,
                                                List<Predicate<MpElementDecorator<?>>> conditions) {
        // The reduce starts from an always-true predicate and ANDs each condition onto it. With
        // conditions [isFunction, startsWithA], only elements passing both are kept, and an empty
        // list keeps every element.
        return elements.stream()
                .filter(conditions.stream()
                        .reduce(decorator -> true, Predicate::and))
                .map(MpElementDecorator::getElementCode)
                .collect(Collectors.toList());
    }

    /**
     * Generates code name for given element, prefixed with recognizer of type (e.g. function $f or parameter $p) to
     * distinguish functions and parameters of same name. type recognizer (small letter) + empty space + element name.
     *
     * @param element element type
     * @return generated code for element
     */
    private static String getElementCode(MpElementDecorator<?> element) {
        // The prefix is the first letter of the wrapped instance's runtime class name, so a
        // FunctionDto named total gives "$F", which is lowercased to "$f total". Only the prefix
        // is lowercased, never the name.
        String prefix = "$" + element.getInstance().getClass().getSimpleName().charAt(0);
        return prefix.toLowerCase() + " " + element.getName();
    }

    public static class ParameterDecorator extends MpElementDecorator<ParameterDto> {
        public ParameterDecorator(ParameterDto parameter) {
            super(TestCaseDesigner.generateTestElementKey(TestElement.ELEMENT_TYPE_PARAMETER, parameter.getCode()), parameter);
        }

        @Override
        public String getName() {
            return getInstance().getCode();
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }
    }

    public static class FunctionDecorator extends MpElementDecorator<FunctionDto> {
        public FunctionDecorator(FunctionDto function) {
            super(TestCaseDesigner.generateTestElementKey(TestElement.ELEMENT_TYPE_FUNCTION, function.getName()), function);
        }

        @Override
        public String getName() {
            return getInstance().getName();
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }
    }

    /**
     * The name of an attribute is its generated code, so attributes sort by path and code
     * together.
     */
    public static class AttributeDecorator extends MpElementDecorator<DomainAttribute> {

        public AttributeDecorator(DomainAttribute attr) {
            super(attributeCodeResolver(attr), attr);
        }

        @Override
        public int getId() {
            return getInstance().getId();
        }

        @Override
        public String getName() {
            return super.getCode();
        }

        public static String attributeCodeResolver(DomainAttribute attr) {
            // For example, path "a.b" and code "x" give "a.b{x}".
            return attr.getDomainObject().getPath() + "{" + attr.getCode() + "}";
        }
    }
}
