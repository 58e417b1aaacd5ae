/*
 * Configures the managed connection factory, then uses the connection factory it yields twice:
 * through the helper delegate to write and read the article, and directly through a CCI
 * interaction for lens metadata. The three locations must be set before any connection is created,
 * because each managed connection opens the store from the factory's settings when it is made.
 */
import com.bridatro.rdf.cci.JcaResourceHelper;
import com.bridatro.rdf.cci.RdfStoreConnectionFactory;
import com.bridatro.rdf.cci.RdfStoreMetadataQuerySpec;
import com.bridatro.rdf.cci.util.RdfConnectorHelperDelegate;
import com.bridatro.rdf.jca.RdfStoreManagedConnectionFactory;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;

import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;

/**
 * An application's part: configures the connector, stores an article, then prints it through the example lens,
 * and the lens's metadata. Its argument is the store directory; without one it uses a temporary store.
 */
public class Example {
    private static final String ARTICLE = "http://example.org/article/1";

    public static void main(String[] args) throws Exception {
        RdfStoreManagedConnectionFactory mcf = new RdfStoreManagedConnectionFactory();
        // Each managed connection opens the TDB2 dataset in this directory, so a fresh temporary
        // directory starts with an empty store.
        mcf.setDataSourceName(args.length > 0 ? args[0] : Files.createTempDirectory("rdf-store").toString());
        mcf.setLensLocation(new File("example/lenses").getAbsolutePath());
        mcf.setSerializersLocation(new File("example").getAbsolutePath());
        // With no connection manager given, every connection request builds a new managed
        // connection and a new handle.
        RdfStoreConnectionFactory cf = mcf.createConnectionFactory();

        RdfConnectorHelperDelegate delegate = new RdfConnectorHelperDelegate();
        delegate.setConnectionFactory(cf);
        delegate.updateContentItem(ARTICLE,
            "PREFIX dc: <http://purl.org/dc/elements/1.1/>\n"
            + "PREFIX prism: <http://prismstandard.org/namespaces/basic/2.0/>\n"
            + "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
            + "INSERT DATA { <" + ARTICLE + "> dc:title \"Linked data in practice\"@en, \"Linked Data in der Praxis\"@de ;\n"
            + "  dc:creator ( <http://example.org/person/ada> <http://example.org/person/grace> ) ;\n"
            + "  prism:pageCount \"12\"^^xsd:int }",
            new HashMap<String,Object>(),new HashMap<String,Object>());
        System.out.println(delegate.getContentItem(ARTICLE,"article.ttl",new HashMap<String,Object>()));

        Connection conn = cf.getConnection();
        Interaction ix = conn.createInteraction();
        try {
            RdfStoreMetadataQuerySpec spec = new RdfStoreMetadataQuerySpec();
            spec.setFunction(RdfStoreMetadataQuerySpec.GET_LENS_METADATA);
            MappedRecord in = cf.getRecordFactory().createMappedRecord("lens metadata");
            // The lens id is a path relative to the lens location, so this reads
            // example/lenses/article.ttl as Turtle.
            in.put(RdfStoreMetadataQuerySpec.LENS_ID,URI.create("article.ttl"));
            System.out.println(ix.execute(spec,in));
        } finally {
            // The interaction is closed before the connection; close failures are only logged.
            JcaResourceHelper.close(null,ix,conn);
        }
    }
}
