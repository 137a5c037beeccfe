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
        if (!(o instanceof FunctionEditValueHolder)) return false;
        final FunctionEditValueHolder other = (FunctionEditValueHolder) o;
        final Object this$args = this.getArgs();
        final Object other$args = other.getArgs();
        if (this$args == null ? other$args != null : !this$args.equals(other$args)) return false;
        final Object this$binder = this.getBinder();
        final Object other$binder = other.getBinder();
        if (this$binder == null ? other$binder != null : !this$binder.equals(other$binder)) return false;
        final Object this$functionDtoValidator = this.getFunctionDtoValidator();
        final Object other$functionDtoValidator = other.getFunctionDtoValidator();
        if (this$functionDtoValidator == null ? other$functionDtoValidator != null : !this$functionDtoValidator.equals(other$functionDtoValidator))
            return false;
        final Object this$sonarService = this.getSonarService();
        final Object other$sonarService = other.getSonarService();
        if (this$sonarService == null ? other$sonarService != null : !this$sonarService.equals(other$sonarService))
            return false;
        final Object this$editPopups = this.getEditPopups();
        final Object other$editPopups = other.getEditPopups();
        if (this$editPopups == null ? other$editPopups != null : !this$editPopups.equals(other$editPopups))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each field contributes result * 59 + its hash, with 43 for null. With all five null, the
        // chain runs 102, 6061, 357642, 21100921 and ends at 1244954382, which still fits in int.
        final int PRIME = 59;
        int result = 1;
        final Object $args = this.getArgs();
        result = result * PRIME + ($args == null ? 43 : $args.hashCode());
        final Object $binder = this.getBinder();
        result = result * PRIME + ($binder == null ? 43 : $binder.hashCode());
        final Object $functionDtoValidator = this.getFunctionDtoValidator();
        result = result * PRIME + ($functionDtoValidator == null ? 43 : $functionDtoValidator.hashCode());
        final Object $sonarService = this.getSonarService();
        result = result * PRIME + ($sonarService == null ? 43 : $sonarService.hashCode());
        final Object $editPopups = this.getEditPopups();
        result = result * PRIME + ($editPopups == null ? 43 : $editPopups.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Invokes toString on every collaborator, including the binder and the arguments
        // component.
        return "FunctionEditValueHolder(args=" + this.getArgs() + ", binder=" + this.getBinder() + ", functionDtoValidator=" + this.getFunctionDtoValidator() + ", sonarService=" + this.getSonarService() + ", editPopups=" + this.getEditPopups() + ")";
    }
}
