/*
 * Runs the platform Java compiler over the given source objects in annotation-processing-only
 * mode, using the chosen processors, and captures what those processors produce. A builder
 * collects options and processors. Then build creates a task whose file manager is an in-memory
 * wrapper, runs it, and snapshots generated sources, output files and diagnostics into a Result
 * before closing the manager. Each build call makes a fresh task and manager, but the options and
 * processors lists are shared across calls on the same builder.
 */
package com.evdelor.aptdebug;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.processing.Processor;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class APTCompiler {

    private List<String> options = new ArrayList<>();
    private List<Processor> processors = new ArrayList<>();

    private APTCompiler() {
        // The -proc:only flag makes javac run annotation processing without compiling classes;
        // options added later go after it and cannot remove it.
        options.add("-proc:only");
    }

    /**
     * Creates a new compiler
     *
     * @return a new compiler
     */
    public static APTCompiler newCompiler() {
        return new APTCompiler();
    }

    /**
     * Compiler options
     *
     * @param options options
     * @return the compiler
     */
    public APTCompiler withCompilerOptions(String... options) {
        // Appends rather than replaces, so repeated calls accumulate options, duplicates included.
        this.options.addAll(Arrays.asList(options));
        return this;
    }

    /**
     * Annotations processor
     *
     * @param processors processors
     * @return the compiler
     */
    public APTCompiler processedWith(Processor... processors) {
        this.processors.addAll(Arrays.asList(processors));
        return this;
    }

    /**
     * Build the files
     *
     * @param javaFileObjects the files
     * @return the result
     */
    public Result build(JavaFileObject... javaFileObjects) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnosticCollector = new DiagnosticCollector<>();
        StandardJavaFileManager standardFileManager = compiler.getStandardFileManager(diagnosticCollector, Locale.getDefault(), Charsets.UTF_8);
        InMemoryJavaFileManager memoryJavaFileManager = new InMemoryJavaFileManager(standardFileManager);

        JavaCompiler.CompilationTask task = compiler.getTask(null, memoryJavaFileManager, diagnosticCollector, options, null, Arrays.asList(javaFileObjects));
        // Setting processors explicitly means javac uses only these, instead of discovering
        // processors on the classpath.
        task.setProcessors(processors);
        try {
            // The boolean outcome is discarded; errors surface only through the collected
            // diagnostics in the Result.
            task.call();

            // The Result reads its lists from the manager here, before the finally block closes
            // it.
            return new Result(memoryJavaFileManager, diagnosticCollector.getDiagnostics());
        } finally {
            try {
                // A failure to close is swallowed so it cannot replace the returned result or an
                // exception thrown by the task.
                memoryJavaFileManager.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    public class Result {

        private List<JavaFileObject> generatedSources;
        private List<Diagnostic<? extends JavaFileObject>> diagnostics;
        private List<JavaFileObject> outputFiles;

        private Result(InMemoryJavaFileManager memoryJavaFileManager, List<Diagnostic<? extends JavaFileObject>> diagnostics) {
            this.generatedSources = memoryJavaFileManager.getGeneratedSources();
            this.outputFiles = memoryJavaFileManager.getOutputFiles();
            // Diagnostics are copied into an immutable list, so later changes to the collector do
            // not affect this Result.
            this.diagnostics = ImmutableList.copyOf(diagnostics);
        }

        /**
         * Get all the generated source files
         *
         * @return the generated source files
         */
        public List<JavaFileObject> getGeneratedSources() {
            return generatedSources;
        }

        /**
         * The diagnostics of the compilation
         *
         * @return the diagnostics
         */
        public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
            return diagnostics;
        }

        /**
         * Get all the output files
         *
         * @return the output files
         */
        public List<JavaFileObject> getOutputFiles() {
            return outputFiles;
        }
    }
}
