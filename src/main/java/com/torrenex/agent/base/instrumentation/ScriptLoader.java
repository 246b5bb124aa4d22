/*
 * Turns a user script into a loaded class at run time. compile wraps the script text in the source
 * of a class implementing LoadedScript (one describe method) or CompiledScript (handle, onValue,
 * onException and run, each with the same body). It compiles that source in memory with the system
 * Java compiler, against a class path built from the loader chain and the agent's own location. It
 * then loads the result through a fresh class loader that sends agent classes to the agent's
 * loader. load and loadAction create an instance through the public no-argument constructor, and
 * each compile takes a new class name from a shared counter.
 */
package com.torrenex.agent.base.instrumentation;

import com.torrenex.agent.base.util.CompiledScript;
import com.torrenex.agent.base.util.LoadedScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles user scripts with the JDK's compiler. A script is the body of the callback method: an
 * expression (for scripts that name a call) or statements. In every callback the same names are
 * in scope: context, c, this0, values, value, exception; those a callback does not receive are
 * null. The class is loaded by a loader that sees the given class loader's classes and the
 * agent's.
 */
public class ScriptLoader {
    /**
     * Shared by all compiles: the first script is named TorrenexScript1, the next TorrenexScript2,
     * and so on.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Fully qualified so the generated source needs no import; each callback takes a context of
     * this type as its first parameter.
     */
    private static final String CTX = "com.torrenex.agent.base.instrument.runtime.InvocationContext";

    /**
     * A script that names a call: an expression, or statements that return the name.
     */
    public static LoadedScript load(String script, ClassLoader loader) throws Exception {
        // The generated class declares no constructor, so getConstructor finds the compiler's
        // default public one.
        return (LoadedScript) compile(script, loader, true).getConstructor().newInstance();
    }

    /**
     * A script run by a trigger action: statements.
     */
    public static CompiledScript loadAction(String script, ClassLoader loader) throws Exception {
        return (CompiledScript) compile(script, loader, false).getConstructor().newInstance();
    }

    /**
     * describer picks the LoadedScript shape, which yields a name; false picks the CompiledScript
     * shape, which only runs statements.
     */
    private static Class<?> compile(String script, ClassLoader loader, boolean describer) throws Exception {
        String name = "TorrenexScript" + counter.incrementAndGet();
        String body = script.trim();
        // A body that does not end in ; or } gets one added, e.g. "x = 1" becomes "x = 1;", so a
        // bare expression also compiles as a statement in the action case.
        String statements = body.endsWith(";") || body.endsWith("}") ? body : body + ";";
        StringBuilder src = new StringBuilder();
        if (describer) {
            // String and char literals are first collapsed to "" so that a return inside quotes
            // does not count, and the lookarounds accept return only as a whole word, so
            // returnValue or $return do not match.
            boolean hasReturn = body.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'", "\"\"").matches("(?s).*(?<![\\w$])return(?![\\w$]).*");
            // Without return the body is taken as one expression whose result becomes the name:
            // null stays null, anything else gives its toString.
            String describeBody = hasReturn ? statements : "Object _r = (" + body + "); return _r == null ? null : _r.toString();";
            src.append("public class ").append(name).append(" implements ").append(LoadedScript.class.getName()).append(" {\n");
            // value and exception are declared as null locals so that every script can name them
            // even though describe does not receive them.
            src.append(" public String describe(").append(CTX).append(" context, Class<?> c, Object this0, Object[] values) throws Exception {\n")
                    .append("  Object value = null; Throwable exception = null;\n  ").append(describeBody).append("\n }\n}\n");
        } else {
            src.append("public class ").append(name).append(" implements ").append(CompiledScript.class.getName()).append(" {\n");
            // Each of the four callbacks repeats the whole script and declares as null the names
            // its parameters do not supply, so a script must compile in all four scopes.
            src.append(" public void handle(").append(CTX).append(" context, Object this0, Object[] values) throws Exception {\n")
                    .append("  Class<?> c = null; Object value = null; Throwable exception = null;\n  ").append(statements).append("\n }\n");
            src.append(" public void onValue(").append(CTX).append(" context, Object value) throws Exception {\n")
                    .append("  Class<?> c = null; Object this0 = null; Object[] values = null; Throwable exception = null;\n  ")
                    .append(statements).append("\n }\n");
            src.append(" public void onException(").append(CTX).append(" context, Throwable exception) throws Exception {\n")
                    .append("  Class<?> c = null; Object this0 = null; Object[] values = null; Object value = null;\n  ")
                    .append(statements).append("\n }\n");
            src.append(" public void run(").append(CTX).append(" context) throws Exception {\n")
                    .append("  Class<?> c = null; Object this0 = null; Object[] values = null; Object value = null; Throwable exception = null;\n  ")
                    .append(statements).append("\n }\n}\n");
        }

        // Null when the running JVM has no compiler available to ToolProvider, in which case no
        // script can be loaded.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler available (a JDK is required for scripts)");
        }
        StandardJavaFileManager std = compiler.getStandardFileManager(null, null, null);
        final Map<String, ByteArrayOutputStream> classes = new HashMap<>();
        // Class files go to memory: each output class, including any nested or anonymous class the
        // script declares, gets its own buffer keyed by binary name, which findClass below reads.
        ForwardingJavaFileManager<StandardJavaFileManager> fm = new ForwardingJavaFileManager<StandardJavaFileManager>(std) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(className, out);
                        return out;
                    }
                };
            }
        };
        // The source is served straight from the StringBuilder, and the URI's file name matches
        // the public class name as javac requires.
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return src;
            }
        };
        List<String> options = new ArrayList<>();
        options.add("-classpath");
        options.add(classPath(loader));
        StringWriter diagnostics = new StringWriter();
        // Compiler messages are written to diagnostics, so the exception thrown on failure carries
        // them.
        boolean ok = compiler.getTask(diagnostics, fm, null, options, null, Collections.singletonList(source)).call();
        try {
            // Closing only releases the file manager; the compiled bytes stay in the classes map.
            fm.close();
        } catch (IOException e) {
            // ignore
        }
        if (!ok) {
            throw new IllegalArgumentException("Script does not compile: " + diagnostics);
        }
        ClassLoader agentLoader = ScriptLoader.class.getClassLoader();
        // With a null loader the agent's loader becomes the parent, so the script sees what the
        // agent sees.
        ClassLoader parent = loader == null ? agentLoader : loader;
        ClassLoader scriptLoader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                // Only classes this compile produced are defined here; any other name the parent
                // did not find is tried in the agent's loader.
                ByteArrayOutputStream bytes = classes.get(className);
                if (bytes != null) {
                    byte[] b = bytes.toByteArray();
                    return defineClass(className, b, 0, b.length);
                }
                return Class.forName(className, false, agentLoader);
            }

            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Agent classes go to the agent's loader before parent delegation, so the script
                // implements the same LoadedScript or CompiledScript class that the casts in load
                // and loadAction use.
                if (className.startsWith("com.torrenex.agent.")) {
                    return Class.forName(className, false, agentLoader);
                }
                return super.loadClass(className, resolve);
            }
        };
        // Passing true initializes the class now, so static initializer errors surface here rather
        // than at first use.
        return Class.forName(name, true, scriptLoader);
    }

    private static String classPath(ClassLoader loader) {
        // Starts from the JVM's class path, then appends each URL of each URLClassLoader up the
        // parent chain that converts to a local file, then the agent's location.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path", ""));
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) l).getURLs()) {
                    try {
                        // A URL that is not a file URL makes new File(URI) throw, and that URL is
                        // left out.
                        cp.append(File.pathSeparator).append(new File(url.toURI()).getPath());
                    } catch (Exception e) {
                        // not a local file: skipped
                    }
                }
            }
        }
        try {
            // A missing code source or location also lands in the catch, leaving the agent off the
            // path.
            String agent = new File(ScriptLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            cp.append(File.pathSeparator).append(agent);
        } catch (Exception e) {
            // no code source: the class path alone is used
        }
        return cp.toString();
    }
}
