package com.f1j.impl.paint.color;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.paint.color.CustomColor;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.Helpers;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The fundamental Color type is the immutable color value class. All color
 * instances are immutable value objects; transformations produce new instances.
 */
public abstract class ColorImpl
{
    /**
     * Looked up by exact Class identity; fromAPI walks up the superclasses itself, so the most
     * specific registered class wins.
     */
    private static final Map<Class, FromAPIFactory> s_fromAPIFactoryMap = new IdentityHashMap<>();
    
    static
    {
        // Generic factory keyed on OfficeColor itself; it rebuilds the color from its AWT RGB
        // value.
        registerFromAPIFactory(OfficeColor.class, new FromAPIFactory()
        {
            @Override
            public ColorImpl fromAPI(OfficeColor color)
            {
                return new RGBColor(color.getAWTColor().getRGB(), true);
            }
        });
    }
    
    private final TransformModel m_transformModel;
    
    protected ColorImpl(TransformModel transformModel)
    {
        // Models must be read-only because transform() hands the same model to clones. A writable
        // one could change this color after it is built.
        assert transformModel == null || transformModel.isReadOnly() : "the transformation model must be read-only: call setReadOnly() before creating the color";
        m_transformModel = transformModel;
    }
    
    protected ColorImpl()
    {
        this(null);
    }
    
    /**
     * Must return an equivalent color carrying the given model in place of the current one;
     * transform() relies on this to leave this instance unchanged.
     */
    protected abstract ColorImpl clone(TransformModel transformModel);

    /**
     * Returns a color instance wherein the transformations
     * specified by the parameter are applied to this color instance.
     * Note that the transformations are cumulative, where additional
     * transformations are performed on top of any which may have
     * already been applied.
     */
    public ColorImpl transform(TransformModel transformModel)
    {
        assert transformModel != null;
        
        // If no existing transformations, share transform model.
        if (m_transformModel == null && transformModel.isReadOnly())
        {
            // Only a read-only model is shared as is; a writable one is copied below and sealed.
            return clone(transformModel);
        }
        
        // Otherwise copy transformations.
        TransformModel localTransformModel = new TransformModel();
        // Existing transforms go first so the new ones are applied on top of them.
        if (m_transformModel != null)
        {
            localTransformModel.add(m_transformModel);
        }
        localTransformModel.add(transformModel);
        // Sealed before cloning so the constructor's read-only assertion holds.
        localTransformModel.setReadOnly();
        return clone(localTransformModel);
    }
    
    public ColorImpl transform(TransformType transformType)
    {
        // Only for types that take no value; 0 is passed through as the value.
        assert !transformType.usesValue();
        return transform(transformType, 0);
    }
    
    public ColorImpl transform(TransformType transformType, double value)
    {
        assert transformType != null;
        
        TransformModel localTransformModel = new TransformModel();
        if (m_transformModel != null)
        {
            localTransformModel.add(m_transformModel);
        }
        localTransformModel.add(transformType, value);
        localTransformModel.setReadOnly();
        return clone(localTransformModel);
    }
    
    /** RGBA refers to the format 0xAARRGGBB */
    public int getRGBA(PaletteSource paletteSource)
    {
        return getRGBA(paletteSource, m_transformModel);
    }
    
    /** RGBA refers to the format 0xAARRGGBB */
    protected abstract int getRGBA(PaletteSource paletteSource, TransformModel tranformModel);
    
    /**
     * Two color instances are equal if they are comparable, as decided by
     * isComparableTo(Object), and have equal transformation models.
     * Subclasses may add further equality checks.
     */
    @Override
    public boolean equals(Object object)
    {
        // The cast only runs after isComparableTo has rejected null and unrelated classes.
        return isComparableTo(object) && Helpers.equals(m_transformModel, ((ColorImpl) object).m_transformModel);
    }
    
    /**
     * Returns true if the other object has the same class as this one, or
     * is of a subclass that in turn considers itself comparable to this one.
     */
    protected boolean isComparableTo(Object object)
    {
        if (object == null)
        {
            return false;
        }
        Class thisClass = this.getClass();
        Class thatClass = object.getClass();
        // A subclass instance counts as equal only if it also accepts this one. By default it does
        // not, since the superclass is not assignable to the subclass. This keeps equals
        // symmetric.
        return thisClass == thatClass || (thisClass.isAssignableFrom(thatClass) && ((ColorImpl) object).isComparableTo(this));
    }
 
    @Override
    public int hashCode()
    {
        return m_transformModel == null ? 0 : m_transformModel.hashCode();
    }
    
    public Color getAWTColor(PaletteSource paletteSource)
    {
        return new Color(getRGBA(paletteSource), true);
    }
    
    public OfficeColor getAPI(PaletteSource paletteSource)
    {
        return new CustomColor(getAWTColor(paletteSource));
    }
    
    /**
     * Returns an RGB color from an AWT color.
     */
    public static ColorImpl fromAWTColor(Color color)
    {
        return new RGBColor(color.getRGB());
    }
    
    public static ColorImpl fromAPI(OfficeColor color)
    {
        if (color == null)
        {
            return null;
        }

        Class clazz = color.getClass();
        // Walks from the concrete class upwards and stops once the class is no longer an
        // OfficeColor.
        do
        {
            FromAPIFactory fromAPIFactory = s_fromAPIFactoryMap.get(clazz);
            if (fromAPIFactory != null)
            {
                return fromAPIFactory.fromAPI(color);
            }
            clazz = clazz.getSuperclass();
        }
        while(OfficeColor.class.isAssignableFrom(clazz));
        // No factory registered for this color class.
        throw new ClassCastException();
    }
    
    public TransformModel getTransformModel()
    {
        return m_transformModel;
    }
    
    /**
     * Creates a color implementation for the supplied RGBA value, of the form
     * 0xAARRGGBB. Palette colors become palette color instances; for other colors
     * the alpha channel, if present, is recorded as a transform.
     */
    public static ColorImpl createCompatiblePaletteColor(int rgba)
    {
        if (PaletteImpl.isPaletteColor(rgba))
        {
            return new PaletteColorImpl(rgba);
        }
        
        // Non-palette color: carry any alpha as an ALPHA transform.
        TransformModel transformModel = null;
        // An alpha byte of 0 adds no transform, so such values are handled like opaque ones. For
        // example, 0x80FF0000 gives ALPHA 128/255 ≈ 0.502 on RGB 0xFF0000.
        if ((rgba & (0xFF << 24)) != 0)
        {
            transformModel = new TransformModel()
            .add(TransformType.ALPHA, (double) ((rgba & (0xFF << 24)) >>> 24)/(double) 255)
            .setReadOnly();
        }
        // The alpha bits are stripped here; alpha survives only through the transform.
        return new RGBColor(rgba & 0x00FFFFFF, transformModel);
    }
    
    public int getNearestPaletteIndex(PaletteSource paletteSource, int defaultIndex)
    {
        return paletteSource.getPalette().getNearestPaletteIndex(getRGBA(paletteSource), defaultIndex);
    }
    
    public static int getNearestPaletteIndex(ColorImpl color, PaletteSource paletteSource, int defaultIndex)
    {
        // A null color yields defaultIndex without touching paletteSource.
        if (color == null)
        {
            return defaultIndex;
        }
        else
        {
            return color.getNearestPaletteIndex(paletteSource, defaultIndex);
        }
    }

    @Override
    public String toString()
    {
        return "ColorImpl(m_transformModel=" + (m_transformModel == null ? null : m_transformModel.toString()) + ")";
    }
    
    public static void registerFromAPIFactory(Class clazz, FromAPIFactory fromAPIFactory)
    {
        assert OfficeColor.class.isAssignableFrom(clazz);
        // A later registration for the same class replaces the earlier one.
        s_fromAPIFactoryMap.put(clazz, fromAPIFactory);
    }
    
    public static interface FromAPIFactory
    {
        ColorImpl fromAPI(OfficeColor color);
    }
}
