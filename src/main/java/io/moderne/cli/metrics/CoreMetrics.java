/*
 * Builds a Prometheus registry that stamps the given tags on every meter and joins Micrometer's
 * global composite.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

public class CoreMetrics {

    public static PrometheusMeterRegistry registry(Tags tags) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        registry.config().commonTags(tags);
        // Adding it to the global registry means meters recorded through the static Metrics API
        // also reach this registry.
        Metrics.addRegistry(registry);
        return registry;
    }
}
