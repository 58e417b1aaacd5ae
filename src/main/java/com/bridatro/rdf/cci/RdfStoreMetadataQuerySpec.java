package com.bridatro.rdf.cci;

import java.net.URI;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An interaction spec that retrieves the metadata of a lens.
 *
 * @see javax.resource.cci.InteractionSpec
 */
public class RdfStoreMetadataQuerySpec extends RdfStoreInteractionSpec {
    /**
     * Function and key ids. execute fetches lens metadata whatever function is set; the function
     * affects only equality, hashing and toString.
     */
    public static final URI GET_LENS_METADATA = URI.create("rdf-connector:getLensMetadata");
    public static final URI LENS_ID           = URI.create("rdf-connector:lensId");

    private static final Logger LOG = Logger.getLogger(RdfStoreMetadataQuerySpec.class);

    private URI id = null;

    /** {@inheritDoc} */
    @Override public String toString() { return String.format("[RdfStoreMetadataQuerySpec: %s,function=%s]",super.toString(),id); }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if(o == null || o.getClass() != RdfStoreMetadataQuerySpec.class) { return false; }
        RdfStoreMetadataQuerySpec other = (RdfStoreMetadataQuerySpec)o;
        // Adds the function id to the inherited field comparison.
        return equals(this,other) && equals(id,other.id);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        int h = super.hashCode();
        h = h * 17 + (id == null ? 0 : id.hashCode());
        return h;
    }

    /**
     * Sets the ID for the metadata query
     *
     * @param functionId    the id of the metadata function
     */
    public void setFunction(URI functionId) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("setFunction(%s)",functionId));
        this.id = functionId;
    }

    /**
     * Retrieves the metadata function
     *
     * @return  the function ID of the metadata function to execute
     */
    public URI getFunction() { return id; }

    /**
     * Executes the underlying metadata query against the connection
     *
     * @param   conn    the connection on which to execute the query
     * @param   bindings    the binding map, containing the ID of the lens under {@link #LENS_ID}
     * @return  the metadata of the lens
     * @throws  ResourceException if an error occurs during execution of the metadata query
     */
    @Override protected Record execute(RdfStoreConnection conn,Map bindings) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("execute(%s,%s)",conn,bindings));

        // The lens id is read under the URI key LENS_ID. A missing entry passes null on; a non-URI
        // value throws ClassCastException.
        URI lensId = (URI)bindings.get(LENS_ID);
        return conn.getLensMetadata(lensId);
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
