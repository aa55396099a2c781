/*
 * Checks that a POM cache file keeps entries and recorded absences after its store is closed and
 * reopened, and that the statistics wrapper counts the reads. A minimal project is parsed to
 * obtain a real resolved POM. Three entries are written and the store is closed, then a second
 * store on the same file reads them back through the wrapper.
 */
package io.moderne.cli.parsing.maven;

import org.junit.Test;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.tree.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.Assert.*;

public class H2MvStorePomCacheTest {

    @Test
    public void entriesAndAbsencesOutliveTheStoreAndAreCounted() throws Exception {
        Path file = Files.createTempDirectory("cache").resolve("poms.db");
        // Parsing the inline project attaches a resolution marker whose resolved POM supplies both
        // the coordinates and the requested POM stored below.
        ResolvedPom resolved = MavenParser.builder().build()
                .parse("<project><groupId>g</groupId><artifactId>a</artifactId><version>1</version></project>")
                .findFirst().get().getMarkers().findFirst(MavenResolutionResult.class).get().getPom();
        ResolvedGroupArtifactVersion gav = resolved.getGav();
        try (H2MvStorePomCache cache = new H2MvStorePomCache(file)) {
            cache.putPom(gav, resolved.getRequested());
            cache.putResolvedDependencyPom(gav, resolved);
            // Records an absence for version 2, stored as an empty value.
            cache.putPom(gav.withVersion("2"), null);
        }

        try (H2MvStorePomCache h2 = new H2MvStorePomCache(file)) {
            MavenPomCacheUsageStatistics cache = new MavenPomCacheUsageStatistics(h2);
            assertEquals(gav, cache.getPom(gav).get().getGav());
            assertEquals(gav, cache.getResolvedDependencyPom(gav).getGav());
            assertEquals(Optional.empty(), cache.getPom(gav.withVersion("2")));
            // Version 3 was never written, so the lookup returns null and is counted as the one
            // miss.
            assertNull(cache.getPom(gav.withVersion("3")));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cache.printStats(new PrintStream(out));
            // The pom hits are version 1 and version 2 (the empty Optional); the
            // resolved-dependency lookup is counted under its own kind.
            assertTrue(out.toString().contains("Maven pom cache: 2 hits, 1 misses"));
        }
    }
}
