/*
 * Runs the designer application as a process-wide singleton that owns every open design frame, the
 * shared calculation group, the preferences and an application context. Startup goes from main
 * through instanceMain. It reads preferences, switches the JVM default locale while it sets look
 * and feel and fonts, and opens the command-line files or an empty frame. It then queues the
 * association and getting-started dialogs on the Swing event thread. Files open through
 * ensureFileIsVisible, checkAndRead and read, which reuse a frame already showing the file and
 * otherwise build a document through a callback that handles passwords, obsolete data and recovery
 * prompts. The frame list is guarded by its own monitor, while the group and preferences are
 * created lazily with double-checked locking.
 */
package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentCancelException;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentModifier;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentOpenCallbackPvt;
import com.f1j.ss.DocumentType;
import com.f1j.ss.EUnsupportedFeature;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.common.RepaintManager;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.ConfirmDlg;
import com.f1j.swing.tools.DialogPreferences;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.PasswordDlg;
import com.f1j.swing.tools.WindowSizePersister;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.JNIMethods;
import com.f1j.util.Locale;
import com.f1j.util.OsUtils;
import com.f1j.util.RecoverableFileException;
import com.f1j.util.StringHelpers;
import com.f1j.util.SystemStreamManager;
import com.f1j.util.Trial;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public class Designer {
  
  private static final Logger s_logger = new Logger();
  
  /**
   * Calculation group shared by every book the designer edits. It is volatile so the unlocked
   * first check in ensureGroup sees a fully built group. ensureJBookIsVisible rejects books from
   * any other group.
   */
  private volatile Group   m_group;
  
  /**
   * Filled lazily by readPreferences; other code reaches it through ensurePreferences, which reads
   * it on first use.
   */
  private Preferences m_prefs;
  
  private LoggingPreferences m_loggingPreferences;
  
  /**
   * Open frames in the order they were added. Index 0 is the oldest frame and serves as the
   * initiating frame whenever no other frame is given.
   */
  private final DesignFrameCollection m_frames = new DesignFrameCollection();
  
  private Resources m_resources; 
  
  /**
   * Static flag set by main before preferences are read. When true, closing the last frame while
   * quitting writes preferences and exits the JVM, and preference objects are built in application
   * mode.
   */
  private static boolean m_bIsApplication;
  
  private static final Designer m_instance = new Designer();
  
  /**
   * Instance of the nested context subclass. It is passed to every DocumentHelper.create call here
   * and initialized near the end of instanceMain.
   */
  private final com.f1j.ss.ApplicationContext m_applicationContext = new ApplicationContext();
  
  /**
   * Built only at the end of instanceMain from a clone of the group, so it stays null if startup
   * throws before that point.
   */
  private ReportTaskHelper m_reportTaskHelper;
  
  /**
   * Main for the Designer application.  Files named in args are opened, otherwise the designer starts up 
   * with an untitled design. In addition, when the designer starts, the registry is checked to see if the
   * designer app has the .sod filetype associated with it.  If not, the designer places an opt-in
   * message box up on the screen advising the user of this and allows the user to make the association.
   * Finally, when the designer starts up, a Getting Started dialog appears on the screen to help new users get started.
   */
  public static void main(final String[] args) {
    
    Trial.checkTrial("The Designer is not supported in the free API");

    // this is the Designer as an application.
    final Designer designer = Designer.getInstance();
    // Marks the process as the standalone application before ensurePreferences runs on the next
    // line, because the Preferences object is constructed with this flag.
    Designer.setSystemExitOnLastDesignXButtonOrFileExit(true);
    // For one locale family, antialiased Swing text is turned off through the system property;
    // this happens here, before any frame exists.
    if (Locale.getFamily(designer.ensurePreferences().getLocale()) == 3) {
      System.setProperty("swing.aatext", "false");
    }
    designer.instanceMain(args);
  }
  
  /**
   * Synchronized on the singleton. Any Throwable during startup is logged, and the thread then
   * sleeps five seconds so the logger can write before main returns.
   */
  private synchronized void instanceMain(final String args[]) {
    try {
      
      // The system stream manager is installed by default; only a property value other than true,
      // ignoring case, turns it off.
      if (System.getProperty("ess.sys.stream.mgr", "true").equalsIgnoreCase("true"))
        SystemStreamManager.init();

      initializeLogging();
      
      // register the resource URL protocol handlers
      System.setProperty("java.protocol.handler.pkgs", "com.f1j.ss.resources.protocol");
  
      // Has no effect when main has already triggered reading through ensurePreferences, since
      // readPreferences returns early once preferences exist.
      readPreferences();
      com.f1j.swing.tools.WindowSizePersister.setFactory(new WindowSizePersister.Factory(Designer.getInstance().ensurePreferences().getDisplayBoundsChanged()));
          
      /*
       * Set locale to appropriate java locale before creating workbook and dialogs.
       * Hold on to the old locale to be reset, as this applies to the whole JVM.
       */
      final java.util.Locale currentLocale = java.util.Locale.getDefault();
      // The default locale is replaced by the one in preferences only for look-and-feel, font and
      // frame setup; the finally block restores the earlier default even if setup throws.
      java.util.Locale.setDefault(com.f1j.util.Locale.getJavaLocale(getInstance().ensurePreferences().getLocale()));

      try {
        DesignFrame.setLookAndFeel(null, getInstance().ensurePreferences().getLookAndFeel());
        DesignFrame.setAllDefaultFonts(getInstance().ensurePreferences().getLocale());
        // get repaint manager set appropriately _after_ updating L&F
        RepaintManager.setRepaintManager();

  
        // With arguments, one frame is guaranteed first so the deferred open finds an initiating
        // frame at index 0; each argument is then opened on the event thread with file type 20.
        if (args.length > 0) {
          // open the files named on the command line
          ensureAtLeastOneFrame();
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              Designer.getInstance().ensureFilesAreVisible(m_frames.get(0), args, (short) 20);
            }
          });
    
        } else {
          getInstance().ensureVanillaFrame();
        }
      } finally {
        java.util.Locale.setDefault(currentLocale);
      }

      // -- last (more or less) -- register the app
      try {

        // Registration sits in its own try, so a failure is logged without skipping the dialogs,
        // key dispatcher and context setup that follow.
        new Launcher().register();

      } catch (final Throwable t) {
        s_logger.logException(t);
      }
            
      // Queued after frames exist, because both dialogs look up the oldest frame; they run one
      // after the other on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Designer.this.checkDesignAssociation();  // a check-opt-in executes a dialog box!
          Designer.this.showGettingStartedDlg();
        }
      });
  
  
      // Global dispatcher: an F1 press anywhere opens the designer help; returning false lets
      // normal dispatch continue for the same event.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(final KeyEvent evt) {
          if (evt.getID() == KeyEvent.KEY_PRESSED && evt.getKeyCode() == KeyEvent.VK_F1)
          {
            // this designer code doesn't know where the focused component is, so just
            // show the designer help.
            Help.showHelp(ensureGroup());
          }
  
          // note that other KeyEventDispatchers may get this event also
          return false;
        }
      } );
      
      // prepare the ApplicationContext
      m_applicationContext.init();
      
      // The helper receives a clone of the shared group rather than the group itself.
      m_reportTaskHelper = ReportTaskHelper.getInstance((Group)ensureGroup().clone(CopyInfo.getCopyInfo()), m_applicationContext.getApplicationRoot());
      
    } catch (final Throwable t) {
      assert Debug.actrace("com.f1j.swing.designer.DesignFrame.main(String[]) got exception: " + t);
      assert Debug.logException(t);
      s_logger.logException(t);
  
      // slow this thread down to give the logger a chance to run.
      try {
        Thread.sleep(5000L);
      } catch (final Throwable t2) {
        s_logger.logException(t2);
      }
    }
  }
  
  ReportTaskHelper getReportTaskHelper() {
    return m_reportTaskHelper;
  }
  
  com.f1j.ss.ApplicationContext getApplicationContext() {
    return m_applicationContext;
  }

  /**
   * Shows a child book in a frame with a new workspace, reusing a frame that already edits that
   * book.
   */
  public static void newDesignerChildWindow(final JBook child) {
    Designer.getInstance().ensureJBookIsVisible(child, true);
  }

  /**
   * Brings an already-open file to the front, or reads it into a frame. The lookup and the read
   * both use the canonical path.
   */
  public synchronized void ensureFileIsVisible(final DesignFrame initiatingFrame, final String args, final String resourceViewerAndJavaScriptFlag, final short fileType) {

    // see if file is already open; if so, show Design.  otherwise,
    // load file.
    final File file = new File(args);
    // Any failure, including resolving the canonical path, is logged and swallowed, so callers get
    // no sign of it.
    try {
      // The frame lookup compares paths as File objects, so an open book matches only when its
      // workbook name equals the canonical path; books read below are opened under that same
      // canonical path.
      final DesignFrame frame = m_frames.get(file.getCanonicalFile()); // get a frame if one has the file

      if (frame == null) {

        // createFrame may hand back the single empty frame instead of a new one; it leaves that
        // frame out of the list until placeInFrame adds it back.
        final DesignFrame newFrame = createFrame(true);
        final JBook jBook = checkAndRead(initiatingFrame, newFrame, file.getCanonicalPath(), fileType, true);
        if (jBook != null)
          placeInFrame(newFrame, new DesignEditor(jBook, jBook.getBook().getReadResults(), null, resourceViewerAndJavaScriptFlag));
        else {
          // When the read fails and no frames remain in the list, for example because createFrame
          // took the only one, the frame is shown empty so a window stays open; otherwise it is
          // disposed.
          if (m_frames.size() == 0)
            placeInFrame(newFrame, null);
          else
            newFrame.dispose(); // since there is already at least one frame
        }
      } else { // make the frame visible

        // Already open: the frame is raised now and focus is requested on a later event-thread
        // pass.
        frame.toFront();
        SwingUtilities.invokeLater(new RequestFocusRunnable(frame));

      }
    } catch (final Throwable t) {
      s_logger.logException(t);
    }
  }

  /**
   * Opens each path in order with an empty resource flag; each call takes the singleton lock
   * separately.
   */
  public void ensureFilesAreVisible(final DesignFrame frame, final String args[], final short fileType) {
    for (final String arg : args) {
      ensureFileIsVisible(frame, arg, "", fileType);
    }
  }

  public void ensureJBookIsVisible(final JBook jBook, final boolean newWorkspace) {
    DesignFrame frame = null;

    // The first book seen supplies the group when none exists yet; afterwards a book from any
    // other group raises IllegalArgumentException.
    if (m_group == null)
      m_group = jBook.getBook().getGroup();

    if (m_group != jBook.getBook().getGroup())
      throw new IllegalArgumentException("More than one group");


    synchronized(m_frames) {
      // Linear search, under the frame list lock, for a frame already editing this exact JBook
      // instance; the loop stops at the first match.
      for(final Iterator iter = m_frames.iterator();frame == null && iter.hasNext(); ) {
        final DesignFrame iterFrame = (DesignFrame)iter.next();
        if (iterFrame.getDesign() != null && iterFrame.getDesign().jBook() == jBook)
          frame = iterFrame;
      }
    }

    if (frame == null) {

      // The editor is built while holding the group lock, which the finally block releases even if
      // construction throws.
      ensureGroup().getLock();
      DesignEditor editor = null;

      try {
        editor = new DesignEditor(jBook, jBook.getBook().getReadResults(), null, null);
      } finally {
        ensureGroup().releaseLock();
      }
      // Uses a reused empty frame or a new one, then registers it and installs the editor in a
      // workspace.
      placeInFrame(createFrame(newWorkspace), editor);
    }
  }

  public void ensureVanillaFrame() {
    // we need to have at least one frame without any design.
    DesignFrame frame = m_frames.getEmptyOrVanillaFrame(false);
    // A new frame is created when no replaceable frame exists, or when the candidate's design has
    // already been saved.
    if (frame == null || ((frame.getDesign() != null) && frame.getDesign().hasBeenSaved())) {
      // YOW!  no frames that don't have design, so make one.
      frame = new DesignFrame(new String[0]);
      frame.run();
      m_frames.add(frame);
    }
    // Only a frame without a design receives a fresh workspace, set while holding the group lock.
    if (frame.getDesign() == null) {
      ensureGroup().getLock();
      try {
        frame.setWorkspace();
      } finally {
        ensureGroup().releaseLock();
      }
    }
  }

  public void stop() {
    // Every frame in the list is told to shut down while the list lock is held.
    synchronized(m_frames) {
      for(final Iterator iter = m_frames.iterator();iter.hasNext(); ) {
        final DesignFrame iterFrame = (DesignFrame)iter.next();
        iterFrame.killYourself();
      }
    }
  }

  /**
   * Ensure Resources instance exist
   *
   * @return resources instance
   */

  public Resources ensureResources() {
    // Created on first use from the group; this check is not synchronized.
    if ( m_resources == null )
      m_resources = Resources.getResources( ensureGroup() );

    return m_resources;
  }

  /**
   * Ensure group object exist.
   *
   * The group is created from the global preferences information.
   *
   * @return Group instance
   */

  public Group ensureGroup()
  {
      // The outer check avoids locking once the group exists, and the inner check under the
      // singleton monitor lets only one thread build it. Assigning m_group only after
      // configuration keeps other threads from seeing a half-configured group.
      if ( m_group == null)
          synchronized(this)
          {
              if  ( m_group == null)
              {
                  Group group;
                  try {
                	  // If building with the preferred locale, default locale and digit
                	  // substitution throws, a group is built from the preferred locale alone.
                	  group = new Group(ensurePreferences().getLocale(), Locale.getDefault(), ensurePreferences().getDigitSubstitution());
	  			      } catch (F1Exception fex) {
	  			        assert Debug.logExceptionAndAssert(fex);
	  			        group = new Group(m_prefs.getLocale());
	  			      }
                  
                  // The application name and the compatibility and palette modes from preferences
                  // are applied under the group's own lock.
                  group.getLock();
                  try {
                    group.setApplicationName(Resources.getResources(group).getString(0x4000005c));
                    GroupCompatibilityOptions go = GroupCompatibilityOptions.getInstance(group);
                    go.setCompatibilityMode(ensurePreferences().getCompatibilityMode());
                    go.setDefaultPaletteMode(ensurePreferences().getDefaultPaletteMode());
                  } finally {
                    group.releaseLock();
                  }
                  m_group = group;
              }
          }
      return m_group;
  }    
  
  Iterable<DesignFrame> frames() {
    // Hands out the live list without locking.
    return m_frames.m_list;
  }
  
  public DesignEditor getDesignIndexFromNewest(final int index) {
    synchronized(m_frames) {
      // Index 0 means the newest frame: with three frames, index 0 reads list position 2 and index
      // 2 reads position 0. An out-of-range index throws IndexOutOfBoundsException from the list.
      return m_frames.get(m_frames.size()- index - 1).getDesign();
    }
  }
  
  public JBookEditorBase getDesignIndexFromOldest(final int index) {
    synchronized(m_frames) {
      // Returns the oldest-ordered frame's design, which is null for an empty frame.
      return m_frames.get(index).getDesign();
    }
  }
  
  public DesignFrame getDesignFrameIndexFromOldest(final int index) {
    synchronized(m_frames) {
      return m_frames.get(index);
    }
  }
  
  /**
   * Returns the single Designer instance.
   */
  public static Designer getInstance() {
    return m_instance;
  }
  
  public synchronized LoggingPreferences ensureLoggingPreferences() {
    
    // Built once under the singleton lock, in the mode given by the application flag.
    if (m_loggingPreferences == null) {
      Designer.getInstance().setLoggingPreferences(new LoggingPreferences(m_bIsApplication));
    }
    return m_loggingPreferences;
  }
  
  public Preferences ensurePreferences() {
    // Same double-checked pattern as ensureGroup, with readPreferences doing the work under the
    // singleton monitor.
    if (m_prefs == null) {
      synchronized(this) {
        if (m_prefs == null) {
          readPreferences();
        }
      }
    }
    return m_prefs;
  }
  
  public void setLoggingPreferences(final LoggingPreferences prefs) {
    m_loggingPreferences = prefs;
  }
  
  public void setPreferences(final com.f1j.swing.designer.Preferences prefs) {
    m_prefs = prefs;
  }
  
  Rectangle getDesignerRect() {
    Rectangle r;
    r = Designer.getInstance().ensurePreferences().getDesignerRect();
    // With frames already open, the saved rectangle is moved 30 pixels right and down, so (100,50)
    // becomes (130,80), and checkBounds then adjusts it; the first frame uses the saved position
    // as is.
    if ( m_frames.size() > 0) {
      r.setLocation((int)r.getX() + 30, (int)r.getY() + 30);
      Preferences.checkBounds(r);
    }
    
    return r;
  }
  
  public int numWorkspaces() {
    
    int iCount = 0;
    
    synchronized(m_frames) {
      // Counts only frames that currently hold a workspace; empty frames are skipped.
      for(final Iterator iter = m_frames.iterator(); iter.hasNext(); ) {
        final DesignFrame iterFrame = (DesignFrame)iter.next();
        iCount +=  (iterFrame.getWorkspace() != null ? 1 : 0);
      }
    }
    
    return iCount;
  }
  
  public int numFrames() {
    return m_frames.size();
  }
  
  /**
   * Closes the frame's workspace and the frame.  When quitting the application and
   * no frames are left, the preferences are written and the application exits.
   */
  public void closeFrame(final DesignFrame frame, final boolean quitting) {
    // Precondition: the frame must belong to this designer.
    assert m_frames.contains(frame);
    
    if (quitting) {
      // When quitting, the frame's GUI state is copied into preferences first so the write below
      // includes it.
      frame.copyGuiPreferences();
    }
    
    // Continues only when the frame has no workspace or its workspace agrees to close; otherwise
    // the frame is left untouched.
    if (frame.getWorkspace() == null || frame.getWorkspace().close()) {
      // When not quitting, the last remaining frame is emptied and kept rather than disposed, so a
      // window stays open.
      if ( numFrames() == 1 &&
          !quitting) {                 // if no frames will be left open after this 1...
        
        frame.setWorkspace(null);
        frame.requestFocus();
        
      } else {
        
        
        // The frame is removed and disposed, and put back only if it is still displayable after
        // dispose.
        m_frames.remove(frame);
        frame.dispose();

        // keep the frame in the list if it is still displayable
        if (frame.isDisplayable()) {
          m_frames.add(frame);
        }
        
      }
  
      // Only in application mode, after a quit leaves no frames, preferences and any logging
      // preferences are written and the JVM exits.
      if (m_bIsApplication && numFrames() == 0 && quitting == true) {
        m_prefs.write();
        if (m_loggingPreferences != null)
          m_loggingPreferences.write();
        System.exit(0);
        notifyAll();
      }
      
    }

  }
  
  public void closeDesign(final Editor design, final boolean quitting) {
    // Looks up the frame by design identity; the design must belong to a listed frame to satisfy
    // closeFrame's assertion.
    closeFrame(m_frames.getFrameFor(design), quitting);
  }
  
  /**
   * Wraps the frame list. Most accessors synchronize on this collection, the same monitor Designer
   * methods take with synchronized(m_frames); iterator and size take no lock, so callers that
   * iterate hold it themselves.
   */
  private class DesignFrameCollection {
    final List<DesignFrame> m_list = new ArrayList<DesignFrame>();
    
    synchronized DesignFrame get(final int index) {
      return m_list.get(index);
    }
    
    /**
     * Returns the first frame whose book's workbook name equals the given file as a File path.
     * Frames with no design, book or name are skipped, and null means no frame matched.
     */
    synchronized DesignFrame get(final File file) {
      DesignFrame f = null;
      Iterator i = m_list.iterator();
      for(; f == null && i.hasNext(); ) {
        final DesignFrame fi = (DesignFrame)i.next();
        final JBookEditorBase design = fi.getDesign();
        if (design != null) {
          final JBook jbook = design.jBook();
          if (jbook != null) {
            final String fileName = jbook.getWorkbookName();
            if (fileName != null) {
              if (new File(fileName).equals(file))
                f = fi;
            }
          }
        }
      }
      return f;
    }
    
    /**
     * Returns the first frame that reports it can replace its workspace under the given vanilla
     * rule, or null.
     */
    synchronized DesignFrame getEmptyOrVanillaFrame(final boolean allowVanilla) {
      DesignFrame f = null;
      Iterator i = m_list.iterator();
      for(; f == null && i.hasNext(); ) {
        final DesignFrame fi = (DesignFrame)i.next();
        if (fi.canReplaceWorkspace(allowVanilla))
          f = fi;
      }
      return f;
    }
    
    synchronized DesignFrame getFrameFor(final Editor design) {
      DesignFrame f = null;
      Iterator i = m_list.iterator();
      for(; f == null && i.hasNext(); ) {
        final DesignFrame fi = (DesignFrame)i.next();
        // Matches by reference, not by equals.
        if (fi.getDesign() == design)
          f = fi;
      }
      return f;
    }
    
    synchronized void remove(final DesignFrame frame) {
      
      m_list.remove(frame);
      
    }
    
    synchronized void add(final DesignFrame frame) {
      
      m_list.add(frame);
      
    }
    
    synchronized boolean contains(final DesignFrame frame) {
      
      return m_list.contains(frame);
      
    }
    
    synchronized int indexOf(final DesignFrame frame) {
      return m_list.indexOf(frame);
    }
    
    Iterator iterator() {
      return m_list.iterator();
    }
    
    int size() {
      return m_list.size();
    }
    
  }
  
  
  /**
   * Create and preserve a frame, while returning an existing
   * one if possible.
   */
  private DesignFrame createFrame(final boolean allowVanilla) {
    DesignFrame frame;
    synchronized(m_frames) {
      // Reuse of a vanilla frame is allowed only when the caller permits it and exactly one frame
      // exists. A reused frame is removed from the list and cleared of its workspace; placeInFrame
      // adds it back.
      frame = m_frames.getEmptyOrVanillaFrame(allowVanilla && m_frames.size() == 1);
      if (frame == null) {
        frame = new DesignFrame(null );
      } else {
        m_frames.remove(frame);
        frame.setWorkspace(null );
      }
    }
    return frame;
  }
  
  /**
   * Place the editor in the frame, and run the frame.
   */
  private void placeInFrame(final DesignFrame frame, final DesignEditor editor) {
    
    // Run and added under the list lock; a null editor leaves the frame open without a workspace.
    synchronized(m_frames) {
      frame.run();
      m_frames.add(frame);
    }
    
    if (editor != null) {
      final Workspace workspace = new Workspace(editor);
      frame.setWorkspace(workspace);
    }
    
  }
  
  /**
   * Help method to load a file, but first check to see if the file
   * is already open; if so, attempt to display it.
   */
  public JBook checkAndRead(final String fileName, final short fileType, final boolean bGive) {
    // Passing no frames makes the oldest frame both initiate and receive the read.
    return checkAndRead(null, null, fileName, fileType, bGive);
  }
  
  public JBook checkAndRead(DesignFrame initiatingFrame, DesignFrame targetFrame,
      final String fileName, final short fileType, final boolean bGive)
  {
    // Without an initiating frame, the oldest frame is used for both roles; a target frame must
    // then be absent, as the assertion checks.
    if (initiatingFrame == null) {
      ensureAtLeastOneFrame();
      initiatingFrame = m_frames.get(0);
      assert targetFrame == null: "if initiating frame is null, why did we get a target frame?";
      targetFrame = initiatingFrame;
    }
    
    // see if jbook is already open; if so, show editor.  otherwise,
    // load file.
    final DesignFrame frame = m_frames.get(new File(fileName)); // get a frame if one has the file
    
    JBookEditorBase editor = null;
    editor = frame != null ? frame.getDesign() : null;
    
    JBook jBook = null;
    
    
    
    // An already-open book is selected instead of being read again; errors from selecting are
    // logged only when assertions are enabled.
    if (editor != null) {
      jBook = editor.m_jBook;
      try {
        editor.setSelected(true); //will raise to front
      } catch (final Throwable t) {
        assert Debug.logExceptionAndAssert(t);
      }
    } else {
      
      try {
        
        jBook = read(initiatingFrame, targetFrame, fileName, fileType);
        
        if (jBook != null) {
          // A book opened in report preview mode is switched to design mode before it is returned.
          if (jBook.isReportModePreview()) {
            jBook.setReportDesignMode();
          }
        }
  
      } catch (final Throwable x) {
        // Any failure yields null. The error dialog appears only when bGive is set and the failure
        // is not a user cancel.
        assert (Debug.logException(x));
        if (bGive && !(x instanceof UserDocumentCancelException)) {
          initiatingFrame.showMessageAndError(ensureResources().formatString(1073741924, fileName), x);
        }
        jBook = null;
      }
      
    }
    
    // The last-file record is cleared on success and set to the failed file otherwise, and the
    // recent-file list records the outcome either way.
    initiatingFrame.m_fileHelper.setLastFile((jBook != null) ? null : new File(fileName));
    ensurePreferences().updateRecentFileList(fileName, jBook != null);
    
    return jBook;
  }
  
  JBook read(final DesignFrame initiatingFrame, final DesignFrame targetFrame, final String fileName, final short format) throws Throwable {

    int codePage;
    // Format 15 takes its code page from the big-endian preference; every other format uses one
    // from the UTF-8 preference, or 0 when that preference is off.
    if (format == 15) {
      codePage = ensurePreferences().isBigEndian() ? 1201 : 1200;
    } else {
      codePage = ensurePreferences().isUTF8() ? 65001 : 0;
    }

    Group group = Designer.getInstance().ensureGroup(); 
    File file = new File(fileName);
    
    DesignerDocumentOpenCallback callback = new DesignerDocumentOpenCallback(
        targetFrame, 
        initiatingFrame,
        group,
        file
        );
    callback.setCodePage(codePage);
    
    // Repeats when DocumentHelper.create throws RecoverableFileException. The exception is stored
    // in the callback, and on the next pass the user is asked before the recovered file is used;
    // declining returns null.
    for (;;) {
      
      try {
        Document document = DocumentHelper.create(Designer.getInstance().ensureGroup(), file, m_applicationContext, false, callback);
      
        if (callback.getRecoverableFileException() != null) {
          if (OptionPane.showConfirmDialog(initiatingFrame, Designer.getInstance().ensureResources().getString(1073741940), 
              initiatingFrame.getApplicationName(), 2, 0) != 0) {
            return null;
          }
        }

        try {

          // The book is built from the document, and the finally block releases the document
          // whether or not that succeeds.
          JBook jBook = createJBook(document);

          if (jBook != null) {
            removeLegacyStuff(jBook);
           // Metadata is refreshed only when the user said yes to the obsolete-metadata prompt
           // raised by the callback.
           if (callback.obsoleteMetadata) document.getBook().getDataSourceCollection().refreshMetadata();
            
            // Documents that are not of the native type get the edit bar shown.
            if (!document.getDocumentType().isNative()) {
              jBook.setShowEditBar(true);
            }
          }
          
          return jBook;
        
        } finally {
        
          Helpers.releaseWithoutException(document);     
        
        }
      } catch (RecoverableFileException rfe) {
        // try again, asking the user before opening the recovered file
        assert callback.getRecoverableFileException() == null;
        callback.setRecoverableFileException(rfe);
      }
      
    }
  }

  private void removeLegacyStuff(JBook jBook) throws Exception {

    // Matrix script is switched off first and the book is then converted; old data ranges are
    // removed after that.
    if (jBook.getBook().isMatrixScriptEnabled()) { 
      jBook.getBook().setMatrixScriptEnabled(false);
      com.f1j.ss.matrix.MatrixScriptConverter.convert(jBook.getBook());
    }
        
    removeOldDataRanges(jBook);
  }
  

  public static void setSystemExitOnLastDesignXButtonOrFileExit(final boolean bSet) {
    m_bIsApplication = bSet;
  }
  
  static JBook createJBook(com.f1j.ss.ApplicationContext context) {
    
    // Builds an empty document in the shared group, wraps it in a book, and releases the document
    // in finally.
    Document document = DocumentHelper.create(Designer.getInstance().ensureGroup(), context);
    try {
      return createJBook(document);
    } finally {
      Helpers.releaseWithoutException(document);
    }
  }
  
  static JBook createJBook(Document doc) {
    
    JBook jBook = new JBook(doc);

    // attach a data set cache to the new book
    jBook.getDataSourceCollection().addDataSetCache();
    
    return jBook;
  }
  
  private void ensureAtLeastOneFrame() {
    // make sure at least one frame exists
    synchronized(m_frames) {
      // Creates, runs and registers an empty frame only when the list is empty, checked under the
      // list lock.
      if (m_frames.size() == 0) {
        DesignFrame frame = new DesignFrame(new String[0]);
        frame.run();
        m_frames.add(frame);
      }
    }
  }
  
  /**
   * Deletes every data range of type 0 on each sheet and reports whether any were deleted. When a
   * sheet's collection throws F1Exception, that sheet is logged and skipped and the remaining
   * sheets are still processed.
   */
  private boolean removeOldDataRanges(final JBook jBook)
  {
    boolean rangesRemoved = false;

    // Get the number of sheets
    final int sheetCount = jBook.getBook().getSheetCount();
    
    // For each sheet
    for ( int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++ )
    {
      try
      {
        final DataRangeCollection dataRangeCollection = jBook.getDataRangeCollection( sheetIndex );
        final DataRange[] dataRanges = dataRangeCollection.get();
        
        if ( dataRanges != null )
        {
          for ( DataRange dataRange : dataRanges)
          {
            if ( dataRange.getType() == 0 )
            {
              rangesRemoved = true;
              dataRangeCollection.delete(dataRange);
            }
          }
        }
      }
      catch ( F1Exception e )
      {
        Debug.logException(e, "Died when trying to get DataRangeCollection");
      }
    }
    return rangesRemoved;

  }

  private void initializeLogging() {
    ensureLoggingPreferences();
  }
  
  private void readPreferences() {
    // Returns early when preferences exist. Otherwise it builds preferences in the current mode
    // and reads them, then loads the data explorer and dialog preferences; errors in that second
    // step are only logged.
    if (m_prefs == null) {
      Designer.getInstance().setPreferences(new Preferences(m_bIsApplication));
      Designer.getInstance().ensurePreferences().read();
  
      // read the data explorer preferences too
      try {
        DataExplorerPreferences.setPersistPreferences(true);
        DataExplorerPreferences.readPreferences();
        DialogPreferences.loadProperties();
      } catch (F1Exception f1ex) {
        s_logger.logException(f1ex);
      } catch (IOException ioe) {
        s_logger.logException(ioe);
      }
    }
  }
  
  public void checkDesignAssociation() {
    
    // Acts only on Windows, when the .sod key's default value does not match the expected program
    // identifier, ignoring case, and that identifier's key exists.
    if (OsUtils.isWindows() &&
        StringHelpers.equalsIgnoreCase("ActuateSpreadsheetDesign", JNIMethods.getRegistryString("HKEY_CLASSES_ROOT\\.sod", "")) == false &&
        JNIMethods.getRegistryString("HKEY_CLASSES_ROOT\\ActuateSpreadsheetDesign", "") != null) {
      
      // The prompt is parented to the oldest frame's book, so nothing is asked when that frame has
      // no design.
      final JBookEditorBase jbe = Designer.getInstance().getDesignIndexFromOldest(0);
      if (jbe != null) {
        
        if (ensurePreferences().wantsDefaultAppConfirm()) {
          final ConfirmDlg.ConfirmValue value = ConfirmDlg.showConfirmDlg(jbe.jBook(), jbe.jBook().getAdapter(), ensureResources().getString(1073741941), 2);
          
          // Opting out and answering yes are handled separately: opting out stops future prompts,
          // and yes writes the default value and content type under .sod.
          if (value.isOptOut()) {
            ensurePreferences().setWantsDefaultAppConfirm(false);
          }
          
          if (value.isYes()) {
            JNIMethods.createKey("HKEY_CLASSES_ROOT",".sod");
            JNIMethods.setRegStringValue("HKEY_CLASSES_ROOT\\.sod", "", "ActuateSpreadsheetDesign");
            JNIMethods.setRegStringValue("HKEY_CLASSES_ROOT\\.sod", "Content Type", "application/espreadsheet");
          }
        }
      }
    }
  }
  
  private void showGettingStartedDlg() {
    
    try {
      // Uses the oldest frame as the dialog owner. An opt-out disables the dialog in preferences,
      // and any exception is logged so startup is not interrupted.
      if (Designer.getInstance().numFrames() > 0) {
        final DesignFrame f = Designer.getInstance().getDesignFrameIndexFromOldest(0);
        if (f != null && ensurePreferences().wantsGettingStartedDialog()) {
          final GettingStartedDlg dlg = new GettingStartedDlg(f);
          dlg.show();
          if (dlg.isOptOut()) {
            ensurePreferences().setWantsGettingStartedDialog(false);
          }
        }
      }
    } catch (Throwable t) {
      s_logger.logException(t);
    }
  }
  
  public Editor getDesign(final String path) {
    // The path is not canonicalized here, so a match depends on the string matching the stored
    // workbook name as a File path.
    final DesignFrame frame = m_frames.get(new File(path));
    return frame != null ? frame.getDesign() : null;
  }
  
  // Allows test cases to access objects that we normally might
  // not want to expose through the public API.
  public class TestCaseAPI {
    public int getDesignFrameCount() {
      return Designer.this.m_frames.size();
    }
    public DesignFrame getDesignFrame(int index) {
      return Designer.this.m_frames.get(index);
    }
    public DesignFrame getDesignFrame(File f) {
      return Designer.this.m_frames.get(f);
    }
  }
  /**
   * Returns a new view on each call; the view reads the live frame list.
   */
  public TestCaseAPI getTestCaseAPI() {
    return new TestCaseAPI();
  }
  
  static public class NewFileAction implements Runnable {

    public NewFileAction() {
    }

    public void run() {
      // Shows or creates an empty frame, as a menu-style action.
      Designer.getInstance().ensureVanillaFrame();
    }
  }

  static public class OpenFileAction implements Runnable {
    final private String m_fileName;

    OpenFileAction(final String fileName) {
      m_fileName = fileName;
    }

    public void run() {
      // Guarantees a frame at index 0 to initiate the open, then opens the file with type 20.
      Designer.getInstance().ensureAtLeastOneFrame();
      Designer.getInstance().ensureFileIsVisible(Designer.getInstance().m_frames.get(0), m_fileName, "", (short) 20);
    }
  }

  
  /**
   * Receives prompts from DocumentHelper.create during read. Each hook returns to let the open
   * continue or throws DocumentCancelException, or the user-cancel variant, to abort it. read
   * checks obsoleteMetadata after the book is built.
   */
  private class DesignerDocumentOpenCallback extends DocumentOpenCallbackPvt {
    
    
    private final DesignFrame targetFrame;
    private final DesignFrame initiatingFrame;
    private final Group group;
    private final File designFile;
    public boolean obsoleteMetadata; 
    
    public DesignerDocumentOpenCallback (DesignFrame targetFrame, DesignFrame initiatingFrame, Group group, File designFile) {
      this.targetFrame = targetFrame;
      this.initiatingFrame = initiatingFrame;
      this.group = group;
      this.designFile = designFile;
      obsoleteMetadata = false;
    }

    protected boolean isReadQueryCache() {
      return true;
    }
    
    /**
     * Loops until the password is accepted. A null from the dialog aborts the open, and each
     * rejected password shows the access-denied message and asks again.
     */
    protected void getOpenPassword(final String name, final DocumentOpenCallback.Password passwordAction) throws DocumentCancelException {
      
      final String title = Designer.getInstance().ensureResources().getString(1073741983);
      final String verbage = Designer.getInstance().ensureResources().getString(1073741986);
      final String passwordLabel = Designer.getInstance().ensureResources().getString(1073741984);
      
      while (true) {
        String bstr = PasswordDlg.getPassword(targetFrame, Designer.getInstance().ensureGroup(),
            title, verbage, passwordLabel);
        
        if (bstr == null)
          throw new DocumentCancelException();
        
        try {
          passwordAction.submitPassword(bstr);
          return;
        } catch (AccessDeniedException ade) {
          initiatingFrame.showMessage(F1Exception.getMessage((short) 64, group, group.getUILocale()));
        }
      }

    }
    
    /**
     * Works like the open-password loop, except that an empty string ends the prompt without
     * submitting a password.
     */
    protected void getModifyPassword(final String name, final DocumentOpenCallback.Password passwordAction) throws DocumentCancelException {
      
      final String title =      Designer.getInstance().ensureResources().getString(1073741983);
      final String verbage =    Designer.getInstance().ensureResources().getString(1073741987);
      final String help =       Designer.getInstance().ensureResources().getString(1073741988);
      final String passwordLabel = Designer.getInstance().ensureResources().getString(1073741984);
      final String deny =       Designer.getInstance().ensureResources().getString(1073741989);
      final char   denyMnemonic = Designer.getInstance().ensureResources().getChar(1073741989);
      
      while (true) {
        String bstr = PasswordDlg.getPassword(targetFrame, group,
            title, verbage, name, 
            help, passwordLabel, deny, denyMnemonic);
        
        if (bstr == null)
          throw new DocumentCancelException();
        
        if (bstr.equals(""))
          break;
        
        try {
          passwordAction.submitPassword(bstr);
        } catch (AccessDeniedException ade) {
          initiatingFrame.showMessage(F1Exception.getMessage((short) 64, group, group.getUILocale()));
          continue;
        }
        
        break;
      }

    }
    
    /**
     * Returns a buffered stream over the design's cache file when that file exists, or null when
     * it does not. A FileNotFoundException from the lookup becomes an IOException carrying a
     * resource message.
     */
    public InputStream getCacheStream() throws IOException {
      File cacheFile;
      try {
        cacheFile = Workspace.getCacheFile(designFile, false);
      } catch (final FileNotFoundException fe) {
        throw new IOException(Designer.getInstance().ensureResources().getString(1073741929));
      }
      
      if (cacheFile != null && cacheFile.exists()) {
        return new BufferedInputStream(new FileInputStream(cacheFile));
      }
      return null;
    }
    
    protected DocumentModifier notifyFinished(DocumentType docType) throws DocumentCancelException {
      
      DocumentModifier result = null;
      
      // Executable documents ask for confirmation and then open read-only. Instance documents show
      // a message and cancel. Any other type returns no modifier.
      if (DocumentHelper.isExecutable(docType)) {
        showConfirmMessage(Designer.getInstance().ensureResources().getString(1073741939));
        // executable documents are opened read-only
        result = new DocumentModifier() {
          public boolean isReadOnly() {
            return true;
          }
        };
        
      } else {
        if (DocumentHelper.isInstance(docType)) {
          
          OptionPane.showMessageDialog(initiatingFrame, Designer.getInstance().ensureResources().getString(1073741938),
              initiatingFrame.getApplicationName(), 2);
          
          throw new UserDocumentCancelException();
        }
      }
      return result;
    }
    
    protected void notifyObsoleteData(int obsoleteDataFlags, boolean isDataSetCacheObsolete) throws DocumentCancelException {

      StringBuffer message = new StringBuffer();

      // Bit 1 adds a message only when the data set cache is not itself obsolete, and bit 2 adds
      // another after a blank line. For example, flags 3 with a current cache show both texts in
      // one confirmation, while an empty message skips it.
      if ((obsoleteDataFlags & 1) > 0 && isDataSetCacheObsolete == false) {
        message.append(Designer.getInstance().ensureResources().getString(1073741935));
      }

      if ((obsoleteDataFlags & 2) > 0) {
        StringHelpers.appendWithSeparator(message, "\n\n", Designer.getInstance().ensureResources().getString(1073741936));
      }

      showConfirmMessage(message.toString());
      
      // Bit 4 asks a yes/no/cancel question; yes sets obsoleteMetadata so read refreshes the
      // metadata, and cancel aborts the open.
      if ((obsoleteDataFlags & 4) != 0) {
        this.obsoleteMetadata = showYesNoCancelMessage(Designer.getInstance().ensureResources().getString(1073741937));
      }
    }
    
    protected void notifyUnsupportedFeatures(EUnsupportedFeature[] features, boolean isFullVersion) throws DocumentCancelException {
 
      // Shows the unsupported-feature list; cancelling that dialog aborts the open.
      UnsupportedFeatureDlg warning = new UnsupportedFeatureDlg(initiatingFrame, features);
      warning.setVisible(true);
            
      if (warning.wasCanceled())
        throw new DocumentCancelException();

    }
    
    /**
     * Show a confirmation message to the user, throwing
     * a UserDocumentCancelException if they don't want to continue.
     *
     * @param message empty to skip the confirmation.
     */
    private void showConfirmMessage(final String message)
    throws UserDocumentCancelException {
      if (message.length() > 0) {
        final int answer = OptionPane.showConfirmDialog(initiatingFrame, message,
            initiatingFrame.getApplicationName(), 2,
            3);
        // Any answer other than 0 cancels the open.
        if (answer != 0) {
          throw new UserDocumentCancelException();
        }
      }
    }

    private boolean showYesNoCancelMessage(final String message) throws UserDocumentCancelException {
      
      final int answer = OptionPane.showConfirmDialog(initiatingFrame, message,
          initiatingFrame.getApplicationName(), 1,
          3);
      
      // Answer 2 aborts the open, 0 returns true, and any other answer returns false.
      if (answer == 2)
        throw new UserDocumentCancelException();
      
      return answer == 0;

    }

  }
  
  
  /**
   * Context used for every document opened here: any non-null document counts as being designed,
   * exclusive file access is requested, and documents are identified by their instance GUID.
   */
  private class ApplicationContext extends com.f1j.ss.ApplicationContext {
    
    @Override
    public boolean isDesigning(final Document doc) {
      return doc != null;
    }
    
    @Override
    public boolean wantExclusiveAccessToDocumentFiles() {
      return true;
    }
    
    @Override
    protected String getContextId(final Document doc) {
      return doc.getInstanceGUID();
    }
  }
}
