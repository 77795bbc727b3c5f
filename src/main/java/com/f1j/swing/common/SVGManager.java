/*
 * Paints SVG documents into AWT graphics and records AWT drawing as SVG, using the Batik library.
 * Each static entry point builds a fresh BatikSVG, whose constructor checks by reflection that the
 * needed Batik classes load and turns any failure into an F1Exception; fixupGraphics alone ignores
 * that failure. Painting passes a stream through a user agent sized to the target, a parsed
 * SVGDocument, a bridge context and a GVT build, drops degenerate clips from every node and paints
 * the tree. Recording means drawing into the Graphics from createSVGGraphics and then handing that
 * same object to getSVG to write it out.
 */
package com.f1j.swing.common;

import com.obvivio.util.NewReflectionManager;
import com.f1j.util.F1Exception;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.ext.awt.image.renderable.ClipRable;
import org.apache.batik.gvt.GVTTreeWalker;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.w3c.dom.svg.SVGDocument;

public class SVGManager {
  public static void paint(Graphics graphics, InputStream svgImage, int iWidth, int iHeight) throws F1Exception {
    new BatikSVG().paint(graphics, svgImage, iWidth, iHeight);
  }

  public static Graphics createSVGGraphics(int iWidth, int iHeight) throws F1Exception {
    return new BatikSVG().getSVGGraphics(iWidth, iHeight);
  }

  public static void getSVG(Graphics graphics, OutputStream stream) throws F1Exception {
    new BatikSVG().getSVG(graphics, stream);
  }

  public static void fixupGraphics(Graphics graphics, Image image) {
    try {
      new BatikSVG().fixupGraphics(graphics, image);
    } catch (F1Exception ex) {
      // Batik not available; nothing to fix up
    }
  }

  private static class BatikSVG {
    /**
     * Loading these classes up front makes a missing Batik library fail here with an F1Exception
     * rather than later during rendering.
     */
    private BatikSVG() throws F1Exception {
      try {
        // make sure the class exists
        NewReflectionManager.getReflectionClass("org.apache.batik.dom.svg.SAXSVGDocumentFactory");
        NewReflectionManager.getReflectionClass("org.apache.batik.bridge.UserAgentAdapter");
        NewReflectionManager.getReflectionClass("org.apache.batik.bridge.GVTBuilder");
        NewReflectionManager.getReflectionClass("org.apache.batik.bridge.BridgeContext");
        NewReflectionManager.getReflectionClass("org.apache.batik.dom.GenericDOMImplementation");
      } catch (Throwable ex) {
        F1Exception.throwF1Exception(ex);
      }
    }

    /**
     * Reports iWidth by iHeight as the viewport size whenever Batik asks; all other user agent
     * behaviour is the adapter's default.
     */
    private UserAgentAdapter getSVGUserAgent(final int iWidth, final int iHeight) {
      return new UserAgentAdapter() {
        public Dimension2D getViewportSize() {
          return new Dimension(iWidth, iHeight);
        }
      };
    }

    private DocumentLoader getDocumentLoader(UserAgent userAgent) {
      return new DocumentLoader(userAgent);
    }

    /**
     * Takes the XML parser class and the validation setting from the user agent, so parsing
     * follows its configuration.
     */
    private SVGDocumentFactory getSVGDocumentFactory(UserAgentAdapter ua) {
      SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(ua.getXMLParserClassName(), true);
      f.setValidating(ua.isXMLParserValidating());
      return f;
    }

    /**
     * Parses the stream with no document URI.
     */
    private SVGDocument getSVGDocument(UserAgentAdapter ua, InputStream svgImage) throws IOException {
      return getSVGDocumentFactory(ua).createSVGDocument(null, svgImage);
    }

    /**
     * Calls initializeDocument on doc right after construction, so the context is tied to the
     * document before GVTBuilder uses it.
     */
    private class BridgeContext extends org.apache.batik.bridge.BridgeContext {
      private BridgeContext(UserAgentAdapter ua, SVGDocument doc) {
        super(ua);
        initializeDocument(doc);
      }
    }

    private org.apache.batik.bridge.BridgeContext getSVGBridgeContext(UserAgentAdapter ua, SVGDocument doc) {
      return new BridgeContext(ua, doc);
    }

    private GVTBuilder getSVGGVTBuilder() {
      return new GVTBuilder();
    }

    /**
     * Returns true for a clip with no source, no clip path, null bounds or bounds of exactly 1x1
     * at 0,0, and paint removes such clips. A null node or a node without a clip gives false.
     */
    private static boolean isNullClip(GraphicsNode gn) {
      if (gn == null) {
        return false;
      }
      ClipRable cr = gn.getClip();
      if (cr == null) {
        return false;
      }
      if (cr.getSource() == null) {
        return true;
      }
      Shape sh = cr.getClipPath();
      if (sh == null) {
        return true;
      }
      Rectangle r = sh.getBounds();
      return (r == null || r.x == 0 && r.y == 0 && r.width == 1 && r.height == 1);
    }

    private void paint(Graphics graphics, InputStream svgImage, int iWidth, int iHeight) throws F1Exception {
      // With a null graphics the call does nothing and the stream is not read.
      if (graphics != null) {
        try {
          UserAgentAdapter ua = getSVGUserAgent(iWidth, iHeight);
          SVGDocument doc = getSVGDocument(ua, svgImage);
          org.apache.batik.bridge.BridgeContext ctx = getSVGBridgeContext(ua, doc);
          GraphicsNode node = getSVGGVTBuilder().build(ctx, doc);
          GVTTreeWalker walker = new GVTTreeWalker(node);
          GraphicsNode child;
          // Each node the walker reaches is checked, and any clip that isNullClip matches is
          // dropped so the node paints unclipped.
          while ((child = walker.nextGraphicsNode()) != null) {
            if (isNullClip(child)) {
              child.setClip(null);
            }
          }

          // The cast needs graphics to be a Graphics2D; any failure, including a parse error or a
          // failed cast, is rethrown as an F1Exception.
          node.paint((Graphics2D) graphics);

        } catch (Throwable ex) {
          F1Exception.throwF1Exception(ex);
        }
      }
    }

    /**
     * Graphics that records drawing into a new SVG DOM document clipped to the requested size,
     * which getSVG later writes out.
     */
    private static class SVGGraphics extends SVGGraphics2D {
      private GraphicsConfiguration m_graphicsConfig = null;
      private final int m_iWidth, m_iHeight;

      private SVGGraphics(int iWidth, int iHeight) {
        super(GenericDOMImplementation.getDOMImplementation().createDocument(null, "svg", null));
        m_iWidth = iWidth;
        m_iHeight = iHeight;
        setClip(0, 0, iWidth, iHeight);
      }

      /**
       * Width and height must be positive, since BufferedImage rejects zero or negative sizes.
       */
      private BufferedImage getBufferedImage() {
        return new BufferedImage(m_iWidth, m_iHeight, BufferedImage.TYPE_INT_RGB);
      }

      /**
       * Each time the buffered-image hint is asked for, Batik gets a fresh full-size RGB image
       * wrapped in a WeakReference.
       */
      public Object getRenderingHint(RenderingHints.Key hintKey) {
        if (hintKey == RenderingHintsKeyExt.KEY_BUFFERED_IMAGE) {
          return new WeakReference<BufferedImage>(getBufferedImage());
        } else {
          return super.getRenderingHint(hintKey);
        }
      }

      /**
       * Computes the device configuration once from a throwaway image's Graphics2D, disposes that
       * graphics and caches the result. If no Graphics2D is obtained, the value stays null and is
       * computed again on the next call.
       */
      public GraphicsConfiguration getDeviceConfiguration() {
        if (m_graphicsConfig == null) {
          BufferedImage bi = getBufferedImage();
          if (bi != null) {
            Graphics g = bi.getGraphics();
            if (g != null) {
              if (g instanceof Graphics2D) {
                m_graphicsConfig = ((Graphics2D) g).getDeviceConfiguration();
              }
              g.dispose();
              g = null;
            }
            bi = null;
          }
        }
        return m_graphicsConfig;
      }
    }
    private Graphics getSVGGraphics(int iWidth, int iHeight) {
      return new SVGGraphics(iWidth, iHeight);
    }

    /**
     * Does nothing unless graphics is an SVGGraphics2D, such as one from getSVGGraphics; the SVG
     * is written as UTF-8 with CSS styling turned on.
     */
    private void getSVG(Graphics graphics, OutputStream stream) throws F1Exception {
      if (graphics instanceof SVGGraphics2D) {
        OutputStreamWriter w = null;
        try {
          w = new OutputStreamWriter(stream, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
          F1Exception.throwF1Exception(ex);
        }
        try {
          ((SVGGraphics2D) graphics).stream(w, true);
        } catch (SVGGraphics2DIOException ex) {
          F1Exception.throwF1Exception(ex);
        }
      }
    }

    /**
     * Sets Batik's buffered-image hint to a weak reference to image, but only when graphics is a
     * Graphics2D and image is a BufferedImage; otherwise nothing changes.
     */
    public void fixupGraphics(Graphics graphics, Image image) {
      if ((graphics instanceof Graphics2D) && (image instanceof BufferedImage)) {
        ((Graphics2D) graphics).setRenderingHint(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference<Image>(image));
      }
    }
  }
}
