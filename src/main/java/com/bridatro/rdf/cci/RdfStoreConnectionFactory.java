/*
 * Hands out connection handles by asking the container's connection manager to allocate one from
 * the managed connection factory, so pooling and matching are left to the manager. Both
 * getConnection variants reach the same allocation, and the supplied connection spec is only
 * logged. One record factory is created per connection factory and shared by every caller, and the
 * naming reference is simply stored for the container to read back.
 */
package com.bridatro.rdf.cci;

import java.text.MessageFormat;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An implementation of {@link javax.resource.cci.ConnectionFactory} for the RDF Store Connector.
 */
public class RdfStoreConnectionFactory implements ConnectionFactory {
    private static final Logger LOG = Logger.getLogger(RdfStoreConnectionFactory.class);

    private ManagedConnectionFactory    mcf     = null;
    private ConnectionManager           cmgr    = null;
    private Reference                   ref     = null;
    /**
     * Created along with the factory and returned as-is by getRecordFactory, so all callers share
     * this one instance.
     */
    private RdfStoreRecordFactory       factory = new RdfStoreRecordFactory();
    
    /**
     * Creates a ConnectionFactory from a given ManagedConnectionFactory and ConnectionManager.
     *
     * @param mcf   ManagedConnectionFactory backing the ConnectionFactory
     * @param cmgr  ConnectionManager that manages the connection to the data source
     */
    public RdfStoreConnectionFactory(ManagedConnectionFactory mcf,ConnectionManager cmgr) {
        this.mcf = mcf;
        this.cmgr = cmgr;
    }
    
    /** {@inheritDoc} */
    public Connection getConnection() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getConnection()");
        // The no-argument form reuses the spec form with a null spec, so both paths allocate
        // identically.
        return getConnection(null);
    }

    /** {@inheritDoc} */
    public Connection getConnection(ConnectionSpec cspec) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("getConnection({0})",cspec));
        ConnectionRequestInfo info = null; // no request info is passed on for connection matching
        // The cast requires the handle returned by the connection manager to implement Connection;
        // any ResourceException from allocation propagates unchanged.
        return (Connection)cmgr.allocateConnection(mcf,info);
    }

    /** {@inheritDoc} */
    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getMetaData()");
        return null;
    }

    /** {@inheritDoc} */
    public RecordFactory getRecordFactory() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getRecordFactory()");
        return factory;
    }

    /** {@inheritDoc} */
    public void setReference(Reference ref) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("setReference({0})",ref));
        this.ref = ref;
    }

    /** {@inheritDoc} */
    public Reference getReference() {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getReference()");
        // Null until setReference has been called.
        return ref;
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
