package com.qualetia.cleaner.config;

/**
 * Top-level resolved configuration snapshot consumed by runtime boundaries.
 */
public record CleanerRuntimeConfig(
        AlgorithmRuntimeConfig algorithm,
        WarmupRuntimeConfig warmup) {
}
