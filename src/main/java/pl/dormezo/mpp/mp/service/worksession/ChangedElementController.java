package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.CohesionConflictElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;

/**
 * Interface used to make decision about processing session which has changed element.
 * <p>
 * Important things to know:<br/>
 *      It is invoked outside of every transaction. So if other transactions need to process -> work fine.<br/>
 *      It is invoked outside of finally block. So finally won't be executed.<br/>
 *          If you open WorkSession you have to close in this method.<br/>
 *          Also you have to remember about unbinding session (@see {@link pl.dormezo.mpp.mp.manager.SessionManager})<br/>
 *      It is NOT invoked inside {@link WorkSessionBinder#executeWithBoundSession(boolean, Doable)}.<br/>
 *          If you invoke this methods -> unbind session before.<br/>
 *      Checking {@link SessionManager#isBound()} state is highly recommended.<br/>
 *      You can have many process thread started by session and at the end every of then will use <b>this</b> handler.<br/>
 *      Recommendation will be: Use dedicated instance for each process.<br/>
 *      If you try resolve problems for multi process, you have to keep in mind sessionState + processing progress obtained by {@link ProcessHandler#getSessionState()} and {@link ProcessHandler#getProcessProgress()} respectively.<br/>
 *          Only when you resolve problems with listed case you can enable multi process<br/>
 *              - multi process (currently banned)<br/>
 *          Otherwise fails are possible:
 *            - progress add twice<br/>
 *            - resume three times<br/>
 *      Override {@link ChangedElementController#needDetails()} if necessary.<br/>
 * </p>
 *
 * <p>
 * {@link ChangedElementController#makeDecisionIfShouldBeProcess(Collection, Collection, Collection)} decides that session will be processed<br/>
 * On then session switch state to {@link pl.dormezo.mpp.domain.mp.worksession.SessionChangesState#REBASED} and keeps that state at the end of process<br/>
 * </p>
 *
 * <p>
 * {@link ChangedElementController#makeDecisionIfShouldBeProcess(Collection, Collection, Collection)} decides that session will NOT be processed.<br/>
 * On then session switch state to {@link pl.dormezo.mpp.domain.mp.worksession.SessionChangesState#RED}<br/>
 * Status will be not changed<br/>
 * </p>
 * <p>
 * You have to process this method. If you do not process method {@link ProcessHandler#handleProcess(boolean)} session has state {@link pl.dormezo.mpp.domain.mp.worksession.SessionChangesState#RED}<br/>
 * </p>
 *
 * <pre>
 * Example {@link ForceProcessChangedElementController}
 */
public interface ChangedElementController {

    /**
     * @param handler handler which have to be called.
     */
    void setHandler(ProcessHandler handler);

    /**
     * Get information about changed elements and make decision to process session or not.
     * You can check session current state using {@link ProcessHandler#getSessionState()}
     *
     * @param changedElements change elements. Not {@code null}.
     * @param toRebaseElements to rebase elements. Not {@code null}.
     * @param cohesionConflictElements cohesion conflict. Not {@code null}.
     */
    void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
									   Collection<WorkSessionChangedElementDto> toRebaseElements,
									   Collection<CohesionConflictElement> cohesionConflictElements);

    /**
     * @return whether details of changed elements are required.
     */
    boolean needDetails();
}
