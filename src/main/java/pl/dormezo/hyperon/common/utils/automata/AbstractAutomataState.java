package pl.dormezo.hyperon.common.utils.automata;

import java.util.function.Function;

/**
 * State of an automaton: the transition function maps an input to the next state, or to null when
 * the input is not accepted.
 *
 * @param <I> input type
 * @param <S> state type
 */
public abstract class AbstractAutomataState<I, S extends AbstractAutomataState<I, S>> {

    private Function<I, S> stateChangeFunction;

    public void setStateChangeFunction(Function<I, S> stateChangeFunction) {
        this.stateChangeFunction = stateChangeFunction;
    }

    /**
     * Null when no transition is set or the input is not accepted.
     */
    public S getNextState(I input) {
        return stateChangeFunction == null ? null : stateChangeFunction.apply(input);
    }
}
