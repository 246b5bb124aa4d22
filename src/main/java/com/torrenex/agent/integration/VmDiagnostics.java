/*
 * Produces a heap class histogram and a thread dump of the running JVM. Each first uses
 * DiagnosticCommands when both commands are reported supported, and falls back to the attach API
 * through NativeAgentLoader.invokeAttachMethod on any failure or when they are unsupported.
 * Histogram text from either source goes through one line parser, while thread dump text ends up
 * as UTF-8 bytes in a DumpStream. Both public methods are synchronized on the class.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.ErrorLog;
import com.torrenex.agent.message.HeapHistogramEntry;
import com.torrenex.agent.util.Comparisons;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VmDiagnostics {
    
    private static final String GC_HISTOGRAM_COMMAND = "gcClassHistogram";
    private static final String THREAD_PRINT_COMMAND = "threadPrint";
    private static final String[] NO_ARGS = new String[0];
    /**
     * The same "-l" option is passed on the attach path in fillThreadDumpRemote.
     */
    private static final String[] THREAD_PRINT_ARGS = new String[] {"-l"};
    /**
     * Evaluated once, and true only if both commands are supported.
     */
    private static final boolean nativeSupported = DiagnosticCommands.isSupported(new String[] {GC_HISTOGRAM_COMMAND,
            THREAD_PRINT_COMMAND});

    public static synchronized List<HeapHistogramEntry> heapHistogram() throws IOException {
        List<HeapHistogramEntry> result = new ArrayList<HeapHistogramEntry>();
        if (nativeSupported) {
            try {
                String propstr = DiagnosticCommands.execute(GC_HISTOGRAM_COMMAND, NO_ARGS);
                parseHeapHistogram(new StringReader(propstr), result);
            } catch (Throwable t) {
                ErrorLog.log(t);
                // Partial entries are discarded so the fallback does not mix its results with
                // them.
                result.clear();
                // Attach failures are only logged, so the returned list may be empty.
                loadHeapHistogramRemote(result);
            }
        } else {
            loadHeapHistogramRemote(result);
        }
        return result;
    }

    private static void loadHeapHistogramRemote(final List<HeapHistogramEntry> result) {
        try {
            // The method takes one Object[] argument, here an empty one. The returned stream is
            // parsed inside the handler while the attach call is still active.
            NativeAgentLoader.invokeAttachMethod("heapHisto", new Class[] {Object[].class}, new Object[]{new Object[0]},
                new NativeAgentLoader.ResultHandler() {
                    @Override
                    public void handle(Object o) throws Exception {
                        parseHeapHistogram(new BufferedReader(
                                new InputStreamReader((InputStream)o, "UTF-8")),
                                result);
                    }
                });
        } catch (Throwable t) {
            ErrorLog.log(t);
        }
    }

    /**
     * Lines up to the first one starting with "-" are treated as header. Each later line is split
     * on spaces: the first token is skipped, then come the instance count, size and class name.
     * For example, "1:  120  4800  java.lang.String" gives count 120, size 4800 and class
     * java.lang.String. A line that fails to parse is logged and skipped.
     */
    private static void parseHeapHistogram(Reader r, List<HeapHistogramEntry> result) throws IOException {
        BufferedReader br = new BufferedReader(r);
        try {
            String line = br.readLine();
            // entries follow the separator line that starts with "-"
            boolean head = false;
            while (line != null) {
                if (head) {
                    try {
                        StringTokenizer st = new StringTokenizer(line.trim(), " ");
                        if (st.hasMoreTokens()) {
                            HeapHistogramEntry n = new HeapHistogramEntry();
                            st.nextToken();
                            if (st.hasMoreTokens()) {
                                n.setInstanceCount(Long.parseLong(st.nextToken()));
                                if (st.hasMoreTokens()) {
                                    n.setSize(Long.parseLong(st.nextToken()));
                                    if (st.hasMoreTokens()) {
                                        n.setClassName(st.nextToken());
                                    }
                                }
                            }
                            // Shorter lines leave fields unset, and isValid decides whether such
                            // an entry is kept.
                            if (n.isValid()) {
                                result.add(n);
                            }
                        }
                    } catch (Throwable t) {
                        ProtocolConstants.logError("error creating heap histogram", t, false);
                    }
                } else {
                    if (line.startsWith("-")) {
                        head = true;
                    }
                }
                line = br.readLine();
            }
        } finally {
            // Closing the reader also closes the stream it wraps, including the attach result
            // stream.
            br.close();
        }
    }

    public static synchronized DumpStream threadDump() {
        final DumpStream out = new DumpStream();
        if (nativeSupported) {
            try {
                String result = DiagnosticCommands.execute(THREAD_PRINT_COMMAND, THREAD_PRINT_ARGS);
                // The flush is needed because the writer buffers, and without it the bytes would
                // not reach out.
                PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                w.append(result);
                w.flush();
            } catch (Throwable t) {
                ErrorLog.log(t);
                // Drops any partial bytes before the fallback writes.
                out.reset();
                fillThreadDumpRemote(out);
            }
        } else {
            fillThreadDumpRemote(out);
        }
        return out;
    }

    private static void fillThreadDumpRemote(final DumpStream out) {
        try {
            NativeAgentLoader.invokeAttachMethod("remoteDataDump", new Class[]{Object[].class},
                new Object[]{new Object[]{ "-l" }},
                new NativeAgentLoader.ResultHandler() {
                    @Override
                    public void handle(Object result) throws Exception {
                        BufferedInputStream in = new BufferedInputStream((InputStream)result);
                        try {
                            Comparisons.copy(in, out, Long.MAX_VALUE);
                        } finally {
                            // The attach result stream is closed even when copying fails.
                            in.close();
                        }
                    }
                });
        } catch (Throwable t) {
            ErrorLog.log(t);
        }
    }

    /**
     * Because getBuffer returns the backing array, it can be longer than the data, and only the
     * first size() bytes are content.
     */
    public static class DumpStream extends ByteArrayOutputStream {
        // returns the internal buffer without copying
        public byte[] getBuffer() {
            return buf;
        }
    }
    
}
