/*
 * Runs the Example processor over files in src/test/resources through APTCompiler and checks what
 * the Result reports: generated sources, output files and diagnostics, plus the options the
 * processor received. Every build passes -Agreeting=Hi before any options the test adds.
 */
package com.evdelor.aptdebug;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.junit.Test;

public class APTCompilerTest {

    /**
     * The second withCompilerOptions call adds to the greeting option rather than replacing it,
     * which repeatedOptionsAllReachTheProcessor depends on.
     */
    private static APTCompiler.Result build(Example processor, String file, String... options) {
        return APTCompiler.newCompiler().processedWith(processor).withCompilerOptions("-Agreeting=Hi")
                .withCompilerOptions(options).build(Example.sources("src/test/resources/" + file));
    }

    @Test
    public void generatedSourcesHoldWhatTheProcessorWrote() throws Exception {
        APTCompiler.Result result = build(new Example(), "Foo.java");
        JavaFileObject generated = Iterables.getOnlyElement(result.getGeneratedSources());
        String expected = "class FooGenerated { String greeting = \"Hi\"; }";
        assertEquals(expected, generated.getCharContent(true).toString());
        // Reading the raw bytes must give the same text as the char view, since both come from one
        // buffer.
        assertEquals(expected, new String(generated.openInputStream().readAllBytes()));
        // read in the next round without error
        assertEquals(List.of(), result.getDiagnostics());
    }

    @Test
    public void repeatedOptionsAllReachTheProcessor() {
        Example processor = new Example();
        build(processor, "Foo.java", "-Aother=1");
        // The options field is only set inside process, so this check also shows that the
        // processor ran at least once.
        assertEquals(Map.of("greeting", "Hi", "other", "1"), processor.options);
    }

    @Test
    public void diagnosticsHoldProcessorAndCompilerErrors() {
        // The Bad.java error comes from the processor's Messager. Broken.java has no closing
        // brace, so javac itself reports an ERROR whose source name is the path that was passed
        // in.
        assertEquals("Bad is not allowed", build(new Example(), "Bad.java").getDiagnostics().get(0).getMessage(null));
        Diagnostic<? extends JavaFileObject> syntax = build(new Example(), "Broken.java").getDiagnostics().get(0);
        assertEquals(Diagnostic.Kind.ERROR, syntax.getKind());
        assertEquals("src/test/resources/Broken.java", syntax.getSource().getName());
    }

    @Test
    public void outputFilesHoldResources() throws Exception {
        List<JavaFileObject> files = build(new Example(), "Foo.java").getOutputFiles();
        assertEquals(2, files.size());
        // Example.process creates the source before the resource, so the resource comes second.
        assertEquals("/CLASS_OUTPUT/META-INF/Foo.txt", files.get(1).getName());
        assertEquals("Foo", files.get(1).getCharContent(true).toString());
    }
}
