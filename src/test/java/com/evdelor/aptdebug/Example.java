/*
 * Annotation processor used by main as a small demo and by the tests. On each round it looks at
 * every root element. For Bad it reports an error. It skips names ending in Generated, so
 * FooGenerated from the first round does not lead to FooGeneratedGenerated. For any other name it
 * writes a source file holding the greeting option and a META-INF/<name>.txt resource that holds
 * the name. The options field is reset on every round so tests can read it after the build.
 */
package com.evdelor.aptdebug;

import com.google.common.collect.Iterables;

import java.io.*;
import java.util.*;

import javax.annotation.processing.*;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.*;
import javax.tools.*;

/**
 * The example and the tests' processor: writes FooGenerated and META-INF/Foo.txt for Foo;
 * reports an error on Bad.
 */
@SupportedAnnotationTypes("*")
@SupportedOptions("greeting")
@SupportedSourceVersion(SourceVersion.RELEASE_17)
public class Example extends AbstractProcessor {

    /**
     * This field stays null until process runs.
     */
    Map<String, String> options;

    public static void main(String[] args) throws IOException {
        APTCompiler.Result result = APTCompiler.newCompiler().processedWith(new Example())
                .withCompilerOptions("-Agreeting=Hello").build(sources(args));
        for (JavaFileObject file : result.getOutputFiles()) {
            // Each output file is labelled by whether it also appears in the generated-source
            // list.
            String kind = result.getGeneratedSources().contains(file) ? "Generated source: " : "Output file: ";
            System.out.println(kind + file.getName() + "\n" + file.getCharContent(true));
        }
        result.getDiagnostics().forEach(System.out::println);
    }

    static JavaFileObject[] sources(String... paths) {
        // The three nulls select the default diagnostic listener, locale and charset. The array
        // form matches the varargs build call.
        return Iterables.toArray(ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, null).getJavaFileObjects(paths), JavaFileObject.class);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        options = processingEnv.getOptions();
        for (Element type : roundEnv.getRootElements()) {
            String name = type.getSimpleName().toString();
            if (name.equals("Bad")) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Bad is not allowed", type);
            } else if (!name.endsWith("Generated")) {
                try (Writer source = processingEnv.getFiler().createSourceFile(name + "Generated", type).openWriter();
                        Writer resource = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, "", "META-INF/" + name + ".txt", type).openWriter()) {
                    // If no greeting option is passed, options.get returns null and the text
                    // "null" is written into the class.
                    source.write("class " + name + "Generated { String greeting = \"" + options.get("greeting") + "\"; }");
                    resource.write(name);
                } catch (IOException e) {
                    // process cannot throw checked exceptions, so the IOException is wrapped.
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Returning false claims no annotations, so other processors still see them.
        return false;
    }
}
