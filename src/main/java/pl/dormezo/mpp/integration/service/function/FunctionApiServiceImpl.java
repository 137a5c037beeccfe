/*
 * Serves function data to the API by looking functions up either by id in the function manager or
 * through the current profile's perspective view, then flattening each into a GetFunctionDto. Both
 * lookups share one converter, so the output has the same shape on either path. The converter also
 * computes a checksum from the whole function DTO.
 */
package pl.dormezo.mpp.integration.service.function;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.function.GetFunctionDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.helper.FunctionChecksumHelper;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service
public class FunctionApiServiceImpl implements FunctionApiService {

    private final FunctionManager functionManager;
    private final PerspectiveProvider perspectiveProvider;

    public FunctionApiServiceImpl(FunctionManager functionManager, PerspectiveProvider perspectiveProvider) {
        this.functionManager = functionManager;
        this.perspectiveProvider = perspectiveProvider;
    }

    @Override
    public Collection<GetFunctionDto> getFunctions(Collection<Integer> ids) {
        // Ids the manager cannot resolve come back null and are dropped before conversion, so the
        // result can be shorter than ids. A null ids collection throws NullPointerException.
        return ids.stream().map(functionManager::getFunction).filter(Objects::nonNull).map(this::convert).collect(Collectors.toList());
    }

    @Override
    public Collection<GetFunctionDto> getAllFunctions() {
        // The profile code comes from the logged-in context, so the result depends on the caller.
        return perspectiveProvider.getFunctionView(LoginHelper.getCurrentProfileCode()).stream().map(this::convert).collect(Collectors.toList());
    }

    private GetFunctionDto convert(FunctionDto f) {
        GetFunctionDto dto = new GetFunctionDto();
        dto.setId(f.getId());
        dto.setCode(f.getCode());
        dto.setType(f.getType());
        // A function without a region gets a null region id instead of failing.
        dto.setRegionId(f.getRegion() != null ? f.getRegion().getId() : null);
        dto.setRegion(f.getRegionCode());
        dto.setVersion(f.getRegionVersionNumber());
        dto.setChecksum(FunctionChecksumHelper.checksum(f));
        dto.setProfile(f.getProfileCode());
        dto.setDescription(f.getDescription());
        List<String> args = f.getImpl().getArguments().stream().map(FunctionFormalArgumentDto::getSignature).collect(Collectors.toList());
        dto.setArguments(args);
        dto.setCategories(f.getCategories().stream().map(TagDto::getName).collect(Collectors.toList()));
        dto.setBody(f.getImpl().getBody());
        return dto;
    }
}
