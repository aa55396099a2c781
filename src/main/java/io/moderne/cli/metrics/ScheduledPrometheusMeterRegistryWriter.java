/*
 * Periodically dumps a Prometheus registry's scrape text to a file. A daemon timer rewrites the
 * file every five seconds, starting five seconds after construction. Close stops the timer and
 * writes once more, so the file holds the final values.
 */
package io.moderne.cli.metrics;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledPrometheusMeterRegistryWriter implements AutoCloseable {
    /**
     * A daemon thread, so a timer that is still running does not keep the JVM alive if close is
     * never called.
     */
    private final Timer timer = new Timer(true);
    private final Path file;
    private final PrometheusMeterRegistry registry;

    public ScheduledPrometheusMeterRegistryWriter(Path file, PrometheusMeterRegistry registry) {
        this.file = file;
        this.registry = registry;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                write();
            }
        }, 5000, 5000);
    }

    /**
     * Synchronized because the timer thread and close can both call it; each call ensures the
     * parent directory exists and then replaces the whole file.
     */
    private synchronized void write() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, registry.scrape());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // Cancel first so no scheduled write follows the final one; a run already in progress may
        // finish, and synchronization keeps it from overlapping this write.
        timer.cancel();
        write();
    }
}
