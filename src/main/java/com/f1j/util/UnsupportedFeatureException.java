package com.f1j.util;

/**
 * Thrown when a feature is not supported.
 */
public class UnsupportedFeatureException extends F1Exception
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscErrorUnsupportedFeature, (short) 45);
    /** the feature is not supported for a range of shapes */
    public static final F1Exception.EType eNotSupportedByShapeRange = new F1Exception.EType(Resources.class, Resources.rscErrorUnsupportedFeature, (short) 45);
    /** the feature is not supported for a shape within a group */
    public static final F1Exception.EType eNotSupportedByGroupedShape = new F1Exception.EType(Resources.class, Resources.rscErrorUnsupportedFeature, (short) 45);
    /** the operation is not supported for this kind of object */
    public static final F1Exception.EType eNotSupportedByObject = new F1Exception.EType(Resources.class, Resources.rscErrorInvalidOperationForObject, (short) 87);

    /**
     * Constructs the exception with the general type.
     */
    public UnsupportedFeatureException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public UnsupportedFeatureException(F1Exception.EType type)
    {
        super(type);
    }
}
