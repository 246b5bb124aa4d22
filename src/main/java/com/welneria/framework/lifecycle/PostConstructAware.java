package com.welneria.framework.lifecycle;

/**
 * A singleton whose postConstruct() runs once the server's database is up (ServerMain's
 * post-construct step).
 */
public interface PostConstructAware {

    void postConstruct();
}
