package com.f1j.util;

import com.obvivio.util.IndirectInputStream;
import com.obvivio.util.IndirectOutputStream;
import com.obvivio.util.ThreadLocalStack;
import com.obvivio.util.ref.DefaultedGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * SystemStreamManager provides a replacement for System.in, System.out,
 * and System.err that allows multiple threads to use different streams.
 * The standard stream objects are replaced with
 * IndirectInputStream/IndirectOutputStream, and the output ones are wrapped
 * in a java.io.PrintStream. Each indirect stream forwards to the top of a
 * per-thread stack, falling back to the original system stream.
 */
public class SystemStreamManager {

    static final ThreadLocalStack m_outStack = new ThreadLocalStack(System.out);
    static final ThreadLocalStack m_errStack = new ThreadLocalStack(System.err);
    static final ThreadLocalStack m_inStack = new ThreadLocalStack(System.in);

    static IndirectOutputStream m_out = new IndirectOutputStream(
            new DefaultedGetter(m_outStack.getPeekReference(), System.out));

    static IndirectOutputStream m_err = new IndirectOutputStream(
            new DefaultedGetter(m_errStack.getPeekReference(), System.err));

    static IndirectInputStream m_in = new IndirectInputStream(
            new DefaultedGetter(m_inStack.getPeekReference(), System.in));

    static {
        // Route the system streams through the per-thread stacks
        System.setOut(new PrintStream(m_out));
        System.setErr(new PrintStream(m_err));
        System.setIn(m_in);
    }

    public static void init() {
    } // Loads the class, which installs the streams

    public static void pushOut(OutputStream out) {
        m_outStack.push(out);
    }

    public static void pushErr(OutputStream err) {
        m_errStack.push(err);
    }

    public static void pushIn(InputStream in) {
        m_inStack.push(in);
    }

    public static OutputStream popOut() {
        return (OutputStream) m_outStack.pop();
    }

    public static OutputStream popErr() {
        return (OutputStream) m_errStack.pop();
    }

    public static InputStream popIn() {
        return (InputStream) m_inStack.pop();
    }
}
