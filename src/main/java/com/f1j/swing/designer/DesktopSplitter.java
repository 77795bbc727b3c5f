package com.f1j.swing.designer;

import com.f1j.swing.designer.selectablepane.JTabbedPaneBasedPane;
import com.f1j.swing.designer.selectablepane.Pane;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

/*=========================================================================
== A selectable pane with an inner tall dock on its right, a wide dock
== below those, and an outer tall dock on the left of it all
========================================================================= */
class DesktopSplitter extends JComponent {
   /**
    * Read once from the look and feel's defaults when the class loads, so a later look-and-feel
    * switch does not change it.
    */
   static Color SPLITTER_COLOR = UIManager.getLookAndFeel().getDefaults().getColor("Label.background");
   static boolean DEFAULT_CONTINUOUS_LAYOUT = true;

   private Pane m_selectablePane;

   private Dock m_outerTallDock;
   private Dock m_wideDock;
   private Dock m_innerTallDock;

   private boolean m_firstShow = true;

   /**
    * Builds three nested split panes and fixes each dock to one level. The tabbed selectable pane
    * sits innermost, and every level wraps the one before it.
    */
   DesktopSplitter( Frame frame, Dock.DockSettings wideSettings, Dock.DockSettings innerTallSettings, Dock.DockSettings outerTallSettings ) {
      // A 1x1 grid makes the single child, the outermost pane, fill this whole component.
      setLayout( new GridLayout(1,1, 0,0) );

      m_selectablePane = new JTabbedPaneBasedPane(); 
      // The two inner levels pass RIGHT with weight 1.0. The outer level passes LEFT with weight
      // 0.0, matching the outer tall dock on the left.
      MainAndDockedPane innerMostPane = new MainAndDockedPane( frame, new FlatSplitPane(SPLITTER_COLOR, JSplitPane.HORIZONTAL_SPLIT, 1.0), m_selectablePane.getComponent(), JSplitPane.RIGHT );
      MainAndDockedPane wideCenterPane = new MainAndDockedPane( frame, new FlatSplitPane(SPLITTER_COLOR, JSplitPane.VERTICAL_SPLIT, 1.0), innerMostPane, JSplitPane.RIGHT );
      MainAndDockedPane outerMostPane = new MainAndDockedPane( frame, new FlatSplitPane(SPLITTER_COLOR, JSplitPane.HORIZONTAL_SPLIT, 0.0), wideCenterPane, JSplitPane.LEFT );

      // Each dock is bound to the pane of its own level. Only the inner tall dock passes false.
      m_outerTallDock = new Dock(outerMostPane, true, outerTallSettings );
      m_wideDock = new Dock(wideCenterPane, true, wideSettings );
      m_innerTallDock = new Dock(innerMostPane, false, innerTallSettings );

      add( outerMostPane );
   }

   public Dock getOuterTallDock() { return m_outerTallDock; }
   public Dock getWideDock() { return m_wideDock; }
   public Dock getInnerTallDock() { return m_innerTallDock; }

   public Pane getSelectablePane() { return m_selectablePane; }

}
