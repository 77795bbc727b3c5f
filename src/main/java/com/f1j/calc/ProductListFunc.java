/*
 * Multiplies numbers fed one by one to enumerate after init resets the state, then finish stores
 * the product.
 */
package com.f1j.calc;

final class ProductListFunc
    extends NumberListArgsFunc
{
    /**
     * Tells an empty list apart from one whose product happens to be 1.
     */
    boolean m_bGotOne;
    double m_nProduct;

    @Override
    void init()
    {
        m_bGotOne = false;
        m_nProduct = 1.0;
    }

    @Override
    void enumerate(double nValue)
    {
        m_nProduct *= nValue;
        m_bGotOne = true;
    }

    @Override
    void finish(Value value)
    {
        // An empty list of numbers yields 0 rather than 1
        value.setValue(m_bGotOne ? m_nProduct : 0.0);
    }
}
