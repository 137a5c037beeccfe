/*
 * Lets the engine's data access get and release JDBC connections through Spring's DataSourceUtils,
 * so it reuses a connection bound to the current Spring transaction instead of opening a separate
 * one.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;

@Component
public class SpringConnectionInterceptor implements ConnectionInterceptor {

    private final DataSource dataSource;

    @Autowired
    public SpringConnectionInterceptor(@Qualifier("dataSource") DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Connection getConnection(DataSource dataSource) throws SQLException {
        return DataSourceUtils.doGetConnection(dataSource);
    }

    /**
     * DataSourceUtils closes the connection only when it is not the one bound to the current
     * transaction for the injected data source.
     */
    public void releaseConnection(Connection connection) {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
