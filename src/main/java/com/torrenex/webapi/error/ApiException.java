package com.torrenex.webapi.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST API failure that reaches the caller as its HTTP status.
 */
public class ApiException extends WebApplicationException {

    public ApiException(String message, Response.Status status) {
        super(message, Response.status(status).type(MediaType.TEXT_PLAIN).entity(message).build());
    }
}
