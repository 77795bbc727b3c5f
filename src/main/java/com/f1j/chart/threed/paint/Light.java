package com.f1j.chart.threed.paint;

/**
 * A directional light in eye coordinates, where +z points at the viewer. A facet is lit by the
 * ambient share plus the diffuse share weighted by the cosine between its normal and the light.
 */
public class Light {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  // unit direction towards the light
  private Point m_direction = new Point();
  private float m_fAmbient;
  private float m_fIntensity;

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns the brightness factor, 0 to 1, of a facet with the given unit eye normal
  public float getIntensity(Point normal) {
    float fDiffuse = Math.max(0, normal.dot(m_direction));
    float fLight = (m_fAmbient + (1 - m_fAmbient) * fDiffuse) * m_fIntensity;
    return Math.max(0, Math.min(1, fLight));
  }

  // sets a light shining from the viewer with some ambient light
  public void init() {
    setLightSource(0, 0, 1, 0.35f, 1);
  }

  // sets the direction towards the light, the ambient share and the overall intensity; a zero
  // direction leaves only the ambient light
  public void setLightSource(float x, float y, float z, float fAmbient, float fIntensity) {
    m_direction.set(x, y, z);
    m_direction.normalize();
    m_fAmbient = fAmbient;
    m_fIntensity = fIntensity;
  }

}
