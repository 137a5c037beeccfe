/*
 * Drives a function through the manager and the service the way the editor does, running as admin
 * under the "test" profile. Each save goes through WorkSessionBinder, which binds a work session
 * around createOrUpdateFunction and returns the id the save yields. That id is read back through
 * getFunction to check the stored body, before the function is found by name and deleted.
 */
package pl.dormezo.mpp.mp.service;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.function.FunctionType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

/**
 * A function is saved from the editor, saved again with a new body, found in the
 * list and deleted from it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class FunctionLifecycleTest {

    /**
     * The profile code passed to every manager and service call in this test.
     */
    private static final String P = "DEFAULT";
    @Autowired
    private FunctionManager functions;
    @Autowired
    private MpService mpService;
    @Autowired
    private WorkSessionBinder binder;

    /**
     * Returns the id the save yields; callers use that id rather than assuming it matches the one
     * sent in.
     */
    private int save(FunctionDto f) {
        return binder.computeWithBoundSession(true, () -> functions.createOrUpdateFunction(f, P));
    }

    @Test
    void functionIsCreatedUpdatedListedAndDeleted() {
        FunctionDto f = new FunctionDto();
        f.setName("fun.calc");
        f.setType(FunctionType.GROOVY.code());
        // The body is built with one default context argument; the assertion below shows the
        // stored body is "return 1", without the argument header.
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of(FunctionFormalArgumentDto.newDefaultContext()), "return 1"));
        FunctionDto saved = functions.getFunction(save(f));
        assertThat(saved.getImpl().getBody()).isEqualTo("return 1");

        saved.getImpl().setBody("return 2");
        // The updated DTO is saved under the id it came back with, and the new id is what the
        // later reads and the delete use.
        int id = save(saved);
        assertThat(functions.getFunction(id).getImpl().getBody()).isEqualTo("return 2");
        assertThat(mpService.findFunctions(new FunctionFilter("fun.calc"), new OffsetPageRequest(0, 10), P))
                .extracting(FunctionDto::getCode).containsExactly("fun.calc");

        // After marking, a count with the same name filter is expected to be zero, so the function
        // is no longer listed.
        functions.markFunctionsToDelete(List.of(id));
        assertThat(mpService.countFunctions(new FunctionFilter("fun.calc"), P)).isZero();
    }
}
