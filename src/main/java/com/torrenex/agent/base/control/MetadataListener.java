package com.torrenex.agent.base.control;

/**
 * Told the meta data of the classes whose calls a probe records, and the ids given to them.
 */
public interface MetadataListener {
    void onClassMetadata(Class objectClass, String isSupported, String name, int metadataId);

    void onClassId(Class objectClass, int metadataId);
}
