package pl.dormezo.mpp.imports.function;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Imports and deletes functions one at a time or in bulk. Each function gets its own
 * FunctionImportResult, so a failed function is reported rather than stopping the rest of a batch.
 * currentProfileCode is the profile used both to look up regions during validation and to save the
 * function. In deleteFunctions, deleteGivenCodes = true deletes the functions whose codes are in
 * the set. With false, it deletes every function whose code is not in the set. Progress listeners
 * are told about each function before it is processed.
 */
public interface FunctionImportFacade {

    /**
     * Imports single function
     *
     * @param function function to import
     * @return the result of importing the function {@link FunctionImportResult}
     */
    FunctionImportResult importFunction(FunctionDto function, String currentProfileCode);

    /**
     * Imports single function
     *
     * @param function              function to import
     * @param validatorConfiguration the validations performed before import
     * @return the result of importing the function {@link FunctionImportResult}
     */
    FunctionImportResult importFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration, String currentProfileCode);

    /**
     * Imports given functions
     *
     * @param functions functions to import
     * @return a collection with information about result of every
     * function import {@link FunctionImportResult}
     */
    Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, String currentProfileCode);

    /**
     * Imports given functions
     *
     * @param functions          functions to import
     * @param validateFunction the function should be validated before
     *                           import or not
     * @return a collection with information about result of every
     * function import {@link FunctionImportResult}
     */
    Collection<FunctionImportResult> importFunctions(
            Collection<FunctionDto> functions,
            boolean validateFunction, String currentProfileCode
    );

    /**
     * Imports given functions
     *
     * @param functions            functions to import
     * @param validateFunction  the functions should be validated before
     *                             import or not
     * @param progressListener the listener which is notified about
     *                             import progress
     * @return a collection with information about result of every
     * function import {@link FunctionImportResult}
     */
    Collection<FunctionImportResult> importFunctions(
            Collection<FunctionDto> functions,
            boolean validateFunction,
            ProgressListener progressListener,
            String currentProfileCode
    );

    /**
     * Deletes given functions
     *
     * @param functionCodes   function codes to delete
     * @param deleteGivenCodes determines whether to remove functions
     *                          using the given codes or not
     * @return a collection with information about result of every
     * function deletion {@link FunctionImportResult} {@link ImportResult.ImportAction#REMOVAL}
     */
    Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes);

    /**
     * Deletes given functions
     *
     * @param functionCodes   function codes to delete
     * @param deleteGivenCodes determines whether to remove functions
     *                          using the given codes or not
     * @param progressListener  the listener which is notified about
     *                          deletion progress
     * @return a collection with information about result of every
     * function deletion {@link FunctionImportResult} {@link ImportResult.ImportAction#REMOVAL}
     */
    Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes, ProgressListener progressListener);
}
