package com.f1j.calc;

import com.f1j.util.Group;

/**
 * A function over a list of arguments, such as SUM or COUNT. The evaluator's
 * evaluateListArgsFunc calls init, then enumerate for every value of the arguments (the direct
 * values with the evaluator, the values of ranges and arrays with the group) and finish with the
 * result slot.
 */
abstract class ListArgsFunc extends Func {
    abstract void init();

    abstract void enumerate(Evaluator evaluator, Value value);

    abstract void enumerate(Group group, com.f1j.util.Value value);

    abstract void finish(Value result);

    /**
     * Evaluates count arguments from values[base] as one list; errors in ranges are values too.
     */
    public void evaluate(Evaluator evaluator, Value[] values, int base, int count) {
        evaluator.evaluateListArgsFunc(this, count, base, true);
    }
}
