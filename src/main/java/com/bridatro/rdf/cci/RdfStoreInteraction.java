/*
 * Runs an interaction spec against an RDF store connection and, when the spec's result holds a
 * source, turns it into a mapped record through a serializer. execute checks the argument types
 * and lets the spec run the query. serialize then picks a serializer (a Java class named by a
 * java: URI, or the XML serializer with an optional stylesheet under the serializers location),
 * passes it the spec's options plus the lens location, and stores its output. close hands the end
 * of the interaction back to the connection.
 */
package com.bridatro.rdf.cci;

import com.bridatro.rdf.cci.xml.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An interaction with an RDF store connection, executing interaction specs and serializing their results.
 */
public class RdfStoreInteraction implements Interaction {
    /**
     * Reserved record keys; of these only STREAM is written here, holding a Reader returned by a
     * serializer.
     */
    public  static final String         LIMIT  = "_limit";
    public  static final String         OFFSET = "_offset";
    public  static final String         STREAM = "_stream";
    public  static final String         ASK = "_ask";
    public  static final String         UPDATE = "_update";

    private static final Logger         LOG = Logger.getLogger(RdfStoreInteraction.class);
    
    private RdfStoreConnection          conn = null;

    RdfStoreInteraction(RdfStoreConnection conn) { this.conn = conn; }

    public Record execute(InteractionSpec ispec,Record in) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("execute({0},{1})",ispec,in));

        // Both checks are needed because the spec runs itself and the record serves as its binding
        // map; other types fail with an unchecked IllegalArgumentException rather than a
        // ResourceException.
        if(!(ispec instanceof RdfStoreInteractionSpec) || !(in instanceof RdfStoreMappedRecord)) {
            throw new IllegalArgumentException("RdfStoreInteraction operates only on RdfStore interactions and records");
        }

        RdfStoreInteractionSpec spec = (RdfStoreInteractionSpec)ispec;
        RdfStoreMappedRecord    map  = (RdfStoreMappedRecord)in;

        // The spec's own execute decides what runs, so subclasses choose lens, SPARQL or metadata
        // queries; results that are not source holders are returned without serialization.
        Record out = spec.execute(conn,map);
        if(out instanceof RdfStoreSourceHolder) {
            out = serialize((RdfStoreSourceHolder)out,spec);
        }

        return out;
    }

    public boolean execute(InteractionSpec ispec,Record in,Record out) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("execute({0},{1},{2})",ispec,in,out));
        return false;
    }

    public Connection getConnection() {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getConnection()");
        // This cast needs the stored connection to implement Connection as well as
        // RdfStoreConnection.
        return (Connection)conn;
    }

    public ResourceWarning getWarnings() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getWarnings()");
        return null;
    }

    public void clearWarnings() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"clearWarnings()");
    }

    public void close() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"close()");
        conn.closeInteraction();
    }

    private Record serialize(RdfStoreSourceHolder rec,RdfStoreInteractionSpec spec) throws ResourceException {
        String name = rec.getRecordName();
        // Name fallback is the record's own name, then the lens ID, then a fixed label; for
        // example, a SPARQL-only spec with an unnamed result yields the record name
        // client-generated query.
        if(name == null) {
            URI lensId = spec.getLensId();
            name = lensId == null ? "client-generated query" : lensId.toString();
        }
        RdfStoreMappedRecord out = (RdfStoreMappedRecord)conn.getRecordFactory().createMappedRecord(name);
        RdfStoreSerializer   s   = getSerializer(spec.getSerializerId());
        // The options are copied because the spec may return an immutable empty map, or a map it
        // keeps for later executions; putting LENS_LOCATION into the copy overwrites any value the
        // caller gave for that key.
        Map<URI,Object>   options = new HashMap<URI,Object>(spec.getSerializerOptions());

        options.put(RdfStoreSerializer.LENS_LOCATION,getLensLocation());
        s.setOptions(options);

        Object result = s.serialize(rec.getSource());
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("serialized response from RdfQuery: {0}",result));

        // The serializer can either return a map of values or a Reader.
        // For map-based serializers, the map entries are put into the output map directly whereas
        // for Reader-based serializers, an entry for STREAM is placed in the output map
        if(result instanceof Reader) {
            out.put(STREAM,result);
        } else if(result instanceof Map) {
            out.putAll((Map)result);
        }

        // Any other result, including null, leaves the record holding only its name.
        return out;
    }

    private RdfStoreSerializer getSerializer(URI sid) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("getSerializer({0})",sid));

        RdfStoreSerializer serializer = null;
        // A java: URI names a class by its scheme-specific part, so java:pkg.MySerializer loads
        // pkg.MySerializer through its no-argument constructor; any failure is rethrown as a
        // ResourceException.
        if(sid != null && "java".equals(sid.getScheme())) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends RdfStoreSerializer> cl = (Class<? extends RdfStoreSerializer>)Class.forName(sid.getSchemeSpecificPart());
                serializer = cl.newInstance();
            } catch(Exception e) {
                LOG.log(Level.ERROR,"unable to create serializer",e);
                throw new ResourceException(MessageFormat.format("unable to create serializer {0}",sid),e);
            }
        } else {
            // Any other ID, or none, selects the XML serializer; a non-null ID is read as a
            // stylesheet path relative to the serializers location, while a null ID leaves the
            // serializer without a transform.
            serializer = new XmlSerializer();
            if(sid != null) {
                String location = getSerializersLocation();
                File f = new File(location,sid.toString());
                // With location /srv/ser, the ID xml/rss.xsl resolves to /srv/ser/xml/rss.xsl and
                // is accepted, while ../other.xsl resolves outside it and is refused.
                if(!isWithin(new File(location,""),f)) {
                    throw new IllegalArgumentException(MessageFormat.format("serializer {0} is outside the serializers location",sid));
                }
                Source xsl = new StreamSource(f);
                ((XmlSerializer)serializer).setTransform(xsl);
            }
        }

        return serializer;
    }

    private static boolean isWithin(File base,File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links before comparing. Appending the
            // separator stops a sibling such as /srv/series from passing as inside /srv/ser. If
            // either path cannot be canonicalised, the file counts as outside.
            return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch(IOException e) {
            return false;
        }
    }

    private String getSerializersLocation() {
        String d = conn.getSerializersLocation();
        if(d.startsWith("file:///")) { d = d.substring(7); }
        return d;
    }

    private String getLensLocation() {
        String d = conn.getLensLocation();
        if(d.startsWith("file:///")) { d = d.substring(7); }
        return d;
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
