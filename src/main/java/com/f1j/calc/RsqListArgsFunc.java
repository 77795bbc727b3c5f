/*
 * Runs the superclass evaluation, then squares the number it leaves in value[sArg]; a non-numeric
 * result, such as an error, is left untouched.
 */
package com.f1j.calc;

class RsqListArgsFunc
    extends PearsonListArgsFunc
{
    RsqListArgsFunc()
    {
    }



    // evaluate
    //
    public void evaluate(Evaluator evaluator, Value[] value, int sArg)
    {
        super.evaluate(evaluator, value, sArg);

        Value val = value[sArg];     

        if (val.isNumber())
        {
            val.m_nNumber *= val.m_nNumber;
        }
    }
}
