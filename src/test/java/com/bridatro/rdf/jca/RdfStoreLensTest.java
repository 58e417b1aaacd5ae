/*
 * Runs lens queries, lens metadata and the helper delegate against the lens files in
 * src/test/resources/lenses and a fresh TDB2 store. setUp stores one article through the delegate,
 * with two language-tagged titles, one subject, one description, a single contributor and an
 * ordered list of creators. The tests then read it back through a lens interaction, a metadata
 * query spec and the delegate's content items, and check how required and initial bindings are
 * enforced and filled in.
 */
package com.bridatro.rdf.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridatro.rdf.cci.LensMetadata;
import com.bridatro.rdf.cci.RdfStoreConnectionFactory;
import com.bridatro.rdf.cci.RdfStoreInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreLensInteractionSpec;
import com.bridatro.rdf.cci.RdfStoreMetadataQuerySpec;
import com.bridatro.rdf.cci.facet.ContentItem;
import com.bridatro.rdf.cci.util.RdfConnectorHelperDelegate;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdfStoreLensTest {
    private static final String ARTICLE = "http://example.org/article/1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RdfStoreConnectionFactory cf;
    private Interaction ix;
    private RdfConnectorHelperDelegate delegate = new RdfConnectorHelperDelegate();

    @Before public void setUp() throws Exception {
        RdfStoreManagedConnectionFactory mcf = new RdfStoreManagedConnectionFactory();
        mcf.setDataSourceName(tmp.newFolder("store").getPath());
        mcf.setLensLocation("file://" + new File("src/test/resources/lenses").getAbsolutePath());
        mcf.setSerializersLocation(new File("src/test/resources/serializers").getAbsolutePath());
        cf = mcf.createConnectionFactory();
        ix = cf.getConnection().createInteraction();
        delegate.setConnectionFactory(cf);
        // The creators go in as an RDF collection, so their order is kept; the contributor is a
        // single resource.
        delegate.updateContentItem(ARTICLE,RdfStoreConnectorTest.PREFIXES + "INSERT DATA { <" + ARTICLE + "> dc:title 'Hello'@en, 'Hallo'@de ;"
            + " dc:subject 'Greetings'@en ; dc:description 'A greeting'@en ; dc:contributor <http://example.org/person/3> ;"
            + " dc:creator ( <http://example.org/person/1> <http://example.org/person/2> ) }",new HashMap(),new HashMap());
    }

    private MappedRecord lens(String lensId,Object... bindings) throws ResourceException {
        RdfStoreInteractionSpec spec = new RdfStoreLensInteractionSpec();
        // A lens id is a file name, resolved under the lens location and read as Turtle.
        spec.setLensId(URI.create(lensId));
        MappedRecord in = cf.getRecordFactory().createMappedRecord(lensId);
        for(int i = 0; i < bindings.length; i += 2) { in.put(bindings[i],bindings[i + 1]); }
        return (MappedRecord)ix.execute(spec,in);
    }

    @Test public void lensQueryWithIdentitySerializer() throws Exception {
        // Binding lang to "de" picks the German title and excludes the English one.
        String xml = RdfStoreConnectorTest.read(lens("titles.ttl","item",URI.create(ARTICLE),"lang","de"));
        assertTrue(xml, xml.contains(">Hallo<") && !xml.contains(">Hello<"));
    }

    @Test public void metadataQuerySpecDescribesTheLens() throws Exception {
        RdfStoreMetadataQuerySpec spec = new RdfStoreMetadataQuerySpec();
        spec.setFunction(RdfStoreMetadataQuerySpec.GET_LENS_METADATA);
        MappedRecord in = cf.getRecordFactory().createMappedRecord("metadata");
        in.put(RdfStoreMetadataQuerySpec.LENS_ID,URI.create("titles.ttl"));
        LensMetadata md = (LensMetadata)ix.execute(spec,in);
        assertEquals(URI.create("urn:example:TitleLens"),md.getLensType());
        assertEquals("The titles of an item in one language",md.getLensDescription());
        // Each binding map goes from the local name of a property on the lens's binding node to
        // its literal value, or to a URI for a resource value.
        assertEquals(Collections.singletonMap("lang","en"),md.getProperty(LensMetadata.MD_INITIAL_BINDINGS));
        assertEquals(Collections.singletonMap("item",LensMetadata.T_RDF_RESOURCE),md.getProperty(LensMetadata.MD_REQUIRED_BINDINGS));
        assertEquals(Collections.singletonMap("lang",LensMetadata.T_XSD_STRING),md.getProperty(LensMetadata.MD_ELECTIVE_BINDINGS));
    }

    @Test public void delegateBuildsContentItemWithPropertyMapping() throws Exception {
        delegate.setBaseURI("http://example.org/");
        ContentItem item = delegate.getContentItem(ARTICLE,"article.ttl",new HashMap());
        // The expected web id is the article URI with the base URI removed.
        assertEquals("/article/1",item.getWebId());
        List<?> creators = (List<?>)item.getProperty("dc_creator");
        // Index 1 holds person/2 because the RDF collection keeps insertion order.
        assertEquals(URI.create("http://example.org/person/2"),((ContentItem)creators.get(1)).getId());
        // A single contributor is still expected as a list.
        assertEquals(1,((List<?>)item.getProperty("dc_contributor")).size());
        assertEquals(Map.of("en","Hello","de","Hallo"),item.getProperty("dc_title"));
        assertEquals(Map.of("en","Greetings"),item.getProperty("dc_subject"));
        // Unlike the single English subject, the single English description is expected as a plain
        // string rather than a language map.
        assertEquals("A greeting",item.getProperty("dc_description"));
    }

    @Test public void bindingRulesAndErrors() throws Exception {
        // No lang is bound, so the lens's initial binding lang=en is filled in and the English
        // title is returned.
        assertTrue(RdfStoreConnectorTest.read(lens("titles.ttl","item",URI.create(ARTICLE))).contains(">Hello<"));
        try {
            lens("author.ttl","item",URI.create(ARTICLE));
            fail("a missing required binding");
        } catch(ResourceException e) {
            // Required bindings are checked before the query runs, so the message names the first
            // missing one.
            assertTrue(e.getMessage(),e.getMessage().contains("requires the binding author"));
        }
        // For the same missing binding, the delegate is expected to return null rather than throw.
        assertNull(delegate.getContentItemMappedRecord(ARTICLE,"author.ttl",new HashMap()));
        for(String unknown : new String[] { "missing.ttl","noquery.ttl" }) {
            try {
                // missing.ttl fails to be read, and noquery.ttl has no subject with a lens query;
                // both messages start with "lens " and the id.
                lens(unknown,"item",URI.create(ARTICLE));
                fail("an unknown lens " + unknown);
            } catch(ResourceException e) {
                assertTrue(e.getMessage(),e.getMessage().contains("lens " + unknown));
            }
        }
    }
}
