/*
 * Detaches functions from their region. For a selected function it reverts the user's open-session
 * changes to that code and marks the group's head functions for deletion, unless the sole head
 * already lacks a region version. It then creates either the given replacement or a region-less
 * copy and returns the new function id. The single-function detachRegion wraps this work in a
 * SessionManager group. When the function was created in the work session with a group id, it
 * switches to that group and restores the previous one afterwards. The list overload runs the
 * single detach for each function that has a region version and reports progress.
 */
package pl.dormezo.mpp.mp.service.function;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.GroupElementHelper;
import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
@Slf4j
public class FunctionRegionDetacher {

	@Autowired
	private FunctionCacheManager functionCacheManager;

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	private FunctionManager functionManager;

	/**
	 * With Propagation.NEVER, Spring throws if a transaction is already active when this is called
	 * through the proxy, so callers must invoke it outside a transaction.
	 */
	@Transactional(propagation = Propagation.NEVER)
	public int detachRegion(int fid, FunctionDto replacement, ProcessProgressListener listener) {
		// The try/finally guarantees closeGroup pairs with openGroup even when the detach throws.
		try {
			// in case of session
			SessionManager.openGroup();

			WorkSession session = workSessionService.getWorkSession(true);
			WorkSessionElement wse = session.findElement(MpElementType.FUNCTION, fid);

			// if newly created in worksession:
			// detach within the session group of that element
			if (wse != null && wse.getOperation() == MpOperation.CREATE) {

				// if group id is set -- switch to that group for the detach
				Integer groupId = wse.getGroupId();
				// Only elements created in this session that carry a group id switch groups. Every
				// other case detaches in the current group.
				if (groupId != null) {

					// The previous group id is saved and restored in the inner finally, which runs
					// before the outer closeGroup.
					Integer currentGroupId = SessionManager.currentGroupId();
					SessionManager.setCurrentGroupId(groupId);
					try {
						return detachRegionInternal(fid, replacement, listener);
					}
					finally {
						SessionManager.setCurrentGroupId(currentGroupId);
					}
				}
			}

			// else - detach in the current group
			return detachRegionInternal(fid, replacement, listener);
		}
		finally {
			// in case of session
			SessionManager.closeGroup();
		}
	}

	/**
	 * Steps run in a fixed order. The selected function is loaded from the cache and rejected with
	 * OblevikRuntimeException if it has no region. Its group's heads, fetched by code, must share
	 * one region. Matching open-session elements are reverted. Heads are marked for deletion.
	 * Finally the replacement is created.
	 */
	private int detachRegionInternal(int fid, FunctionDto replacement, ProcessProgressListener listener) {

		log.info("starting region detach, fid={}, replacement={}", fid, replacement);

		// load selected
		FunctionDto selected = functionCacheManager.get(fid);
		log.debug("selected function: {}", selected);

		// check region is set
		assertRegionIsSet(fid, selected.getRegion());

		// group by head function id
		Collection<FunctionDto> heads = getHeads(selected.getCode());

		// check region
		GroupElementHelper.assertSameRegion(heads);

		// check user's session if work on function now
		List<WorkSessionElement> locals = getFunctionsFromSession(selected.getSessionId(), 
		        selected.getCode(), selected.getMpElementType());

		// A missing listener is replaced by a logging one, so later progress calls need no null
		// checks.
		if (listener == null) {
			listener = new LoggingProgressListener();
		}
		// One progress step per head plus one for the creation. For example, 2 heads give a total
		// of 3: positions 1 and 2 for deletions and 3 for the new function.
		listener.setHeadTotal(heads.size() + 1);

		int current = 0;
		// Session changes are reverted before any head is marked for deletion, so the deletions
		// work on the reverted state.
		revertElementsFromSession(locals);

		// delete heads
		boolean delete = shouldDeleteHeads(heads);
		if (delete) {
			current = deleteHeads(listener, heads, current);
		}
		else {
			// When deletion is skipped the counter still advances by the head count, so the
			// creation step always lands on position heads + 1. With a single head that is 2 of 2.
			current += heads.size();
		}

		// create replacement function if null
		FunctionDto f = replacement;
		// Without a replacement, a copy of the selected function is used, with its region cleared
		// and its id reset to 0.
		if (Objects.isNull(f)) {
			f = createReplacementWithoutRegion(selected);
		}

		// create new function
		current++;
		listener.processHeadPosition(current, Messages.message("parametrization.region.add_object",
		        f.getCode(), Messages.message("parametrization.region.no_region")));

		// The profile comes from f's own region, so the region-less copy passes a null profile.
		int detachedFunctionId = functionManager.createOrUpdateFunction(f, false,
		        getProfile(f), false);

		listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));
		log.info("region detach finished, new fid = {}", detachedFunctionId);
		return detachedFunctionId;
	}

	private String getProfile(FunctionDto functionDto) {
		// Null-safe: a function without a region yields null instead of throwing.
		return Objects.isNull(functionDto.getRegion()) ? null : functionDto.getRegion().getProfileCode();
	}

	private void assertRegionIsSet(int fid, RegionDto region) {
		if (Objects.isNull(region)) {
			throw new OblevikRuntimeException("Illegal state: function without region passed to detach: " + fid);
		}
	}

	private Collection<FunctionDto> getHeads(String functionCode) {
		FunctionGroup group = functionCacheManager.getGroup(functionCode);
		Collection<FunctionDto> heads = group.getHeads();
		if (log.isDebugEnabled()) {
			log.debug("found heads: {}", Printer.print(heads, "heads"));
		}
		return heads;
	}

	private List<WorkSessionElement> getFunctionsFromSession(int sessionId, String functionCode, MpElementType type) {

		List<WorkSessionElement> sessionFunctions = new LinkedList<WorkSessionElement>();

		// A non-positive session id, an unknown session or one not in OPEN status all give an
		// empty list, so nothing is reverted.
		if (sessionId > 0) {
			WorkSession session = workSessionService.get(sessionId);
			if (session != null && session.getStatus() == WorkSessionStatus.OPEN) {
				sessionFunctions = session.findElements(type, null, functionCode);

				if (log.isDebugEnabled()) {
					log.debug("already found in session: {}", Printer.print(sessionFunctions, "in session"));
				}
			}
		}
		return sessionFunctions;
	}

	private void revertElementsFromSession(List<WorkSessionElement> locals) {
		// revert any change in session
		for (WorkSessionElement wse : locals) {
			revert(wse);
		}
	}

	public void revert(WorkSessionElement wse) {

		log.debug("reverting: {}", wse);

		// The id is read before the type check, but no revert happens unless the element is
		// FUNCTION or FLOW.
		int fid = wse.getElementId(); // function id.

		if (wse.getElementType() != MpElementType.FUNCTION && wse.getElementType() != MpElementType.FLOW) {
			throw new OblevikIllegalStateException("Assert failed: expected FUNCTION/FLOW element");
		}

		// Change operations and delete operations are each undone by their own FunctionManager
		// call. An operation that is neither is left as is.
		if (wse.getOperation().isChange()) {
			functionManager.revertFunctionChange(fid);

		} else if (wse.getOperation().isDelete()) {
			functionManager.revertFunctionDelete(fid);
		}
	}

	private boolean shouldDeleteHeads(Collection<FunctionDto> heads) {
		boolean delete = true;

		// Deletion is skipped only when there is exactly one head and it has no region version.
		// With zero heads the flag stays true but the loop does nothing.
		if (heads.size() == 1 && (heads.iterator().next()).getRegionVersionId() == null) {
            // one head detached
            delete = false;
        }
		return delete;
	}

	private int deleteHeads(ProcessProgressListener listener, Collection<FunctionDto> heads, int current) {
		// Each head takes the next progress position, and the updated counter is returned so
		// creation follows on.
		for (FunctionDto f : heads) {
			current++;
			listener.processHeadPosition(current, Messages.message("parametrization.region.delete_object",
			        f.getCode(), f.getRegionString()));
			functionManager.markFunctionToDelete(f.getId());
		}
		return current;
	}

	private FunctionDto createReplacementWithoutRegion(FunctionDto selected) {
		// The copy keeps everything but the region. The id is reset to 0 on the copy, leaving the
		// cached selected function unchanged.
		FunctionDto f = selected.copy();
		f.clearRegion();
		f.setId(0);
		return f;
	}

	@Transactional(propagation = Propagation.NEVER)
	public int detachRegion(List<Integer> fids, ProcessProgressListener listener) {
		if (listener == null) {
			listener = new LoggingProgressListener();
		}

		int howMany = fids.size();
		// The total counts every id, including ones that end up skipped, and each id advances the
		// position from 1 to n.
		listener.setHeadTotal(howMany);

		int current = 1;
		int howManyProcessed = 0;
		for (Integer fid : fids) {
			FunctionDto fun = functionCacheManager.get(fid);
			// Only functions with a region version are detached. The others are reported as not
			// detached and excluded from the returned count.
			if (fun.getRegionVersionId() != null) {
				listener.processHeadPosition(current++,
				        Messages.message("parametrization.region.detach_object",
				                Messages.message("parametrization.region.detach_fun"), fun.getCode()));
				// This is a direct self-call, so it bypasses the Spring proxy and its transaction
				// setting. Passing a null listener gives each inner detach its own logging
				// listener, so inner progress goes only to the log.
				detachRegion(fid, null, null);
				
				howManyProcessed++;
			}
			else {
				listener.processHeadPosition(current++,
				        Messages.message("parametrization.region.no_detach_object",
				                Messages.message("parametrization.region.detach_fun"), fun.getCode()));
			}
		}

		listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));
		// Returns the number actually detached. For example, 3 ids of which 2 have a region
		// version give 2.
		return howManyProcessed;
		
	}
}
