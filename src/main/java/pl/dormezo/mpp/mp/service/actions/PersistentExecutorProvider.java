/*
 * Builds a map from action code to executor out of every executor bean injected as a list.
 * getExecutor answers with a plain map read that returns null for an unknown code. Construction
 * fails if two executors claim the same code.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class PersistentExecutorProvider {
    private static final Logger log = LoggerFactory.getLogger(PersistentExecutorProvider.class);
    /**
     * Filled only in the constructor and read afterwards.
     */
    private Map<String, PersistentExecutor<?>> executors = new HashMap<>();

    PersistentExecutorProvider(List<PersistentExecutor<?>> executorList) {
        log.info("Registering persistent action executor beans");
        for (PersistentExecutor<?> executor : executorList) {
            for (String code : executor.getActionCodes()) {
                // The check runs once for each code, so an executor that lists the same code twice
                // also throws.
                if (executors.containsKey(code)) {
                    PersistentExecutor<?> otherExecutor = executors.get(code);
                    log.error("Multiple executor binding for action code \"{}\": {}, {}", code,
                            executor.getClass().getSimpleName(),
                            otherExecutor.getClass().getSimpleName());
                    throw new PersistentExecutorException("Multiple executor binding for action code \"" +
                            code + "\"");
                }
                executors.put(code, executor);
            }
        }
    }

    PersistentExecutor<?> getExecutor(@NotNull String action) {
        return executors.get(action);
    }
}
