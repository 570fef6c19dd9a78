package com.qualetia.cleaner.config;

import com.qualetia.algorithm.config.Config;

/**
 * Fully-resolved algorithm configuration.
 */
public record AlgorithmRuntimeConfig(Config algorithmConfig) { }
