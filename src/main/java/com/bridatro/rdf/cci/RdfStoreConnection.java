package com.bridatro.rdf.cci;

import java.net.URI;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

/**
 * An open connection to the underlying RDF store implementation.
 */
public interface RdfStoreConnection {

    /**
     * Returns the record factory of this connection
     * @return  RdfStoreRecordFactory       
     * @see     com.bridatro.rdf.cci.RdfStoreRecordFactory
     */
    RdfStoreRecordFactory getRecordFactory() throws ResourceException;

    /**
     * Name of the data source behind this connection.
     */
    String getDataSourceName();

    /**
     * Accessor object for the location that lens files are found.
     * @return      String  path to lens files
     */
    String getLensLocation();

    /**
     * Accessor object for the location that serializer files are found.
     * @return      String  path to serializer files
     */
    String getSerializersLocation();

    /**
     * Runs client-supplied SPARQL text with the given bindings. RdfStoreInteractionSpec uses it
     * only when its query is non-empty.
     */
    Record executeSparqlQuery(String query,Map<String,Object> bindings) throws ResourceException;

    /**
     * Executes the lens with the given ID.
     *
     * @param   lensId  the ID of the lens to execute
     * @param   bindings    map of bindings supplied to the query
     * @return  Record      the result of the lens query
     * @see     com.bridatro.rdf.cci.RdfStoreRecordFactory
     * @see     javax.resource.cci.MappedRecord
     */
    Record executeLensQuery(URI lensId,Map<String,Object> bindings) throws ResourceException;

    /**
     * Runs SPARQL update text with the given bindings; the result is returned as a Record.
     */
    Record executeUpdate(String update,Map<String,Object> bindings) throws ResourceException;

    /**
     * Accessor object for the metadata of the lens specified.
     *
     * @param   lensId      the ID of the lens to retrieve
     * @return  LensMetadata    the metadata describing the lens
     */
    LensMetadata getLensMetadata(URI lensId) throws ResourceException;

    /**
     * Closes the current interaction on the underlying connection.
     */
    void closeInteraction() throws ResourceException;
}

/*
 * vim:ts=4:sw=4:et:
 */
