/*
 * Stand-in for the JDK's Windows look-and-feel tabbed pane delegate, which only the Windows builds
 * of the JDK hold. Off Windows it paints as the basic delegate does.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class WindowsTabbedPaneUI extends BasicTabbedPaneUI {
}
