/*
 * Exposes the DAO's full function and parameter lists through methods marked as read-only Spring
 * transactions.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.LoaderJdbcDao;

@Component
public class MppStartupLoader {

    private final LoaderJdbcDao loader;

    @Autowired
    public MppStartupLoader(LoaderJdbcDao loader) {
        this.loader = loader;
    }

    /**
     * The read-only transaction applies when the call arrives through the Spring proxy.
     */
    @Transactional(readOnly = true)
    public List<FunctionDto> loadAllFunctions() {
        return loader.getAllFunctions();
    }

    @Transactional(readOnly = true)
    public List<ParameterDto> loadAllParameters() {
        return loader.getAllParameters();
    }
}
