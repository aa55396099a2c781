/*
 * Persists Maven POM lookups in an H2 MVStore file so they outlive the process, backing every
 * cache operation with one string-keyed map of Smile-encoded bytes. Keys begin with a distinct
 * prefix per kind, so the four kinds do not collide. A read has three outcomes: a missing key
 * means never cached, an empty byte array means a recorded absence, and any other bytes are
 * decoded into the requested type. Closing the cache closes the store.
 */
package io.moderne.cli.parsing.maven;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import static io.moderne.cli.parsing.LstJarFileFragmentWriter.MAPPER;

public class H2MvStorePomCache implements MavenPomCache, AutoCloseable {
    private final MVMap<String, byte[]> entries;

    public H2MvStorePomCache(Path file) {
        // Opens or creates the store file and its single map named pomCache; the store stays open
        // until close.
        entries = MVStore.open(file.toString()).openMap("pomCache");
    }

    private <T> Optional<T> get(String key, Class<T> type) {
        byte[] value = entries.get(key);
        try {
            // A missing key returns null rather than an Optional, a zero-length value returns
            // Optional.empty(), and other bytes are decoded. For example, after put(key, null)
            // this returns Optional.empty(), while a key never written returns null.
            return value == null ? null : value.length == 0 ? Optional.empty() : Optional.of(MAPPER.readValue(value, type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void put(String key, Object value) {
        try {
            // A null value is stored as an empty array, which get reads back as a cached absence.
            entries.put(key, value == null ? new byte[0] : MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        Optional<ResolvedPom> resolvedPom = get("resolved " + dependency.getRepository() + " " + dependency, ResolvedPom.class);
        // This method returns a bare value, so a key that was never cached and a cached absence
        // both come back as null.
        return resolvedPom == null ? null : resolvedPom.orElse(null);
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        put("resolved " + dependency.getRepository() + " " + dependency, resolved);
    }

    @Override
    public Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        return get("metadata " + repo + " " + gav, MavenMetadata.class);
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, MavenMetadata metadata) {
        put("metadata " + repo + " " + gav, metadata);
    }

    @Override
    public Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) {
        return get("pom " + gav.getRepository() + " " + gav, Pom.class);
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, Pom pom) {
        put("pom " + gav.getRepository() + " " + gav, pom);
    }

    @Override
    public Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        // Keyed only on the repository's string form, so two repositories with equal toString
        // output share one entry.
        return get("repository " + repository, MavenRepository.class);
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, MavenRepository normalized) {
        put("repository " + repository, normalized);
    }

    @Override
    public void close() {
        // Closing the store writes pending changes to the file, so entries put in this session can
        // be read the next time the file is opened.
        entries.getStore().close();
    }
}
