/*
 * Wraps a managed connection as the application-side connection handle, forwarding its query,
 * lens, metadata and location calls to it. Interactions are built on the connection that the
 * managed connection's getConnection returns, not on this handle. The managed connection can be
 * swapped with setManagedConnection, after which all forwarded calls go to the new one. A local
 * transaction object is created on first request and kept for the life of the handle.
 */
package com.bridatro.rdf.cci;

import com.bridatro.rdf.jca.RdfStoreManagedConnection;

import java.net.URI;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResultSetInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default implementation of {@link com.bridatro.rdf.cci.RdfStoreConnection}, using delegation to forward methods to a
 * {@link RdfStoreManagedConnection}.
 */
public class DefaultRdfStoreConnection implements Connection,RdfStoreConnection {
    private static final Logger LOG = Logger.getLogger(DefaultRdfStoreConnection.class);

    /**
     * The managed connection that calls forward to; it is set at construction and may be replaced
     * later, and methods dereference it directly, so it must be set before any call.
     */
    private RdfStoreManagedConnection mc = null;
    private RdfStoreTransaction       tx = null;

    /**
     * Initialise the connection with the supplied {@link RdfStoreManagedConnection}
     * @param mc    the managed connection to use
     */
    public DefaultRdfStoreConnection(RdfStoreManagedConnection mc) { this.mc = mc; }

    /**
     * Associates the connection with another {@link RdfStoreManagedConnection}
     * @param mc    the managed connection to use
     */
    public void setManagedConnection(RdfStoreManagedConnection mc) { this.mc = mc; }

    /** {@inheritDoc} */
    public void close() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"close()");
        // Closing the handle closes whichever managed connection it currently points at, which
        // depends on the last setManagedConnection call.
        mc.close();
    }

    /**
     * Creates a lightweight interaction ({@link RdfStoreInteraction}) for the underlying connection.
     * 
     * @return RdfStoreInteraction
     */
    public Interaction createInteraction() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"createInteraction()");
        // The interaction receives the managed connection's connection rather than this handle,
        // and its close later calls closeInteraction on that connection.
        return new RdfStoreInteraction(mc.getConnection());
    }

    /**
     * Gets the local transaction demarcation interface.
     * @return LocalTransaction
     * @see javax.resource.cci.LocalTransaction
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getLocalTransaction()");
        // Built on the first call with this handle, then the same instance is returned on every
        // later call, even after setManagedConnection.
        if(tx == null) { tx = new RdfStoreTransaction(this); }
        return tx;
    }

    /** {@inheritDoc} */
    public ConnectionMetaData getMetaData() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getMetaData()");
        return null;
    }

    /** {@inheritDoc} */
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getResultSetInfo()");
        return null;
    }

    /**
     * These accessors and executors forward directly to the managed connection with nothing
     * cached, so results reflect whichever managed connection is currently set.
     */
    public String getDataSourceName() { return mc.getDataSourceName(); }
    public String getLensLocation() { return mc.getLensLocation(); }
    public String getSerializersLocation() { return mc.getSerializersLocation(); }
    public Record executeLensQuery(URI lensId,Map<String,Object> bindings) throws ResourceException { return mc.executeLensQuery(lensId,bindings); }
    public Record executeSparqlQuery(String query,Map<String,Object> bindings) throws ResourceException { return mc.executeSparqlQuery(query,bindings); }
    /**
     * Named executeUpdate here but forwarded to the managed connection's executeSparqlUpdate, with
     * the update string and bindings passed unchanged.
     */
    public Record executeUpdate(String update,Map<String,Object> bindings) throws ResourceException { return mc.executeSparqlUpdate(update,bindings); }
    public RdfStoreRecordFactory getRecordFactory() { return mc.getRecordFactory(); }
    public LensMetadata getLensMetadata(URI lensId) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("getLensMetadata(%s)",lensId));
        return mc.getLensMetadata(lensId);
    }
    /**
     * RdfStoreInteraction.close calls this on its connection; here the request is passed on to the
     * managed connection.
     */
    public void closeInteraction() throws ResourceException { mc.closeInteraction(); }
}
