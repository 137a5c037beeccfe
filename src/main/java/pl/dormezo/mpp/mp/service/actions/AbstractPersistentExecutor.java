/*
 * Each helper forwards its arguments unchanged to the manager, so the manager must be injected
 * before any of them is called.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Base of executors that also submit, find and cancel their own actions through the manager.
 */
public abstract class AbstractPersistentExecutor<T> implements PersistentExecutor<T> {

    private PersistentExecutorManager manager;

    @Autowired
    public void setManager(@Lazy PersistentExecutorManager manager) {
        this.manager = manager;
    }

    public BasicActionDto<T> submit(BasicActionDto<T> actionDto) {
        return manager.submitNewAction(actionDto);
    }

    public List<BasicActionDto<T>> findByAction(String action, Class<T> inputClass) {
        return manager.findByAction(action, inputClass);
    }

    public Optional<BasicActionDto<T>> cancel(BasicActionDto<T> actionDto) {
        return manager.cancel(actionDto);
    }
}
