/*
 * Checks the persistence layer. everyQueryRuns invokes each @Query method of every Spring Data
 * repository bean through reflection, with placeholder arguments from arg(), and gathers failures
 * into one list so a single run reports all failing queries. freshInstallRows reads the ADMIN role
 * and the admin and system users in one transaction, and dataScriptRerunAddsNothing reruns
 * data.sql over the loaded database and compares row counts before and after.
 */
package pl.dormezo.mpp.dao;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.dao.authorization.SystemRoleManagementDao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.SystemUserJPA;

/**
 * Every @Query of the Spring Data repositories runs against schema.sql; the fresh-install rows of data.sql are there, once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class RepositoryQueriesTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private PlatformTransactionManager txManager;
    @Autowired
    private EntityManager em;
    @Autowired
    private UserManagementDao users;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private SystemRoleManagementDao roles;

    @Test
    void everyQueryRuns() {
        TransactionTemplate tx = new TransactionTemplate(txManager);
        List<String> failures = new ArrayList<>();
        int run = 0;
        // Only the first user interface behind each repository proxy is scanned; getMethods also
        // returns the @Query methods it inherits from other interfaces.
        for (Object repository : context.getBeansOfType(Repository.class).values()) {
            for (Method m : AopProxyUtils.proxiedUserInterfaces(repository)[0].getMethods()) {
                if (!m.isAnnotationPresent(Query.class)) {
                    continue;
                }
                run++;
                try {
                    // Each query runs in its own transaction marked rollback-only, so modifying
                    // queries leave nothing behind and one failing query does not spoil the
                    // transaction of the next.
                    tx.executeWithoutResult(s -> {
                        s.setRollbackOnly();
                        Type[] types = m.getGenericParameterTypes();
                        Object[] args = new Object[types.length];
                        for (int i = 0; i < types.length; i++) {
                            args[i] = arg(types[i]);
                        }
                        try {
                            m.invoke(repository, args);
                        } catch (ReflectiveOperationException e) {
                            // Unwraps the InvocationTargetException, so the failure list below
                            // records the repository's own exception as the cause.
                            throw new IllegalStateException(e.getCause());
                        }
                    });
                } catch (RuntimeException e) {
                    failures.add(m.getDeclaringClass().getSimpleName() + "." + m.getName() + ": " + e.getCause());
                }
            }
        }
        // The floor of 215 keeps the test from passing with nothing checked if the scan stopped
        // finding repositories or their queries.
        assertThat(run).isGreaterThanOrEqualTo(215);
        assertThat(failures).isEmpty();
    }

    @Test
    @Transactional
    void freshInstallRows() {
        Set<String> rights = roles.findByCode("ADMIN").getRights().stream().map(SystemRightJPA::getCode).collect(Collectors.toSet());
        // ADMIN holds every right but two, with MPP_ACCESS and HYPERON_STUDIO_MODIFICATION among
        // those held: for N constants in SystemRights, exactly N - 2 codes.
        assertThat(rights).containsAll(List.of(SystemRights.MPP_ACCESS.name(), SystemRights.HYPERON_STUDIO_MODIFICATION.name()))
                .hasSize(SystemRights.values().length - 2);
        for (String login : List.of("admin", "system")) {
            // Both built-in users hold exactly one role, ADMIN.
            SystemUserJPA user = users.findByLoginWithIgnoreCase(login).orElseThrow();
            assertThat(user.getRoles()).extracting("code").containsExactly("ADMIN");
        }
    }

    @Test
    void dataScriptRerunAddsNothing() {
        new TransactionTemplate(txManager).executeWithoutResult(s -> {
            s.setRollbackOnly();
            // All four counts come back as one string of the form a/b/c/d and are compared whole;
            // values(0) gives the select its single row.
            String counts = "select (select count(*) from system_right) || '/' || (select count(*) from system_role_right) || '/' || "
                    + "(select count(*) from system_user_role) || '/' || (select count(*) from DOMAIN_PROFILE) from (values(0))";
            // Even with MPP_ACCESS renamed, a rerun of data.sql must add no right, role right,
            // user role or domain profile row; the rollback-only mark undoes the rename and
            // anything the script writes.
            jdbc.update("update system_right set code = 'RENAMED_ACCESS' where code = 'MPP_ACCESS'");
            String before = jdbc.queryForObject(counts, String.class);
            new ResourceDatabasePopulator(new ClassPathResource("data.sql")).execute(dataSource);
            assertThat(jdbc.queryForObject(counts, String.class)).isEqualTo(before);
        });
    }

    /**
     * Builds a placeholder for one parameter type. A collection holds one placeholder of its
     * element type, as a singleton set for a Set and a one-element list otherwise, so
     * List<Integer> gives [-1]. Strings get a value meant to match nothing, numbers -1, booleans
     * false, dates the current time, enums their first constant, and pageables the first page of
     * size 1. Entities get any one stored row, or null on an empty table, and every other type
     * gets null.
     */
    private Object arg(Type type) {
        // A collection parameter must be declared with its element type, as the cast to
        // ParameterizedType below takes for granted.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (Collection.class.isAssignableFrom(raw)) {
            Object one = arg(((ParameterizedType) type).getActualTypeArguments()[0]);
            return Set.class.isAssignableFrom(raw) ? Collections.singleton(one) : Collections.singletonList(one);
        }
        if (raw == String.class) {
            return "no-such-value";
        }
        if (raw == int.class || raw == Integer.class) {
            return -1;
        }
        if (raw == long.class || raw == Long.class) {
            return -1L;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return false;
        }
        if (raw == Date.class) {
            return new Date();
        }
        if (raw.isEnum()) {
            return raw.getEnumConstants()[0];
        }
        if (Pageable.class.isAssignableFrom(raw)) {
            return PageRequest.of(0, 1);
        }
        if (raw.isAnnotationPresent(Entity.class)) {
            return em.createQuery("from " + raw.getName(), raw).setMaxResults(1).getResultList().stream().findFirst().orElse(null);
        }
        return null;
    }
}
