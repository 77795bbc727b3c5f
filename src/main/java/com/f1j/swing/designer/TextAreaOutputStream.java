/*
 * Turns bytes written to an OutputStream into text in a read-only, monospaced text area. Bytes
 * collect in a buffer. A newline byte or a flush sends the buffered text to the Window, empties
 * the buffer, and notifies each registered OnOutputListener.
 */
package com.f1j.swing.designer;

import com.f1j.util.Locale;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

public class TextAreaOutputStream extends OutputStream
{

   private final ByteArrayOutputStream m_bufferStream;
   private final Window m_window;

   private final List m_onOutputListeners = new ArrayList();

   public TextAreaOutputStream()
   {
      m_window = new Window();
      m_bufferStream = new ByteArrayOutputStream(1024);
   }

   public void write(int byte_) throws IOException
   {
      m_bufferStream.write(byte_);
      // 0x0A is line feed, so each line appears as soon as it ends. Partial lines wait for flush
      // or the next newline.
      if (byte_ == 0x0A)
      {
         sendBuffer();
      }
   }

   public void flush() throws IOException
   {
      sendBuffer();
   }

   void sendBuffer()
   {
      // ByteArrayOutputStream.toString() decodes with the platform default charset.
      final String contents = m_bufferStream.toString();
      m_window.append(contents);
      m_bufferStream.reset();
      // Listeners run after the append, so they see the new contents.
      notifyOnOutputListeners();
   }

   public void close() throws IOException
   {
      super.close();
   }

   public void addOnOutputListener(OnOutputListener listener)
   {
      m_onOutputListeners.add(listener);
   }

   public void removeOnOutputListener(OnOutputListener listener)
   {
      m_onOutputListeners.remove(listener);
   }

   public void clearContents()
   {
      m_window.setText("");
   }

   Window getWindow()
   {
      return m_window;
   }

   private void notifyOnOutputListeners()
   {
      // Iterates by index while holding the list's monitor.
      synchronized (m_onOutputListeners)
      {
         for (int i = 0; i < m_onOutputListeners.size(); i++)
         {
            OnOutputListener listener = (OnOutputListener) m_onOutputListeners.get(i);
            listener.hadOutput(this);
         }
      }
   }

   public class Window extends JTextArea
   {

      Window()
      {
         setEditable(false);
         setFont(getMonospacedFont());
      }

      public void append(String str)
      {
         super.append(str);
         // Moves the caret to the end so the area scrolls to the newest output.
         setCaretPosition(getDocument().getLength());
         repaint();
      }
   }

   public interface OnOutputListener
   {
      void hadOutput(TextAreaOutputStream source);
   }

   private static Font getMonospacedFont()
   {
      // Takes the fixed-width font family for the UI locale, plain style, 14 point.
      return new Font(Locale.getFixedCharWidthFont(Designer.getInstance().ensureGroup().getUILocale()), Font.PLAIN, 14);
   }

}
