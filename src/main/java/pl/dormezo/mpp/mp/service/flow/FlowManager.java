/*
 * Thin facade over FunctionManager for functions of the flow type. Reads, renames, imports and
 * deletion marking pass straight through. Only createOrUpdateFlow checks its input before
 * delegating, and countInVersion restricts the count to the flow type code.
 */
package pl.dormezo.mpp.mp.service.flow;

import com.google.common.base.Preconditions;

import io.oblevik.runtime.function.FunctionType;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.flow.FlowFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ImportResult;

@Service
@Slf4j
@RequiredArgsConstructor
public class FlowManager {

    public FunctionDto getFlow(int fid) {
        return functionManager.getFunction(fid);
    }

    public int createOrUpdateFlow(FunctionDto f, String currentProfileCode) {
        // Preconditions.checkArgument throws IllegalArgumentException with the given message when
        // false. A null or different type code fails here, before anything reaches
        // FunctionManager.
        Preconditions.checkArgument(FunctionType.FLOW.code().equals(f.getType()), "Incorrect function type");
        Preconditions.checkArgument(f.getImpl() instanceof FlowFunctionDto, "Incorrect function body");

        return functionManager.createOrUpdateFunction(f, currentProfileCode);
    }

    public void markFlowToDelete(int id) {
        functionManager.markFunctionToDelete(id);
    }

    public int changeName(int fid, String newName, String currentProfileCode) {
        return functionManager.changeName(fid, newName, currentProfileCode);
    }

    public ImportResult importFlow(FunctionDto f, String currentProfileCode) {
        return functionManager.importFunction(f, currentProfileCode);
    }

    public long countInVersion(String profileCode, String rvCode, String regionVersionCode) {
        // Set.of with the single flow code limits the version count to flow-type functions only.
        return functionManager.countInVersion(profileCode, rvCode, regionVersionCode, Set.of(FunctionType.FLOW.code()));
    }

    private final FunctionManager functionManager;
}
