/*
 * Debug timing helper that keeps named Timer objects in a process-wide synchronized map and writes
 * tagged lines through a lazily created data Logger. A caller fetches a Timer by label and calls
 * log, which formats the timer and passes it to the static log. Formatting a timer also toggles it
 * between running and stopped. Nothing is written unless Java assertions are enabled, because each
 * write runs inside an assert statement.
 */
package com.f1j.data;

import com.obvivio.util.ElapsedTime;
import com.f1j.util.Obj;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Performance meter for debugging.
 */
public class Performance {

  private final static String kPerformance = "Performance";
  
  protected static com.obvivio.util.Logger s_logger;
  
  /**
   * Creates the package's own Logger on first use and hands back the same instance after that.
   */
  public static com.obvivio.util.Logger getLogger() {
    if (s_logger == null) {
      s_logger = new Logger();
    }
    return s_logger;
  }

  public static class Timer extends ElapsedTime {
    Timer(String label) {
      m_label = label;
    }
    
    String getLabel() {
      return m_label;
    }
    
    public Timer log() {
      return log("");
    }
    
    public Timer log(String tag) {
      m_tag = tag;
      Performance.log(this);
      return this;
    }
    
    public void remove() {
      Performance.removeTimer(getLabel());
    }
    
    /**
     * Formatting has a side effect: each call flips the timer, so two log calls measure one
     * interval.
     */
    public String toString() {
      toggleState();
      
      StringBuffer s = new StringBuffer(m_label);
      
      if (m_tag != null && m_tag.length() > 0) {
        s.append(':');
        s.append(m_tag);
      }
        
      s.append(" - ");
      s.append(Integer.toString(m_count));
      s.append(':');
      s.append(m_state);
      s.append(':');
      s.append(super.toString());
      
      return s.toString();
    }
    
    /**
     * m_state starts as null, so the first call begins timing, sets "start" and makes m_count 1.
     * The second call ends timing and sets "stop". The third call starts again, with m_count 2.
     */
    private void toggleState() {
      if (m_state != kStart) {
        begin();
        m_state = kStart;
        ++m_count;
      }
      else {
        end();
        m_state = kStop;
      }
    }
    
    String m_label;
    int m_count;
    String m_state;
    String m_tag;
  }
  
  private final static String kStart = "start";
  private final static String kStop = "stop";
  
  public static Timer getTimer(String label) {
    // Locking the map makes the lookup and the insert a single step, so two threads asking for a
    // new label get the same Timer.
    synchronized (s_timers) {
      Timer timer = (Timer) s_timers.get(label);
      
      if (timer == null) {
        timer = new Timer(label);
        s_timers.put(label, timer);
      }
      
      return timer;
    }
  }
  
  public static void removeAllTimers() {
    s_timers.clear();
  }
  
  public static Timer removeTimer(String label) {
    return (Timer) s_timers.remove(label);
  }
  
  /**
   * Builds "Performance:thread:ticks:tag". For example, thread "main" and tag "load" give
   * "Performance:main:<tick count>:load".
   */
  private static String buildString(String tag) {
    StringBuffer s = new StringBuffer(kPerformance);

    s.append(':');
    s.append(Thread.currentThread().getName());
    s.append(':');
    s.append(Long.toString(Obj.getTickCount()));
    s.append(':');
    s.append(tag);

    return s.toString();
  }

  /**
   * A null tag is logged as "default".
   */
  public static void log(Object tag) {
    log(tag == null ? "default" : tag.toString());
  }

  public static void log(String tag) {
    // The write happens only when assertions are enabled, since the call sits inside an assert.
    assert getLogger().info(buildString(tag));
  }
  
  public final static Map s_timers = Collections.synchronizedMap(new HashMap());
}
