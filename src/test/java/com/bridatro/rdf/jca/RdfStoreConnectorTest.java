/*
 * Runs the connector end to end against a Jena TDB2 store in a fresh temporary folder, through the
 * connection factory that the managed connection factory builds with its own connection manager.
 * Each test starts from the two subjects that setUp inserts, then sends SPARQL updates and queries
 * through one interaction and checks the records that come back. The tests cover variable binding,
 * limit and offset, ASK answers, content items built from a CONSTRUCT, stylesheets, parse
 * failures, the helper delegate, close events and managed connection matching.
 */
package com.bridatro.rdf.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridatro.rdf.cci.RdfStoreConnectionFactory;
import com.bridatro.rdf.cci.RdfStoreInteraction;
import com.bridatro.rdf.cci.RdfStoreQuerySpec;
import com.bridatro.rdf.cci.RdfStoreUpdateRequestSpec;
import com.bridatro.rdf.cci.facet.ContentItem;
import com.bridatro.rdf.cci.facet.FacetSerializer;
import com.bridatro.rdf.cci.util.RdfConnectorHelperDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

import org.apache.jena.query.QueryParseException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdfStoreConnectorTest {
    /**
     * Prepended to every query and update by the helpers, so test SPARQL can use the dc, xsd and
     * rdf prefixes.
     */
    static final String PREFIXES = "PREFIX dc: <http://purl.org/dc/elements/1.1/> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> "
        + "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RdfStoreManagedConnectionFactory mcf;
    private RdfStoreConnectionFactory cf;
    private Interaction ix;

    @Before public void setUp() throws Exception {
        mcf = new RdfStoreManagedConnectionFactory();
        // Each test gets a new, empty store directory, so data never leaks between tests.
        mcf.setDataSourceName(tmp.newFolder("store").getPath());
        mcf.setLensLocation(new File("src/test/resources/lenses").getAbsolutePath());
        mcf.setSerializersLocation("file://" + new File("src/test/resources/serializers").getAbsolutePath());
        cf = mcf.createConnectionFactory();
        ix = cf.getConnection().createInteraction();
        // Every test relies on this data: urn:a:1 has titles in three languages and an xsd:int
        // date, and urn:a:2 has one English title.
        update("INSERT DATA { <urn:a:1> dc:title 'Hello'@en, 'Hallo'@de, 'Ciao'@it ; dc:date '2020'^^xsd:int . <urn:a:2> dc:title 'Other'@en }");
    }

    private MappedRecord update(String sparql) throws ResourceException {
        RdfStoreUpdateRequestSpec spec = new RdfStoreUpdateRequestSpec();
        spec.setUpdateRequest(PREFIXES + sparql);
        // The managed connection answers an update with a record holding Boolean.TRUE under
        // UPDATE, which updateIsReadBackBySelect checks.
        return (MappedRecord)ix.execute(spec,cf.getRecordFactory().createMappedRecord("update"));
    }

    private MappedRecord query(String sparql,URI serializerId,Object... bindings) throws ResourceException {
        RdfStoreQuerySpec spec = new RdfStoreQuerySpec();
        spec.setQuery(PREFIXES + sparql);
        spec.setSerializerId(serializerId);
        MappedRecord in = cf.getRecordFactory().createMappedRecord("query");
        // The bindings come in key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for(int i = 0; i < bindings.length; i += 2) { in.put(bindings[i],bindings[i + 1]); }
        return (MappedRecord)ix.execute(spec,in);
    }

    static String read(MappedRecord out) {
        // Expects a Reader under STREAM and joins its lines with "\n", so assertions see the whole
        // output as one string.
        return new BufferedReader((Reader)out.get(RdfStoreInteraction.STREAM)).lines().collect(Collectors.joining("\n"));
    }

    @Test public void updateIsReadBackBySelect() throws Exception {
        assertEquals(Boolean.TRUE,update("INSERT DATA { <urn:a:3> dc:title 'Added' }").get(RdfStoreInteraction.UPDATE));
        String xml = read(query("SELECT ?t WHERE { <urn:a:3> dc:title ?t }",null));
        assertTrue(xml, xml.contains("<literal>Added</literal>"));
    }

    @Test public void selectBindsVariablesLimitAndOffset() throws Exception {
        // A URI is bound as an IRI, the Integer 1 and the String "1" both pass Long.parseLong
        // through toString, and a HashMap has no RDF datatype, so it is left unbound.
        String xml = read(query("SELECT ?t ?m WHERE { ?s dc:title ?t } ORDER BY str(?t)",null,
            "s",URI.create("urn:a:1"),"m",new HashMap<String,Object>(),RdfStoreInteraction.LIMIT,1,RdfStoreInteraction.OFFSET,"1"));
        // With ?s bound to urn:a:1, ordering by str(?t) gives Ciao, Hallo, Hello; offset 1 with
        // limit 1 leaves only Hallo.
        assertTrue(xml, xml.contains(">Hallo<"));
        assertFalse(xml, xml.contains(">Ciao<") || xml.contains(">Hello<") || xml.contains(">Other<"));
        assertFalse("a Map is not bound",xml.contains("binding name=\"m\""));
        // The Integer 2020 becomes a typed literal that matches the stored '2020'^^xsd:int.
        assertEquals("a typed literal is bound",Boolean.TRUE,query("ASK { ?s dc:date ?d }",null,"d",2020).get(RdfStoreInteraction.ASK));
    }

    @Test public void constructBecomesContentItems() throws Exception {
        MappedRecord out = query("CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }",FacetSerializer.SERIALIZER_ID,"s",URI.create("urn:a:1"));
        // The facet serializer keys its output by subject URI; urn:a:2 must be absent because ?s
        // is bound to urn:a:1.
        ContentItem item = (ContentItem)out.get(URI.create("urn:a:1"));
        assertEquals(2020,item.getProperty("dc_date"));
        assertEquals("Hallo",((Map<?,?>)item.getProperty("dc_title")).get("de"));
        assertFalse(out.containsKey(URI.create("urn:a:2")));

        // The sequence members are inserted out of order, so the assertion below checks that they
        // come back sorted by membership index; the subject is an RDF collection.
        update("INSERT DATA { <urn:a:4> dc:relation [ a rdf:Seq ; rdf:_2 'two' ; rdf:_1 'one' ] ; dc:subject ( 'x' 'y' ) }");
        item = (ContentItem)query("CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }",FacetSerializer.SERIALIZER_ID).get(URI.create("urn:a:4"));
        assertEquals(List.of("one","two"),item.getProperty("dc_relation"));
        assertEquals(List.of("x","y"),item.getProperty("dc_subject"));
    }

    @Test public void stylesheetFromSerializersLocation() throws Exception {
        assertEquals("Other;",read(query("SELECT ?t WHERE { <urn:a:2> dc:title ?t }",URI.create("titles.xsl"))));
        try {
            // A serializer id that climbs out of the serializers folder must be refused with an
            // IllegalArgumentException.
            query("SELECT ?t WHERE { ?s ?p ?t }",URI.create("../lenses/article.ttl"));
            fail("a stylesheet outside the serializers location");
        } catch(IllegalArgumentException e) {
            assertTrue(e.getMessage(),e.getMessage().contains("outside the serializers location"));
        }
    }

    @Test public void askAnswersInARecord() throws Exception {
        assertEquals(Boolean.TRUE,query("ASK { <urn:a:2> dc:title 'Other'@en }",null).get(RdfStoreInteraction.ASK));
        assertEquals(Boolean.FALSE,query("ASK { <urn:a:2> dc:title 'Hello'@en }",null).get(RdfStoreInteraction.ASK));
    }

    @Test public void failuresEndInResourceException() throws Exception {
        try {
            // Jena's QueryParseException is a JenaException, which the managed connection wraps as
            // the cause of a ResourceException.
            query("SELECT WHERE {",null);
            fail("a query that does not parse");
        } catch(ResourceException e) {
            assertTrue(e.getCause() instanceof QueryParseException);
        }
        try {
            // INSERT DATA may not contain variables, so this update fails to parse.
            update("INSERT DATA { ?s dc:title 'x' }");
            fail("an update that does not parse");
        } catch(ResourceException e) {
            assertTrue(e.getCause() instanceof QueryParseException);
        }
    }

    @Test public void delegateUpdateContentItemChangesTheStore() throws Exception {
        RdfConnectorHelperDelegate delegate = new RdfConnectorHelperDelegate();
        delegate.setConnectionFactory(cf);
        // The empty WHERE yields one solution, so the triple is inserted once; the assertion
        // expects the item id to be bound to ?item as a plain string literal.
        delegate.updateContentItem("urn:a:9",PREFIXES + "INSERT { <urn:a:2> dc:identifier ?item } WHERE {}",new HashMap(),new HashMap());
        assertEquals(Boolean.TRUE,query("ASK { <urn:a:2> dc:identifier 'urn:a:9' }",null).get(RdfStoreInteraction.ASK));
        try {
            delegate.updateContentItem("urn:a:9","INSERT DATA { ?s dc:title 'x' }",new HashMap(),new HashMap());
            fail("an update that does not parse");
        } catch(ResourceException e) {
            assertTrue(e.getCause() instanceof QueryParseException);
        }
    }

    @Test public void closingTheHandleTellsTheListeners() throws Exception {
        ManagedConnection mc = mcf.createManagedConnection(null,null);
        Connection handle = (Connection)mc.getConnection(null,null);
        // A one-element array lets the anonymous listener hand the event back to the test.
        ConnectionEvent[] closed = new ConnectionEvent[1];
        mc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { closed[0] = e; }
            public void localTransactionStarted(ConnectionEvent e) {}
            public void localTransactionCommitted(ConnectionEvent e) {}
            public void localTransactionRolledback(ConnectionEvent e) {}
            public void connectionErrorOccurred(ConnectionEvent e) {}
        });
        handle.close();
        assertSame(handle,closed[0].getConnectionHandle());
        assertEquals(ConnectionEvent.CONNECTION_CLOSED,closed[0].getId());

        HashSet<ManagedConnection> set = new HashSet<ManagedConnection>();
        RdfStoreManagedConnectionFactory other = new RdfStoreManagedConnectionFactory();
        // This factory shares the store directory but is a different instance, and
        // matchManagedConnections compares factories by identity, so its connection must not
        // match.
        other.setDataSourceName(mcf.getDataSourceName());
        set.add(other.createManagedConnection(null,null));
        assertEquals(null,mcf.matchManagedConnections(set,null,null));
        set.add(mc);
        assertSame(mc,mcf.matchManagedConnections(set,null,null));
    }
}
