/*
 * Converts between a tint in [-1, 1] and luminance transforms. A positive tint scales luminance by
 * 1-tint and adds tint, moving it toward 1. A negative tint scales luminance by 1+tint, darkening
 * it. A zero tint adds no commands. getTint reverses this by recognizing exactly those command
 * patterns in a color's transform.
 */
package com.f1j.impl.drawing.color;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorModel;
import com.f1j.impl.paint.color.TransformModel;
import com.f1j.impl.paint.color.TransformType;

public class TintHelper
{
    public static TransformModel getTransformModel(final double tint)
    {
        assert (tint >= -1. && tint <= 1.);

        final TransformModel tm = new TransformModel();

        // Example: tint 0.4 gives modulation 0.6 and offset 0.4, so luminance 0.5 becomes
        // 0.5*0.6+0.4 = 0.7.
        if (tint > 0.)
        {
            tm.add(TransformType.LUMINANCE_MODULATION, 1. - tint).
                    add(TransformType.LUMINANCE_OFFSET, tint);
        }
        else if  (tint < 0.)
        {
            tm.add(TransformType.LUMINANCE_MODULATION, 1. + tint);
        }

        // The model is made read-only before it is returned, so later code cannot add commands to
        // it.
        tm.setReadOnly();

        return tm;
    }

    public static ColorModel transformTint(final ColorModel colorModel, final double tint)
    {
        assert (tint >= -1. && tint <= 1.);

        if (tint > 0.)
        {
            TransformType.LUMINANCE_MODULATION.transform(colorModel, 1. - tint);
            TransformType.LUMINANCE_OFFSET.transform(colorModel, tint);
        }
        else if  (tint < 0.)
        {
            TransformType.LUMINANCE_MODULATION.transform(colorModel, 1. + tint);
        }

        return colorModel;
    }

    public static ColorImpl applyTint(final ColorImpl color, final double tint)
    {
        // A zero tint or a null color returns the input itself rather than a transformed copy.
        return ((tint == 0. || color == null) ? color : color.transform(getTransformModel(tint)));
    }

    public static ColorModel applyTint(final ColorModel colorModel, final double tint)
    {
        // Unlike the ColorImpl overload, this has no zero shortcut. A zero tint applies an empty
        // transform model.
        return (colorModel.transform(getTransformModel(tint)));
    }

    public static Double getTint(final ColorImpl color)
    {
        final TransformModel transformModel = color.getTransformModel();

        if (transformModel != null)
        {
            final TransformModel.Command[] commands = transformModel.getCommandsAsArray();

            switch (commands.length)
            {
                case 1:
                {
                    switch (commands[0].getType())
                    {
                        case LUMINANCE_MODULATION:
                        {
                            // A lone modulation m maps back to tint m-1. For example, 0.75 gives
                            // -0.25.
                            return (commands[0].getValue() - 1.);
                        }
                    }

                    break;
                }
                case 2:
                {
                    if (commands[0].getType() == TransformType.LUMINANCE_MODULATION && commands[1].getType() == TransformType.LUMINANCE_OFFSET)
                    {
                        // The sum is scaled and truncated to an int so it can be compared with 1
                        // exactly. For example, 0.6+0.4 gives 100000, and the offset 0.4 is
                        // returned as the tint.
                        final int sum = (int)(100_000. * (commands[0].getValue() + commands[1].getValue()));

                        if (sum == 100_000)
                        {
                            return (commands[1].getValue());
                        }
                    }

                    break;
                }
            }
        }

        // Null means there is no transform, or it is not one of the two tint patterns.
        return (null);
    }
}
