package com.bridatro.rdf.cci;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.ResultSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Null-safe release of the JCA resources that a client of the connector holds. A failure to close a resource
 * is logged, not thrown.
 */
public final class JcaResourceHelper {
    private static final Logger LOG = Logger.getLogger(JcaResourceHelper.class);

    private JcaResourceHelper() {}

    /**
     * Closes the connection, if there is one.
     * @param conn  the connection to close, or <code>null</code>
     */
    public static void close(Connection conn) {
        if(conn == null) { return; }
        try {
            conn.close();
        } catch(ResourceException e) {
            LOG.log(Level.WARN,"unable to close connection",e);
        }
    }

    /**
     * Closes the interaction, if there is one.
     * @param ix    the interaction to close, or <code>null</code>
     */
    public static void close(Interaction ix) {
        if(ix == null) { return; }
        try {
            ix.close();
        } catch(ResourceException e) {
            LOG.log(Level.WARN,"unable to close interaction",e);
        }
    }

    /**
     * Closes the result set, the interaction and the connection, in that order; any of them may be <code>null</code>.
     * @param rs    the result set to close
     * @param ix    the interaction to close
     * @param conn  the connection to close
     */
    public static void close(ResultSet rs,Interaction ix,Connection conn) {
        if(rs != null) {
            try {
                rs.close();
            } catch(SQLException e) {
                LOG.log(Level.WARN,"unable to close result set",e);
            }
        }
        close(ix);
        close(conn);
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
