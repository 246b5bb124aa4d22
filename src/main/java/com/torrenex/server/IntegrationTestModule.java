/*
 * Guice module that binds the named boolean integrationTest flag to true, for injection into code
 * that checks it.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Define setting for integration tests.
 */
public class IntegrationTestModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(boolean.class).annotatedWith(Names.named("integrationTest")).toInstance(Boolean.TRUE);
  }
}
