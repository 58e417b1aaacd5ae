package com.bridatro.rdf.cci;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An interaction specification for the RDF store connector.
 *
 * @see javax.resource.cci.InteractionSpec
 */
public class RdfStoreInteractionSpec implements InteractionSpec {
    private static final Logger LOG = Logger.getLogger(RdfStoreInteractionSpec.class);

    private URI                     lensId = null;
    private String                  query  = null;
    private URI                     serializerId = null;
    private Map<URI,Object>         serializerOptions = null;

    /** {@inheritDoc} */
    @Override public String toString() { return String.format("RdfStoreInteractionSpec[lensId=%s,query=%s,serializerId=%s,serializerOptions=%s]",lensId,query,serializerId,serializerOptions); }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        // Exact class match, so a subclass instance never equals a base instance, and equals stays
        // symmetric.
        if(o == null || o.getClass() != RdfStoreInteractionSpec.class) { return false; }
        return equals(this, (RdfStoreInteractionSpec)o);
    }

    /** Compares the fields of two interaction specs. */
    protected final boolean equals(RdfStoreInteractionSpec o1,RdfStoreInteractionSpec o2) {
        // Compares the base-class fields only. Subclasses compare their own added fields
        // separately.
        return equals(o1.lensId,o2.lensId)
            && equals(o1.query,o2.query)
            && equals(o1.serializerId,o2.serializerId)
            && equals(o1.serializerOptions,o2.serializerOptions);
    }

    /** Null-safe comparison of two objects. */
    protected final boolean equals(Object o1,Object o2) {
        if(o1 == null && o2 == null) { return true; }
        if(o1 != null && o2 != null) { return o1.equals(o2); }
        return false;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // The query is not hashed. Equal specs still hash equally; specs that differ only by query
        // collide. With all fields null: 31*17*17*17 = 152303.
        int h = 31;
        h = h * 17 + (lensId == null ? 0 : lensId.hashCode());
        h = h * 17 + (serializerId == null ? 0 : serializerId.hashCode());
        h = h * 17 + (serializerOptions == null ? 0 : serializerOptions.hashCode());
        return h;
    }

    /** 
     * Sets the ID of the lens to execute.
     *
     * @param   lensId      the lens to be executed upon interaction.execute()
     */
    public void setLensId(URI lensId) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("setLensId({0})",lensId));
        this.lensId = lensId;
    }

    /** 
     * Returns the lens ID for this Interaction Specification
     * @return  The lens ID for this Interaction Specification
     */
    public URI getLensId() { return lensId; }

    /**
     * Sets the SPARQL query for execution
     * @param query SPARQL SELECT query to execute
     */
    public void setQuery(String query) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("setQuery({0})",query));
        this.query = query;
    }

    /**
     * Returns the SPARQL query for execution
     * @return  SPARQL SELECT query to be executed
     */
    public String getQuery() { return query; }

    /**
     *  Sets the serializer ID for query or lens execution.
     *  @param id   The ID/IRI of the serializer to use when translating the query result.
     */
    public void setSerializerId(URI id) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("setSerializerId({0})",id));
        this.serializerId = id;
    }

    /**
     *  Returns the serializer ID for query or lens execution.
     *  @return  The ID/IRI of the serializer to use when translating the query result.
     */
    public URI getSerializerId() { return serializerId; }

    /**
     * Sets the options to be used by the serializer for query or lens execution.  Null
     * if no serializer options are set.
     */
    public void setSerializerOptions(Map<URI,Object> options) {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("setSerializerOptions(%s)",options));
        this.serializerOptions = options;
    }

    /**
     * Gets the options to be used by the serializer for query or lens execution.  Returns an
     * empty map if no serializer options are set.
     */
    public Map<URI,Object> getSerializerOptions() {
        // The empty map is immutable, so callers must copy it before adding options.
        if(serializerOptions == null) { return Collections.emptyMap(); }
        return serializerOptions;
    }

    /**
     * Executes the SPARQL query, if one is set, or otherwise the lens query against the connection.
     * Subclasses override this to execute their own queries on the underlying connection, with
     * the specified bound parameters.
     *
     * @param   conn    the connection on which to execute the query
     * @param   bindings    the binding map to be applied to the query
     * @return  the result of the operation as a Record for serialization
     * @throws  ResourceException if an error occurs during execution of the query
     */
    protected Record execute(RdfStoreConnection conn,Map bindings) throws ResourceException {
        // Uses the getters, so subclasses that override getLensId change which lens runs here.
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("execute(%s,%s)",conn,bindings));

        Record res = null;
        URI    lensId = getLensId();
        String sparql = getQuery();

        // An empty query string counts as no query. The lens query then runs with whatever lens id
        // is set, possibly null.
        if(sparql == null || sparql.isEmpty()) {
            res = conn.executeLensQuery(lensId,bindings);
        } else {
            res = conn.executeSparqlQuery(sparql,bindings);
        }

        return res;
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
