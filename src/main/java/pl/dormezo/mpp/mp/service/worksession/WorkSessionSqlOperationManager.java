/*
 * Attaches an element to its work session and calls touch on the session. When the runtime dialect
 * is MySQL and the element has a null id, meaning it is not yet persisted, a different write order
 * is used.
 */
package pl.dormezo.mpp.mp.service.worksession;

import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.dialect.MySQLRuntimeDialect;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;

@Component
public class WorkSessionSqlOperationManager {

    private DialectTemplate dialectTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    public WorkSessionSqlOperationManager(DialectTemplate dialectTemplate) {
        this.dialectTemplate = dialectTemplate;
    }

    public void manage(WorkSessionJPA workSession, WorkSessionElementJPA element) {
        if(dialectTemplate.getDialect() instanceof MySQLRuntimeDialect && element.getId()==null) {
            changeOperationOrderForMySql(workSession, element);
        } else {
            workSession.addElement(element);
            workSession.touch();
        }
    }

    /**
     * The session update is flushed before the element is linked. The session is then detached and
     * only the element is merged, so the second flush writes the element after the session change.
     * JPA merge returns a managed copy, so the passed element object itself stays unmanaged.
     */
    private void changeOperationOrderForMySql(WorkSessionJPA workSession, WorkSessionElementJPA element) {
        workSession.touch();
        entityManager.flush();
        element.setWorkSession(workSession);
        workSession.getElements().add(element);
        entityManager.detach(workSession);
        entityManager.merge(element);
        entityManager.flush();
    }
}
