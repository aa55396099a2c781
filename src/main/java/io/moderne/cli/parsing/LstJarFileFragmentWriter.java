/*
 * Serializes parsed sources into a jar named after the project directory, with one entry per
 * source path holding the tree encoded as Smile binary JSON. Before encoding, each source gets a
 * provenance marker that the writer instance shares across sources (same id, type and versions),
 * stamped with the current time. The shared mapper also encodes the POM cache's entries, so
 * changing its configuration affects both.
 */
package io.moderne.cli.parsing;

import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.dataformat.smile.databind.SmileMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.marker.LstProvenance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.*;

public class LstJarFileFragmentWriter {
    // Fields only: some markers throw from their getters.
    public static final ObjectMapper MAPPER = SmileMapper.builder()
            .addModules(new ParameterNamesModule(), new JavaTimeModule(),
                    new SimpleModule().addSerializer(Path.class, ToStringSerializer.instance))
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .visibility(PropertyAccessor.ALL, NONE)
            .visibility(PropertyAccessor.FIELD, ANY)
            .visibility(PropertyAccessor.CREATOR, PUBLIC_ONLY)
            .build();

    private final LstProvenance provenance;

    public LstJarFileFragmentWriter(String cliVersion, String astWriteVersion, LstProvenance.Type type) {
        // The id is random per writer, so every source written by the same writer instance carries
        // the same provenance id.
        provenance = new LstProvenance(Tree.randomId(), type, cliVersion, astWriteVersion, null);
    }

    public void write(List<SourceFile> sources, Path projectDir, Path outputDir) throws IOException {
        // The jar is written to outputDir as the project directory name plus .jar, overwriting any
        // existing file; outputDir must already exist because no directories are created here.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(outputDir.resolve(projectDir.getFileName() + ".jar")))) {
            for (SourceFile source : sources) {
                // Entry names are the source paths, so two sources with the same path make
                // putNextEntry fail with a duplicate-entry ZipException.
                jar.putNextEntry(new JarEntry(source.getSourcePath().toString()));
                // The timestamp is taken per source, at the moment that source is written.
                jar.write(MAPPER.writeValueAsBytes(source.withMarkers(source.getMarkers().add(provenance.withTimestampUtc(Instant.now())))));
            }
        }
    }
}
