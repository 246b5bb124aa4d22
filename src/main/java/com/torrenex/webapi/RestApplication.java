package com.torrenex.webapi;

import javax.ws.rs.core.Application;

/**
 * The JAX-RS application of the REST API, served on /api or the API port.
 */
public class RestApplication extends Application {
}
