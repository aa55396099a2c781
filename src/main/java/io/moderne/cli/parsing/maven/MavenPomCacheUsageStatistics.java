/*
 * Wraps another POM cache and counts, for each lookup kind, how many reads returned a value and
 * how many returned nothing. Writes pass straight to the delegate and are not counted. printStats
 * prints one line per kind, in the order of KINDS.
 */
package io.moderne.cli.parsing.maven;

import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.*;

import java.io.PrintStream;
import java.net.URI;
import java.util.Optional;

public class MavenPomCacheUsageStatistics implements MavenPomCache {
    /**
     * Each name's index is the kind number the getters pass to count: 0 pom, 1 resolved dependency
     * pom, 2 metadata, 3 normalized repository. Reordering this array changes which counter each
     * getter uses.
     */
    private static final String[] KINDS = {"pom", "resolved dependency pom", "metadata", "normalized repository"};

    private final MavenPomCache delegate;
    /**
     * One row per kind; column 0 counts hits and column 1 counts misses.
     */
    private final long[][] hitsAndMisses = new long[KINDS.length][2];

    public MavenPomCacheUsageStatistics(MavenPomCache delegate) {
        this.delegate = delegate;
    }

    private <T> T count(int kind, T result) {
        // Any non-null result is a hit, so an empty Optional (a cached absence) counts as a hit,
        // and only null counts as a miss. For example, pom results of Optional.of(pom),
        // Optional.empty() and null give 2 hits and 1 miss.
        hitsAndMisses[kind][result == null ? 1 : 0]++;
        return result;
    }

    public void printStats(PrintStream out) {
        for (int kind = 0; kind < KINDS.length; kind++) {
            // For example, this prints "Maven pom cache: 2 hits, 1 misses".
            out.printf("Maven %s cache: %d hits, %d misses%n", KINDS[kind], hitsAndMisses[kind][0], hitsAndMisses[kind][1]);
        }
    }

    @Override
    public Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) throws MavenDownloadingException {
        // If the delegate throws, count is never reached and nothing is recorded.
        return count(0, delegate.getPom(gav));
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, Pom pom) {
        delegate.putPom(gav, pom);
    }

    @Override
    public ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        return count(1, delegate.getResolvedDependencyPom(dependency));
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        delegate.putResolvedDependencyPom(dependency, resolved);
    }

    @Override
    public Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        return count(2, delegate.getMavenMetadata(repo, gav));
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, MavenMetadata metadata) {
        delegate.putMavenMetadata(repo, gav, metadata);
    }

    @Override
    public Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        return count(3, delegate.getNormalizedRepository(repository));
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, MavenRepository normalized) {
        delegate.putNormalizedRepository(repository, normalized);
    }
}
