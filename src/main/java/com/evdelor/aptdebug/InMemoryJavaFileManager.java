/*
 * Keeps every file that javac or an annotation processor writes in an in-memory map, and forwards
 * all other calls to the wrapped standard file manager. Both output methods turn their arguments
 * into a path and pass it to output(). output() keys each file by a mem URI made from the location
 * name and that path. A repeated request for the same URI returns the existing object and its
 * buffer. The map keeps the order in which files were first requested, and the two getters read
 * from it.
 */
package com.evdelor.aptdebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * Forwards to the standard file manager, but keeps the output files in memory.
 */
class InMemoryJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    /**
     * A LinkedHashMap is used so that getOutputFiles lists files in the order they were first
     * requested.
     */
    private Map<URI, JavaFileObject> outputFiles = new LinkedHashMap<>();

    InMemoryJavaFileManager(StandardJavaFileManager fileManager) {
        super(fileManager);
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling) {
        // Dots in the class name become slashes and the kind's extension is appended, so "a.b.Foo"
        // with SOURCE gives "a/b/Foo.java".
        return output(location, className.replace('.', '/') + kind.extension, kind);
    }

    @Override
    public FileObject getFileForOutput(Location location, String packageName, String relativeName, FileObject sibling) {
        String path = packageName.isEmpty() ? relativeName : packageName.replace('.', '/') + "/" + relativeName;
        return output(location, path, Kind.OTHER);
    }

    List<JavaFileObject> getGeneratedSources() {
        return outputFiles.values().stream().filter(file -> file.getKind() == Kind.SOURCE).toList();
    }

    List<JavaFileObject> getOutputFiles() {
        return List.copyOf(outputFiles.values());
    }

    private JavaFileObject output(Location location, String path, Kind kind) {
        return outputFiles.computeIfAbsent(URI.create("mem:///" + location.getName() + "/" + path), uri -> new SimpleJavaFileObject(uri, kind) {

            // There is one buffer per URI, and closing a ByteArrayOutputStream has no effect, so
            // the bytes stay readable after the writer is closed.
            private ByteArrayOutputStream content = new ByteArrayOutputStream();

            @Override
            public OutputStream openOutputStream() {
                // The same buffer is returned on every call, so opening the file a second time
                // appends to the earlier bytes rather than replacing them.
                return content;
            }

            @Override
            public InputStream openInputStream() {
                // Each call wraps a fresh snapshot of the bytes, so every read starts at the first
                // byte.
                return new ByteArrayInputStream(content.toByteArray());
            }

            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // This decodes with the platform default charset, and the ignoreEncodingErrors
                // flag is not used.
                return content.toString();
            }
        });
    }
}
