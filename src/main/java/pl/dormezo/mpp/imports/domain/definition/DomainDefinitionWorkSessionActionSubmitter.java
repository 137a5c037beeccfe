/*
 * Turns each entity in a collection into a work-session action of one given type for the current
 * session. All the actions are stored with a single batch save inside a transaction.
 */
package pl.dormezo.mpp.imports.domain.definition;

import javax.transaction.Transactional;

import java.util.ArrayList;
import java.util.Collection;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.mp.dao.WorkSessionActionDao;
import pl.dormezo.mpp.mp.service.worksession.action.WorkSessionActionFactory;

@Component
@AllArgsConstructor
class DomainDefinitionWorkSessionActionSubmitter {

    private final WorkSessionActionDao workSessionActionDao;
    private final WorkSessionActionFactory workSessionActionFactory;

    @Transactional
    <T extends BaseEntity> void submit(Collection<T> objects, WorkSessionActionType type) {

        // The actions are collected first so the DAO gets one saveAll call. An empty input still
        // reaches saveAll, with an empty list.
        var actions = new ArrayList<WorkSessionAction>();
        for (T object : objects) {

            var action = workSessionActionFactory.createForCurrentSession(object.getId(), type);
            actions.add(action);
        }

        workSessionActionDao.saveAll(actions);
    }
}
