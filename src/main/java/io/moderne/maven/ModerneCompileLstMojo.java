/*
 * A Maven goal that parses the current project's sources and writes them as LST jar fragments
 * under the output directory. execute first records this project as waiting and, once
 * allProjectsMarked is satisfied, opens a metrics writer and an H2-backed POM cache. Inside those
 * it calls parse, which builds a rewrite Environment, loads styles and runs
 * MavenMojoProjectParser. The resulting sources go through Autodetections into
 * LstJarFileFragmentWriter, and the project is then marked processed.
 */
package io.moderne.maven;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.parsing.maven.H2MvStorePomCache;
import io.moderne.cli.parsing.maven.MavenPomCacheUsageStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.rtinfo.RuntimeInformation;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.openrewrite.SourceFile;
import org.openrewrite.config.Environment;
import org.openrewrite.config.YamlResourceLoader;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.maven.ConfigurableRewriteMojo;
import org.openrewrite.maven.MavenMojoProjectParser;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarSender;
import org.openrewrite.style.NamedStyles;

/**
 * Produce LST jars for each module in a Maven project.
 */
@Mojo(
        name = "compileLst",
        requiresDependencyResolution = ResolutionScope.TEST,
        threadSafe = true,
        defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES
)
@Execute(phase = LifecyclePhase.PROCESS_TEST_CLASSES)
public class ModerneCompileLstMojo extends ConfigurableRewriteMojo {

    @SuppressWarnings("NullAway.Init")
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @SuppressWarnings("NullAway.Init")
    @Component
    private RuntimeInformation runtime;

    @SuppressWarnings("NullAway.Init")
    @Component
    private SettingsDecrypter settingsDecrypter;

    /**
     * Upper size limit in megabytes, default 10, handed unchanged to MavenMojoProjectParser.
     */
    @SuppressWarnings("NullAway.Init")
    @Nullable
    @Parameter(property = "sizeThresholdMb", defaultValue = "10")
    protected int sizeThresholdMb;

    /**
     * Receives both the LST fragments and the metrics.txt file written during the run.
     */
    @SuppressWarnings("NullAway.Init")
    @Parameter(property = "moderne.lstOutputDirectory", defaultValue = "${project.build.directory}/.moderne/build/testrun", required = true)
    private File outputPath;
    /**
     * Has no default, so the build must supply moderne.mavenCacheFile; it is opened as the H2 POM
     * cache store.
     */
    @SuppressWarnings("NullAway.Init")
    @Parameter(property = "moderne.mavenCacheFile", required = true)
    private File mavenCacheFile;

    @Override
    public void execute() throws MojoExecutionException {
        // The state is recorded before the check so this project counts toward allProjectsMarked.
        // If that check fails, the goal only logs and returns, without parsing or writing
        // anything.
        putState(State.TO_BE_PROCESSED);
        if (!allProjectsMarked()) {
            getLog().info(String.format("Delaying execution to the end of multi-module project for %s:%s:%s", project.getGroupId(), project.getArtifactId(), project.getVersion()));
            return;
        }

        // The metrics writer wraps the whole run, so it is closed after the POM cache and after
        // writing.
        try (ScheduledPrometheusMeterRegistryWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(
                outputPath.toPath().resolve("metrics.txt"),
                CoreMetrics.registry(Tags.of("process", "modmaven", "command", "build")))) {
            try (H2MvStorePomCache h2cache = new H2MvStorePomCache(mavenCacheFile.toPath())) {
                MavenPomCacheUsageStatistics cache = new MavenPomCacheUsageStatistics(h2cache);
                // The parser reads its POM cache from this static field, so it must be assigned
                // before parse runs; wrapping the H2 cache lets printStats report usage
                // afterwards.
                MavenMojoProjectParser.POM_CACHE = cache;

                String cliVersion = System.getenv("MODERNE_CLI");
                String astWriteVersion = System.getenv("MODERNE_AST_WRITE_VERSION");
                // Integer.parseInt throws NumberFormatException if MODERNE_CLI_PORT is unset or
                // not numeric. A value of -1 selects the no-op progress bar.
                int cliPort = Integer.parseInt(System.getenv("MODERNE_CLI_PORT"));

                // The exists test comes first because mkdirs returns false for a directory that is
                // already there.
                if (!outputPath.exists() && !outputPath.mkdirs()) {
                    throw new MojoExecutionException("Unable to create output directory.");
                }

                try (ProgressBar progressBar = cliPort == -1 ? new NoopProgressBar() : new RemoteProgressBarSender(cliPort)) {
                    // Parsing and writing both happen inside this try, so the progress bar stays
                    // open until the writer has consumed the source stream.
                    Stream<SourceFile> sources = parse(progressBar);
                    new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Maven).write(
                            new Autodetections(sources)
                                    .enableAll(),
                            project.getBasedir().toPath(),
                            outputPath.toPath());
                } catch (IOException e) {
                    // An IOException escapes unchecked, so PROCESSED is never recorded for this
                    // project.
                    throw new UncheckedIOException(e);
                } catch (DependencyResolutionRequiredException e) {
                    throw new MojoExecutionException(e);
                }
                cache.printStats(System.out);
            }
        }
        // Reached only when parsing, writing and closing all succeed.
        putState(State.PROCESSED);
    }

    /**
     * Starts from the execution project's properties, adds recipes found on the runtime classpath
     * and in the user home, then layers the rewrite config file on top when it exists.
     */
    protected Environment environment() throws MojoExecutionException {
        Environment.Builder env = Environment.builder(project.getExecutionProject().getProperties())
                .scanRuntimeClasspath()
                .scanUserHome();

        Path absoluteConfigLocation = Paths.get(configLocation);
        // A relative configLocation such as rewrite.yml resolves to <basedir>/rewrite.yml of the
        // execution project.
        if (!absoluteConfigLocation.isAbsolute()) {
            absoluteConfigLocation = project.getExecutionProject().getBasedir().toPath().resolve(configLocation);
        }
        File rewriteConfig = absoluteConfigLocation.toFile();
        // A missing config file is not an error; only a failure while reading one stops the build.
        if (rewriteConfig.exists()) {
            try (FileInputStream is = new FileInputStream(rewriteConfig)) {
                env.load(new YamlResourceLoader(is, rewriteConfig.toURI(), project.getExecutionProject().getProperties()));
            } catch (IOException e) {
                throw new MojoExecutionException("Unable to load rewrite configuration", e);
            }
        }

        return env.build();
    }

    private Stream<SourceFile> parse(ProgressBar progressBar) throws MojoExecutionException, DependencyResolutionRequiredException {
        // Paths given to the parser are based on the enclosing repository root, not on the module
        // directory.
        Path baseDir = repositoryRoot(Paths.get(mavenSession.getExecutionRootDirectory()));
        Environment env = environment();

        List<NamedStyles> styles = loadStyles(project.getExecutionProject(), env);
        getLog().info(String.format("Using active styles(s) %s",
                styles.stream().map(NamedStyles::getName).collect(Collectors.toList())));

        MavenMojoProjectParser projectParser = new MavenMojoProjectParser(
                getLog(), baseDir, pomCacheEnabled, pomCacheDirectory, runtime, skipMavenParsing, getExclusions(),
                getPlainTextMasks(), sizeThresholdMb, mavenSession, settingsDecrypter, false, false);

        return projectParser.listSourceFiles(project.getExecutionProject(), styles, ProgressExecutionContext.build(progressBar));
    }

    /**
     * Walks upward from executionRoot until a directory contains a .git entry, either a file or a
     * folder. For /repo/a/b with /repo/.git present, the result is /repo.
     */
    static Path repositoryRoot(Path executionRoot) {
        Path maybeBaseDir = executionRoot;
        while (maybeBaseDir != null) {
            if (Files.exists(maybeBaseDir.resolve(".git"))) {
                break;
            }
            maybeBaseDir = maybeBaseDir.getParent();
        }
        // A null here means the walk passed the filesystem root without finding .git, so the
        // original execution root is returned.
        if (maybeBaseDir == null) {
            return executionRoot;
        }
        return maybeBaseDir;
    }
}
