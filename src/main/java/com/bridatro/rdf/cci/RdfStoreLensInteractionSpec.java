package com.bridatro.rdf.cci;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An interaction spec implementation for lens-based interactions with the underlying connection.
 *
 * @see javax.resource.cci.InteractionSpec
 */
public class RdfStoreLensInteractionSpec extends RdfStoreInteractionSpec {
    private static final Logger LOG = Logger.getLogger(RdfStoreLensInteractionSpec.class);

    /**
     * Hides the base field. Because the setter and getter are overridden, the base lensId stays
     * null, and base equals/hashCode see null there.
     */
    private URI         lensId = null;

    /** {@inheritDoc} */
    @Override public String toString() { return MessageFormat.format("RdfStoreLensInteractionSpec[{0},lensId={1}]",super.toString(),lensId); }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if(o == null || o.getClass() != RdfStoreLensInteractionSpec.class) { return false; }
        RdfStoreLensInteractionSpec other = (RdfStoreLensInteractionSpec)o;
        // The base comparison covers the inherited fields; this class's own lensId is compared
        // here.
        return equals(this,other) && equals(lensId,other.lensId);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        int h = super.hashCode();
        // Adds this class's lensId, which the base hash never sees because the base field stays
        // null.
        h = h * 17 + (lensId == null ? 0 : lensId.hashCode());
        return h;
    }

    /** 
     * Sets the ID of the lens to execute.
     *
     * @param   lensId      the lens to be executed upon interaction.execute()
     */
    @Override public void setLensId(URI lensId) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("setLensId({0})",lensId));
        this.lensId = lensId;
    }

    /** 
     * Returns the lens ID for this Interaction Specification
     *
     * @return  The lens ID for this Interaction Specification
     */
    @Override public URI getLensId() { return lensId; }

    /**
     * Executes the lens query against the connection.
     * 
     * @param   conn    the connection on which to execute the query
     * @param   bindings    the binding map to be applied to the lens query
     * @return  the result of the lens query
     * @throws  ResourceException if an error occurs during execution of the lens query
     */
    @Override protected Record execute(RdfStoreConnection conn,Map bindings) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("execute(%s,%s)",conn,bindings));
        // Always runs the lens, even when a SPARQL query is set on the spec.
        return conn.executeLensQuery(lensId,bindings);
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
