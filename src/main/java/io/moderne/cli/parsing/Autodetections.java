/*
 * Infers Java and XML formatting styles from a batch of parsed sources and attaches them as
 * markers. The stream is first collected into a list and every source is sampled by both
 * detectors. Only then are the styles built, so each Java source file and each XML document gets a
 * style derived from the whole batch. Other sources pass through unchanged.
 */
package io.moderne.cli.parsing;

import org.openrewrite.SourceFile;
import org.openrewrite.java.style.Autodetect;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.xml.tree.Xml;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Autodetections {
    /**
     * A stream can be consumed only once, so enableAll works only once per instance; a second call
     * fails.
     */
    private final Stream<SourceFile> sources;

    public Autodetections(Stream<SourceFile> sources) {
        this.sources = sources;
    }

    public List<SourceFile> enableAll() {
        List<SourceFile> all = sources.collect(Collectors.toList());
        Autodetect.Detector java = Autodetect.detector();
        org.openrewrite.xml.style.Autodetect.Detector xml = org.openrewrite.xml.style.Autodetect.detector();
        // Sampling must cover all sources before build is called, because the built styles reflect
        // only what was sampled.
        all.forEach(java::sample);
        all.forEach(xml::sample);
        NamedStyles javaStyles = java.build(), xmlStyles = xml.build();
        return all.stream().map(source -> source instanceof JavaSourceFile ? source.withMarkers(source.getMarkers().add(javaStyles)) :
                        source instanceof Xml.Document ? source.withMarkers(source.getMarkers().add(xmlStyles)) : source)
                .collect(Collectors.toList());
    }
}
