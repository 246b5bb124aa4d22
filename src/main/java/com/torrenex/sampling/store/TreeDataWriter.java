/*
 * Write callback that ignores entry starts and forwards each encoded data chunk, together with the
 * owner's tree and VM, to the store's chunk writer, aimed at the wrapped writer's target.
 */
package com.torrenex.sampling.store;

import com.torrenex.sampling.store.codec.StatementBuilder;

import java.io.IOException;
import java.sql.SQLException;

class TreeDataWriter extends StatementFactory.WriteCallback {

    final StatementBuilder.Writer writer;

    final WriterOwner owner;
    
    TreeDataWriter(WriterOwner owner, StatementBuilder.Writer writer) {
        // WriteCallback is an inner class, so it is constructed with the owner's store as its
        // enclosing instance.
        owner.store.super();
        this.owner = owner;
        this.writer = writer;
    }

    @Override
    public void beginEntry(long d, byte region, long count)
        throws SQLException {
    }

    @Override
    public void writeData(byte[] data, int length, boolean nextId, long tranId, long count)
        throws IOException, SQLException {
        owner.store.writeChunk(owner.tree, owner.vm, data, length, writer.writer.target);
    }
}
