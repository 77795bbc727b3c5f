package com.f1j.impl.paint;

import com.f1j.util.Obj;

/**
 * Abstract 2D coordinate transform. The void methods change this object in place, while
 * createInverse returns a separate Transform.
 */
public abstract class Transform extends Obj
{
	/**
	 * preConcatenate and concatenate differ in which side otherTransform is applied on. Swapping
	 * them changes the result whenever the two transforms do not commute.
	 */
	public abstract void preConcatenate(Transform otherTransform);

	public abstract void concatenate(Transform otherTransform);

	public abstract void copy(Transform otherTransform);

	public abstract void setToIdentity();

	public abstract Transform createInverse();

	public abstract void transform(double[] src, int srcoff, double[] dst, int dstoff, int numpts);

	public abstract void transform(Point point);

	public abstract void transform(LPoint p);

    /**
     * Rotate.
     *
     * @param angle The angle to rotate.
     */
	public abstract void rotate(double angle);

    /**
     * Rotate with anchor point.
     *
     * @param angle The angle to rotate.
     * @param anchorX The x-coordinate of the anchor point.
     * @param anchorY The y-coordinate of the anchor point.
     */
	public abstract void rotate(double angle, long anchorX, long anchorY);

    /**
     * Scale.
     *
     * @param scaleX The x scale factor.
     * @param scaleY The y scale factor.
     */
	public abstract void scale(double scaleX, double scaleY);

    /**
     * Set the transform matrix to perform a rotation.
     *
     * @param angle The angle with which to rotate.
     */
	public abstract void setToRotation(double angle);

    /**
     * Set the transform matrix to perform a rotation with anchor point.
     *
     * @param angle The angle with which to rotate.
     * @param anchorX The x-coordinate of the anchor point.
     * @param anchorY The y-coordinate of the anchor point.
     */
	public abstract void setToRotation(double angle, long anchorX, long anchorY);

    /**
     * Set the transform matrix to perform a scale.
     *
     * @param scaleX The x scale factor.
     * @param scaleY The y scale factor.
     */
	public abstract void setToScale(double scaleX, double scaleY);

    /**
     * Set the transform matrix to perform a translation.
     *
     * @param translateX The x translation.
     * @param translateY The y translation.
     */
	public abstract void setToTranslation(long translateX, long translateY);

    /**
     * Translate.
     *
     * @param translateX The x translation.
     * @param translateY The y translation.
     */
	public abstract void translate(long translateX, long translateY);
}
