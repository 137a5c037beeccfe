/*
 * Groups five collaborators of the function editor (the arguments component, the FunctionDto
 * binder, the DTO validator, the Sonar service and the validation popups) into one immutable
 * value, so they travel as a single argument. The getters hand back the stored references
 * unchanged, and equals, hashCode and toString all walk the five fields in declaration order. It
 * is a separate type from the six-field holder nested in FunctionEditPresenter, even though both
 * share one simple name in this package.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.Binder;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDtoValidator;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.mp.function.arguments.FunctionArgumentsComponent;

/**
 * Bundle of the collaborators FunctionEditValidator reads in its constructor. All fields are final
 * and set once. Equality compares all five references by equals, and null matches only null.
 */
public final class FunctionEditValueHolder {

    private final FunctionArgumentsComponent args;

    private final Binder<FunctionDto> binder;

    private final FunctionDtoValidator functionDtoValidator;

    private final SonarService sonarService;

    private final ValidationReportPopups editPopups;

    /**
     * The references are stored as given, with no null checks and no copies. A holder therefore
     * shares the binder and arguments component with whoever built it, and changes made through
     * either side show in both.
     */
    public FunctionEditValueHolder(FunctionArgumentsComponent args, Binder<FunctionDto> binder, FunctionDtoValidator functionDtoValidator, SonarService sonarService, ValidationReportPopups editPopups) {
        this.args = args;
        this.binder = binder;
        this.functionDtoValidator = functionDtoValidator;
        this.sonarService = sonarService;
        this.editPopups = editPopups;
    }

    public FunctionArgumentsComponent getArgs() {
        return args;
    }

    public Binder<FunctionDto> getBinder() {
        return binder;
    }

    public FunctionDtoValidator getFunctionDtoValidator() {
        return functionDtoValidator;
    }

    public SonarService getSonarService() {
        return sonarService;
    }

    public ValidationReportPopups getEditPopups() {
        return editPopups;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // The instanceof test rejects null and every other class, including the nested holder in
        // FunctionEditPresenter. Two holders of different kinds are never equal, even when their
        // common collaborators match.
        if (!(o instanceof FunctionEditValueHolder)) return false;
        final FunctionEditValueHolder other = (FunctionEditValueHolder) o;
        final Object thisArgs = this.getArgs();
        final Object otherArgs = other.getArgs();
        // The first field that differs returns false at once. Whether two binders or two
        // components count as equal depends on their own equals methods.
        if (thisArgs == null ? otherArgs != null : !thisArgs.equals(otherArgs)) return false;
        final Object thisBinder = this.getBinder();
        final Object otherBinder = other.getBinder();
        if (thisBinder == null ? otherBinder != null : !thisBinder.equals(otherBinder)) return false;
        final Object thisFunctionDtoValidator = this.getFunctionDtoValidator();
        final Object otherFunctionDtoValidator = other.getFunctionDtoValidator();
        if (thisFunctionDtoValidator == null ? otherFunctionDtoValidator != null : !thisFunctionDtoValidator.equals(otherFunctionDtoValidator))
            return false;
        final Object thisSonarService = this.getSonarService();
        final Object otherSonarService = other.getSonarService();
        if (thisSonarService == null ? otherSonarService != null : !thisSonarService.equals(otherSonarService))
            return false;
        final Object thisEditPopups = this.getEditPopups();
        final Object otherEditPopups = other.getEditPopups();
        if (thisEditPopups == null ? otherEditPopups != null : !thisEditPopups.equals(otherEditPopups))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each field contributes result * 59 + its hash, with 43 for null. With all five null, the
        // chain runs 102, 6061, 357642, 21100921 and ends at 1244954382, which still fits in int.
        final int PRIME = 59;
        int result = 1;
        final Object thisArgs = this.getArgs();
        // Products with real hash codes can overflow, and the int result then wraps without error.
        // For example, with an args hash of 10 and the other fields null, the chain starts 1 * 59
        // + 10 = 69, then 69 * 59 + 43 = 4114.
        result = result * PRIME + (thisArgs == null ? 43 : thisArgs.hashCode());
        final Object thisBinder = this.getBinder();
        result = result * PRIME + (thisBinder == null ? 43 : thisBinder.hashCode());
        final Object thisFunctionDtoValidator = this.getFunctionDtoValidator();
        result = result * PRIME + (thisFunctionDtoValidator == null ? 43 : thisFunctionDtoValidator.hashCode());
        final Object thisSonarService = this.getSonarService();
        result = result * PRIME + (thisSonarService == null ? 43 : thisSonarService.hashCode());
        final Object thisEditPopups = this.getEditPopups();
        result = result * PRIME + (thisEditPopups == null ? 43 : thisEditPopups.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Invokes toString on every collaborator, including the binder and the arguments
        // component.
        return "FunctionEditValueHolder(args=" + this.getArgs() + ", binder=" + this.getBinder() + ", functionDtoValidator=" + this.getFunctionDtoValidator() + ", sonarService=" + this.getSonarService() + ", editPopups=" + this.getEditPopups() + ")";
    }
}
