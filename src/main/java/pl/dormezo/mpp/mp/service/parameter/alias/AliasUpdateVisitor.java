/*
 * One step of updating an alias from its edited master: isVisitRequired reports whether visit
 * would change the alias.
 */
package pl.dormezo.mpp.mp.service.parameter.alias;

import org.springframework.lang.NonNull;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public interface AliasUpdateVisitor {
    void visit(@NonNull ParameterDto aliasDto, @NonNull AliasUpdateVisitorContext context);

    boolean isVisitRequired(@NonNull ParameterDto aliasDto, @NonNull AliasUpdateVisitorContext context);
}
