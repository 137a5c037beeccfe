/*
 * Builds one suggestion per function name reported by the shared executor instance. Each name is
 * paired with its description from a resource bundle loaded once when the service is created. The
 * suggestions are returned as a set.
 */
package pl.dormezo.mpp.mp.service.utilFunctionSuggestion;

import io.oblevik.runtime.builtin.executor.UtilFunctionExecutor;
import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.builtin.executor.UtilFunctionSuggestion;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UtilFunctionSuggestionServiceImpl implements UtilFunctionSuggestionService {

    private final UtilFunctionExecutor utilFunctionExecutor = UtilFunctionExecutorImpl.INSTANCE;
    /**
     * Every supported function name must exist as a key here, because ResourceBundle.getString
     * throws MissingResourceException for an absent key, and that aborts the whole call.
     */
    private final ResourceBundle functionDescriptions = ResourceBundle.getBundle("pl.dormezo.mpp.core.utilFunctionSuggestions");

    @Override
    public Set<UtilFunctionSuggestion> getUtilFunctionSuggestions() {
        return utilFunctionExecutor.supportedFunctions().stream()
                .map(key -> {
                    UtilFunctionSuggestion suggestion = new UtilFunctionSuggestion();
                    suggestion.setName(key);
                    suggestion.setDescription(functionDescriptions.getString(key));
                    return suggestion;
                })
                .collect(Collectors.toSet());
    }
}
