/*
 * Defines three ways to change one channel value: SET replaces it, SHIFT adds to it and MODULATE
 * multiplies it. SHIFT and MODULATE clamp the result to [min, max]. The private constructor limits
 * instances to these three constants.
 */
package com.f1j.impl.paint.color;

abstract class TransformOperation
{
  private TransformOperation()
  {

  }

  public static final TransformOperation SET = new TransformOperation()
  {
    @Override
    public double transform( double current, double value, double min, double max )
    {
      assert value >= min && value <= max;
      return value;
    }
  };

  public static final TransformOperation SHIFT = new TransformOperation()
  {
    @Override
    public double transform( double current, double value, double min, double max )
    {
      assert current >= min && current <= max;
      // On a 0..1 channel, current 0.8 with value 0.5 gives 1.3, which is clamped to 1.0.
      return Math.max( min, Math.min( max, current + value ) );
    }
  };

  public static final TransformOperation MODULATE = new TransformOperation()
  {
    @Override
    public double transform( double current, double value, double min, double max )
    {
      assert value >= 0.0;
      assert current >= min && current <= max;
      return Math.max( min, Math.min( max, current * value ) );
    }
  };

  public abstract double transform( double current, double value, double min, double max );
}
