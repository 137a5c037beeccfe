package pl.dormezo.mpp.mp.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Służy do wyciągania ze zbioru parametrów lub filtrów ID tych, które pochodzą z sesji lub, jeśli nie ma ich w sesji to
 * z drzewa.
 */
public class FilterFromSessionOrHead {

    private FilterFromSessionOrHead() {
    }

    /**
     * Codes are compared lowercase, and session (non-head) versions always win. A head version is
     * kept only when no session version shares its code. For example, head A(1), session a(2) and
     * head B(3) give {2, 3}.
     */
    public static Set<Integer> filter(List<ParameterDto> aliases) {
        List<ParameterDto> aliasesInWorkSession = aliases.stream().filter(v -> !v.isHead()).toList();
        List<String> aliasCodesInWorkSession = aliasesInWorkSession.stream().map(ParameterDto::getCodeLowercase).toList();
        List<ParameterDto> aliasesExceptInWorkSession = aliases.stream().filter(alias -> !aliasCodesInWorkSession.contains(alias.getCodeLowercase())).toList();
        return Stream.concat(aliasesInWorkSession.stream(), aliasesExceptInWorkSession.stream()).map(ParameterDto::getId).collect(Collectors.toSet());
    }

}
