package com.bridatro.rdf.jca;

import com.bridatro.rdf.cci.RdfStoreConnectionFactory;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The managed connection factory of the RDF Store Connector, configured with the bean properties
 * <code>DataSourceName</code> (the directory of the Jena TDB2 store), <code>LensLocation</code> and
 * <code>SerializersLocation</code> (the directories of the lens and serializer files).
 */
public class RdfStoreManagedConnectionFactory implements ManagedConnectionFactory {
    private static final Logger LOG = Logger.getLogger(RdfStoreManagedConnectionFactory.class);

    private String                  dataSourceName      = null;
    private String                  lensLocation        = null;
    private String                  serializersLocation = null;
    private transient PrintWriter   logWriter           = null;

    /**
     * Creates the connection factory that applications use, backed by this factory and the given connection manager.
     * @param cm    the connection manager of the application server
     * @return RdfStoreConnectionFactory
     */
    public RdfStoreConnectionFactory createConnectionFactory(ConnectionManager cm) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("createConnectionFactory({0})",cm));
        return new RdfStoreConnectionFactory(this,cm);
    }

    /**
     * Creates a connection factory with the connector's own connection manager, for use outside an application server.
     * @return RdfStoreConnectionFactory
     */
    public RdfStoreConnectionFactory createConnectionFactory() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"createConnectionFactory()");
        return createConnectionFactory(new RdfStoreConnectionManager());
    }

    /** {@inheritDoc} */
    public ManagedConnection createManagedConnection(Subject subject,ConnectionRequestInfo info) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("createManagedConnection({0},{1})",subject,info));
        return new RdfStoreManagedConnection(this);
    }

    /**
     * Returns a managed connection of the set that this factory made.
     * @return the first managed connection of this factory, or <code>null</code> if there is none
     */
    public ManagedConnection matchManagedConnections(Set connections,Subject subject,ConnectionRequestInfo info) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("matchManagedConnections({0},{1},{2})",connections,subject,info));
        for(Object o : connections) {
            if(o instanceof RdfStoreManagedConnection && ((RdfStoreManagedConnection)o).mcf == this) {
                return (ManagedConnection)o;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public void setLogWriter(PrintWriter out) { this.logWriter = out; }

    /** {@inheritDoc} */
    public PrintWriter getLogWriter() { return logWriter; }

    public String getDataSourceName() { return dataSourceName; }
    public void setDataSourceName(String name) { this.dataSourceName = name; }
    public String getLensLocation() { return lensLocation; }
    public void setLensLocation(String location) { this.lensLocation = location; }
    public String getSerializersLocation() { return serializersLocation; }
    public void setSerializersLocation(String location) { this.serializersLocation = location; }
}

/*
 * vim:ts=4:sw=4:et:
 */
