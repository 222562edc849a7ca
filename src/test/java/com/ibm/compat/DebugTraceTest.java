/*
 * Checks that reading at the end of a ByteBufferInputStream prints a trace line to System.out only
 * when the tls.debug property is set. Each run sets or clears the property, loads the class afresh
 * in a new class loader and captures standard output. Both the property and System.out are
 * restored afterwards.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** The stream's tracer is made when its class loads, so each case loads it afresh. */
class DebugTraceTest {

    @Test
    void readPastTheEndIsTracedOnlyWhenTlsDebugIsSet() throws Exception {
        assertEquals("", traceOfReadAtEnd(null));
        // the trace message is a hidden (blank) string: the trace is an empty line
        assertEquals(System.lineSeparator(), traceOfReadAtEnd("all"));
    }

    private static String traceOfReadAtEnd(String value) throws Exception {
        String saved = System.getProperty("tls.debug");
        PrintStream savedOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The loader's parent is the platform loader, not the application loader, so the class is
        // loaded again from its own location instead of being reused. Its tracer then reads the
        // property as it is now.
        URL classes = ByteBufferInputStream.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            setProperty(value);
            System.setOut(new PrintStream(captured, true));
            InputStream in = (InputStream) loader.loadClass(ByteBufferInputStream.class.getName())
                    .getConstructor(ByteBuffer.class).newInstance(ByteBuffer.allocate(0));
            // A read from an empty buffer returns a negative value, which is the end-of-stream
            // case that gets traced.
            assertTrue(in.read(new byte[1], 0, 1) < 0);
        } finally {
            System.setOut(savedOut);
            // Restoring the saved value, or clearing the property when there was none, keeps the
            // setting from leaking into other tests.
            setProperty(saved);
        }
        return captured.toString();
    }

    private static void setProperty(String value) {
        if (value == null) {
            System.clearProperty("tls.debug");
        } else {
            System.setProperty("tls.debug", value);
        }
    }
}
