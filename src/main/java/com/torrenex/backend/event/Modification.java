package com.torrenex.backend.event;

import java.io.Serializable;

/**
 * A change of the server's data that is pushed to the connected clients of a user.
 */
public class Modification implements Serializable {
}
