package com.bridatro.rdf.cci.util;

import com.bridatro.rdf.cci.JcaResourceHelper;
import com.bridatro.rdf.cci.RdfStoreConnectionFactory;
import com.bridatro.rdf.cci.RdfStoreLensInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreUpdateRequestSpec;
import com.bridatro.rdf.cci.facet.ContentItem;
import com.bridatro.rdf.cci.facet.FacetSerializer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A utility class providing access to a JCA compliant RDF connector.
 * 
 * The class hides the complexity of a fully compliant JCA implementation and presents an 
 * interface that is specific to the content item model.
 */
public class RdfConnectorHelperDelegate {
    
    private static final Logger LOG = Logger.getLogger(RdfConnectorHelperDelegate.class);
    
    /**
     * Must be set through setConnectionFactory before any other public method is called, otherwise
     * the first use of cf throws a NullPointerException.
     */
    private RdfStoreConnectionFactory cf = null;
    
    // option to provide default base uri for result graph
    private String baseURI = null;
    
    /**
     * sets the jca compliant connection factory
     * 
     * @param factory a rdf jca compliant connection factory
     */
    public void setConnectionFactory(RdfStoreConnectionFactory factory) {
        // The factory is stored as given, with no null check and no connection test.
        LOG.log(Level.DEBUG, String.format("setConnectionFactory(%s)", factory));
        this.cf = factory;
    }
    
    /**
     * Only identifier, sparql and citations reach the store. The context map is only logged. The
     * identifier goes into the record as a plain String, not as a URI as in the lens path.
     */
    public void updateContentItem(String identifier, String sparql, Map context, Map citations) throws ResourceException {
        LOG.log(Level.DEBUG, String.format("updateContentItem(%s,%s,%s)", identifier, sparql, context));
        
        Connection conn = null;
        Interaction ix = null;
        
        try {
            // setup jca resources (factories, connection, interactions)
            RecordFactory rf = this.cf.getRecordFactory();
            // If getConnection or createInteraction fails, the finally block still runs with conn
            // or ix still null.
            conn = this.cf.getConnection();
            ix = conn.createInteraction();
            
            RdfStoreUpdateRequestSpec updateSpec = new RdfStoreUpdateRequestSpec();
            updateSpec.setUpdateRequest(sparql);
            
            LOG.log(Level.DEBUG, String.format("Update sparql is: %s", sparql));    
            
            // The record name is only a label. The update itself comes from the SPARQL text on the
            // spec, and item and citations travel as record entries.
            MappedRecord in = rf.createMappedRecord("set citations for article");
            in.put("item", identifier);
            in.put("citations",citations);
            
            ix.execute(updateSpec, in);
            
        } 
        catch (ResourceException e) {
           // The exception is logged and rethrown, so callers see the failure, unlike the lens
           // methods, which return null.
           LOG.error("resource exception occurred while update jena store ", e);
           throw e;
        }        
        finally {
            // The connection is closed before its interaction here, while the lens path hands them
            // over interaction first.
            JcaResourceHelper.close(conn);
            JcaResourceHelper.close(ix);
        }
    }
    
    /**
     * Executes the specified lens and returns the resulting record for the specified identifier.
     * Bindings for the lens variables can be provided by means of the context Map.
     * Keys are required to be Strings, values can be arbitrary Objects. The method checks 
     * if entries are URIs, etc.
     *  
     * @param identifier the id of the content item for which the object needs to be build
     * @param lens the resource identifier of the lens that will be executed 
     * @param context a Map providing values to bindings of the lens
     * @return the result record of the lens execution, or null if a resource exception occurred
     */
    public MappedRecord getContentItemMappedRecord(String identifier, String lens, Map context) {
        
        Connection conn = null;
        Interaction ix = null;
        
        try {
            // URI.create throws an unchecked IllegalArgumentException for a malformed identifier
            // or lens. Only ResourceException is caught below, so that exception propagates to the
            // caller instead of returning null.
            URI itemId = URI.create(identifier);
            URI lensId = URI.create(lens);
            
            // setup jca resources (factories, connection, interactions)
            RecordFactory rf = this.cf.getRecordFactory();
            conn = this.cf.getConnection();
            ix = conn.createInteraction();
    
            // setup interaction spec
            RdfStoreLensInteractionSpec ixspec = createInteractionSpec(lensId);
    
            // create input record and execute
            MappedRecord in = rf.createMappedRecord(lensId.toString());        
            createBindings(in, itemId, context);
        
            return (MappedRecord) ix.execute(ixspec, in);
        } 
        catch (ResourceException e) {
            // The failure is swallowed after logging, so a null return from this method can mean
            // an execution error.
            LOG.error("Resource exception while executing lens "+lens+ " with identifier "+identifier, e);
        }
        
        finally {
            JcaResourceHelper.close(null, ix, conn);
        }
        
        return null;
    }
    
    /**
     * Executes the specified lens and builds up a content object for the specified identifier.
     * Bindings for the lens variables can be provided by means of the context Map.
     * Keys are required to be Strings, values can be arbitrary Objects. The method checks 
     * if entries are URIs, etc.
     *  
     * @param identifier the id of the content item for which the object needs to be build
     * @param lens the resource identifier of the lens that will be executed 
     * @param context a Map providing values to bindings of the lens
     * @return ContentItem representing the content item with in a view specific manner
     */
    public ContentItem getContentItem(String identifier, String lens, Map context) {
        // The record returned by the lens is keyed by the item URI, not by the identifier string,
        // so the lookup below must use a URI.
        LOG.log(Level.DEBUG, String.format("getContentItem(%s,%s,%s)", identifier, lens, context));
        
        URI itemId = URI.create(identifier);
        
        MappedRecord out = getContentItemMappedRecord(identifier,lens,context);
        
        if (out != null) {
            return (ContentItem)out.get(itemId);
        }
        
        return null;
    }
    
    /**
     * Copies the context entries into the input record, turning values that start with
     * "http://" or whose key ends with "-uri" into URIs, and binds the item id.
     * 
     * @param in the input record
     * @param itemId the id of the content item
     * @param context the bindings for the lens variables
     */
    private void createBindings(MappedRecord in, URI itemId, Map context) {
        // An empty context still yields a record holding the "item" binding. A null key or value
        // throws a NullPointerException on toString.
        for (Object obj : context.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            
            String sval = value.toString();
            
            if (sval.startsWith("http://") || key.endsWith("-uri")) {
                in.put(key, URI.create(sval));
            }
            else {
                in.put(key, value);
            }
        }
        
        // This is written last, so it always overrides any "item" entry in the context.
        in.put("item", itemId);
    }
    
    /**
     * Creates the interaction spec for the lens, using the facet serializer.
     * 
     * @param lensId the resource identifier of the lens
     * @return the interaction spec
     */
    private RdfStoreLensInteractionSpec createInteractionSpec(URI lensId) {
        RdfStoreLensInteractionSpec ixspec = new RdfStoreLensInteractionSpec();
        ixspec.setLensId(lensId);
        ixspec.setSerializerId(FacetSerializer.SERIALIZER_ID);
        
        Map<URI, Object> options = new HashMap<URI, Object>();
        
        // The base URI is parsed only here. A malformed value therefore fails each lens execution,
        // not setBaseURI.
        if(this.baseURI!=null) {
            options.put(FacetSerializer.OPTION_BASE_URI, URI.create(this.baseURI));
        }
        
        options.put(FacetSerializer.OPTION_FACET_PROPERTY_MAPPING, true);
        options.put(FacetSerializer.OPTION_PRESERVE_LOCALIZATION, false);
        
        ixspec.setSerializerOptions(options);
        return ixspec;
    }
    
    /**
     * Sets the base URI for the result graph.
     * 
     * @param baseURI a valid URI
     */
    public void setBaseURI(String baseURI) {
        // The value is not validated here. It is parsed on every later lens execution, and null
        // disables the base URI option.
        this.baseURI = baseURI;        
    }
}
