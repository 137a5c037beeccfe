/*
 * Keeps per-thread state: the WorkSession bound by bind until unbind, and an optional element
 * group id drawn from a sequence. Both live in static ThreadLocals, so each caller sees only its
 * own thread's values. openGroup and closeGroup must alternate on a thread, each throwing if the
 * group state is not what it expects, while setCurrentGroupId overwrites the id without checks.
 */
package pl.dormezo.mpp.mp.manager;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerator;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerators;
import pl.dormezo.mpp.mp.idgenerator.Sequences;

@Component
public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private static final ThreadLocal<BoundSession> currentSession = new ThreadLocal<>();
    private static final ThreadLocal<Integer> groupIdentifier = new ThreadLocal<>();
    private static SequenceStyleGenerator workSessionElementGroupSequenceStyleGenerator;

    /**
     * An instance setter fills a static field, so openGroup works only after Spring has injected
     * this bean.
     */
    @Autowired
    public void setIdGenerator(SequenceStyleGenerators idGenerator) {
        workSessionElementGroupSequenceStyleGenerator = idGenerator.get(Sequences.WORK_SESSION_ELEMENT_GROUP);
    }

    public static WorkSession current() {
        BoundSession wrapper = currentSession.get();
        return wrapper != null ? wrapper.session() : null;
    }

    public static BoundSession getBoundSession() {
        return currentSession.get();
    }

    /**
     * Binding null still counts as bound: isBound returns true while current returns null.
     */
    public static void bind(WorkSession session) {
        currentSession.set(new BoundSession(session));
    }

    /**
     * remove clears the slot entirely, so a pooled thread reused later does not see this session.
     */
    public static void unbind() {
        currentSession.remove();
    }

    public static boolean isBound() {
        BoundSession info = currentSession.get();
        return info != null;
    }

    public static void openGroup() {
        if (currentGroupId() != null) {
            throw new OblevikIllegalStateException("opening group but there is opened group: " + currentGroupId());
        }
        int gid = workSessionElementGroupSequenceStyleGenerator.next();
        groupIdentifier.set(gid);
        log.debug("opened session element group with gid = {}", gid);
    }

    public static void closeGroup() {
        Integer gid = currentGroupId();
        if (gid == null) {
            throw new OblevikIllegalStateException("closing group but there is no opened group");
        }
        groupIdentifier.remove();
        log.debug("closed session element group with gid = {}", gid);
    }

    public static Integer currentGroupId() {
        return groupIdentifier.get();
    }

    /**
     * Passing null clears the group, after which openGroup may be called again.
     */
    public static void setCurrentGroupId(Integer groupId) {
        groupIdentifier.set(groupId);
    }
}
