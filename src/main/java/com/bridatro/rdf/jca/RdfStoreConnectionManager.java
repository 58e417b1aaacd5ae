package com.bridatro.rdf.jca;

import java.text.MessageFormat;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The connector's default connection manager, for use outside an application server: each connection is the
 * handle of a new managed connection.
 */
public class RdfStoreConnectionManager implements ConnectionManager {
    private static final Logger LOG = Logger.getLogger(RdfStoreConnectionManager.class);

    /** {@inheritDoc} */
    public Object allocateConnection(ManagedConnectionFactory mcf,ConnectionRequestInfo info) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("allocateConnection({0},{1})",mcf,info));
        return mcf.createManagedConnection(null,info).getConnection(null,info);
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
