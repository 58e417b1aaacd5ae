package com.bridatro.rdf.jca;

import com.bridatro.rdf.cci.DefaultRdfStoreConnection;
import com.bridatro.rdf.cci.LensMetadata;
import com.bridatro.rdf.cci.RdfStoreInteraction;
import com.bridatro.rdf.cci.RdfStoreRecordFactory;
import com.bridatro.rdf.cci.RdfStoreSourceHolder;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.ResIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.apache.jena.shared.JenaException;
import org.apache.jena.system.Txn;
import org.apache.jena.tdb2.TDB2Factory;
import org.apache.jena.update.UpdateExecution;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A managed connection to the Jena TDB2 store in the <code>DataSourceName</code> directory of its factory. Each query
 * runs in a read transaction of its own and each update in a write transaction of its own.
 */
public class RdfStoreManagedConnection implements ManagedConnection {
    private static final Logger   LOG = Logger.getLogger(RdfStoreManagedConnection.class);
    private static final Property LENS_QUERY = ResourceFactory.createProperty(LensMetadata.NS_LENS_METADATA.toString(),"query");

    final RdfStoreManagedConnectionFactory  mcf;

    private Dataset                         dataset   = null;
    private DefaultRdfStoreConnection       handle    = null;
    private RdfStoreRecordFactory           factory   = new RdfStoreRecordFactory();
    private List<ConnectionEventListener>   listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    private PrintWriter                     logWriter = null;

    RdfStoreManagedConnection(RdfStoreManagedConnectionFactory mcf) {
        this.mcf = mcf;
        this.dataset = TDB2Factory.connectDataset(mcf.getDataSourceName());
    }

    /**
     * Creates a new connection handle on this managed connection.
     * @return DefaultRdfStoreConnection
     */
    public Object getConnection(Subject subject,ConnectionRequestInfo info) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("getConnection({0},{1})",subject,info));
        handle = new DefaultRdfStoreConnection(this);
        return handle;
    }

    /**
     * Returns the current connection handle.
     * @return DefaultRdfStoreConnection
     */
    public DefaultRdfStoreConnection getConnection() { return handle; }

    /** Tells the listeners that the application closed the connection handle. */
    public void close() {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"close()");
        ConnectionEvent event = new ConnectionEvent(this,ConnectionEvent.CONNECTION_CLOSED);
        event.setConnectionHandle(handle);
        for(ConnectionEventListener l : listeners) { l.connectionClosed(event); }
    }

    /** Invalidates the connection handle, so that the managed connection can be pooled. */
    public void cleanup() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"cleanup()");
        handle = null;
    }

    /** Releases the store and the connection handle. */
    public void destroy() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"destroy()");
        handle = null;
        dataset = null;
        listeners.clear();
    }

    /** Moves the given connection handle to this managed connection. */
    public void associateConnection(Object connection) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,MessageFormat.format("associateConnection({0})",connection));
        handle = (DefaultRdfStoreConnection)connection;
        handle.setManagedConnection(this);
    }

    public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
    public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }

    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XA transactions are not supported");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("local transactions are not supported");
    }

    /** {@inheritDoc} */
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"getMetaData()");
        return null;
    }

    public void setLogWriter(PrintWriter out) { this.logWriter = out; }
    public PrintWriter getLogWriter() { return logWriter; }

    public String getDataSourceName() { return mcf.getDataSourceName(); }
    public String getLensLocation() { return mcf.getLensLocation(); }
    public String getSerializersLocation() { return mcf.getSerializersLocation(); }
    public RdfStoreRecordFactory getRecordFactory() { return factory; }

    /**
     * Executes a SPARQL query with the bindings' String keys bound as query variables, and
     * {@link RdfStoreInteraction#LIMIT} and {@link RdfStoreInteraction#OFFSET} as the query's limit and offset.
     *
     * @return  an {@link RdfStoreSourceHolder} with the SPARQL XML results of a SELECT or the RDF/XML graph of a
     *          CONSTRUCT or DESCRIBE, or for an ASK a mapped record with the answer under {@link RdfStoreInteraction#ASK}
     */
    public Record executeSparqlQuery(String query,Map<String,Object> bindings) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("executeSparqlQuery(%s,%s)",query,bindings));
        Object result = null;
        try {
            Query q = QueryFactory.create(query);
            Object limit = bindings.get(RdfStoreInteraction.LIMIT);
            Object offset = bindings.get(RdfStoreInteraction.OFFSET);
            if(limit != null) { q.setLimit(Long.parseLong(limit.toString())); }
            if(offset != null) { q.setOffset(Long.parseLong(offset.toString())); }
            QuerySolutionMap solution = toSolution(bindings);
            result = Txn.calculateRead(dataset,() -> {
                try(QueryExecution qe = QueryExecution.dataset(dataset).query(q).substitution(solution).build()) {
                    if(q.isAskType()) { return qe.execAsk(); }
                    RdfStoreSourceHolder holder = new RdfStoreSourceHolder();
                    if(q.isSelectType()) {
                        ResultSetFormatter.outputAsXML(holder.getConsumer(),qe.execSelect());
                    } else {
                        Model m = q.isConstructType() ? qe.execConstruct() : qe.execDescribe();
                        RDFDataMgr.write(holder.getConsumer(),m,RDFFormat.RDFXML_PLAIN);
                    }
                    holder.flush();
                    return holder;
                }
            });
        } catch(JenaException e) {
            throw new ResourceException(MessageFormat.format("unable to execute query: {0}",e.getMessage()),e);
        }
        if(result instanceof Boolean) {
            MappedRecord rec = factory.createMappedRecord(RdfStoreInteraction.ASK);
            rec.put(RdfStoreInteraction.ASK,result);
            return rec;
        }
        return (Record)result;
    }

    /**
     * Executes a SPARQL update with the bindings' String keys bound as variables.
     * @return a mapped record holding <code>Boolean.TRUE</code> under {@link RdfStoreInteraction#UPDATE}
     */
    public Record executeSparqlUpdate(String update,Map<String,Object> bindings) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("executeSparqlUpdate(%s,%s)",update,bindings));
        try {
            UpdateRequest req = UpdateFactory.create(update);
            QuerySolutionMap solution = toSolution(bindings);
            Txn.executeWrite(dataset,() -> UpdateExecution.dataset(dataset).update(req).substitution(solution).execute());
        } catch(JenaException e) {
            throw new ResourceException(MessageFormat.format("unable to execute update: {0}",e.getMessage()),e);
        }
        MappedRecord rec = factory.createMappedRecord(RdfStoreInteraction.UPDATE);
        rec.put(RdfStoreInteraction.UPDATE,Boolean.TRUE);
        return rec;
    }

    /**
     * Executes the query of a lens, after checking its required bindings and filling in its initial bindings.
     * @see #executeSparqlQuery(String,Map)
     */
    public Record executeLensQuery(URI lensId,Map<String,Object> bindings) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("executeLensQuery(%s,%s)",lensId,bindings));
        Resource lens = readLens(lensId);
        for(String name : getBindings(lens,LensMetadata.MD_REQUIRED_BINDINGS).keySet()) {
            if(!bindings.containsKey(name)) {
                throw new ResourceException(MessageFormat.format("lens {0} requires the binding {1}",lensId,name));
            }
        }
        Map<String,Object> all = new HashMap<String,Object>(bindings);
        for(Map.Entry<String,Object> e : getBindings(lens,LensMetadata.MD_INITIAL_BINDINGS).entrySet()) {
            all.putIfAbsent(e.getKey(),e.getValue());
        }
        return executeSparqlQuery(lens.getProperty(LENS_QUERY).getString(),all);
    }

    /**
     * Reads the metadata of a lens: its type, its comment as description, and its initial, required and elective
     * bindings.
     */
    public LensMetadata getLensMetadata(URI lensId) throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,String.format("getLensMetadata(%s)",lensId));
        Resource lens = readLens(lensId);
        Map<URI,Object> properties = new HashMap<URI,Object>();
        for(URI p : new URI[] { LensMetadata.MD_INITIAL_BINDINGS,LensMetadata.MD_REQUIRED_BINDINGS,LensMetadata.MD_ELECTIVE_BINDINGS }) {
            properties.put(p,getBindings(lens,p));
        }
        Resource type = lens.getPropertyResourceValue(RDF.type);
        LensMetadata md = new LensMetadata(lensId,type == null ? null : URI.create(type.getURI()),properties);
        if(lens.hasProperty(RDFS.comment)) { md.setRecordShortDescription(lens.getProperty(RDFS.comment).getString()); }
        return md;
    }

    /** Each call ends its own transaction, so there is nothing to close. */
    public void closeInteraction() throws ResourceException {
        if(LOG.isDebugEnabled()) LOG.log(Level.DEBUG,"closeInteraction()");
    }

    private Resource readLens(URI lensId) throws ResourceException {
        String location = mcf.getLensLocation();
        if(location.startsWith("file:///")) { location = location.substring(7); }
        Model m = ModelFactory.createDefaultModel();
        try {
            RDFDataMgr.read(m,new File(location,String.valueOf(lensId)).getPath(),Lang.TURTLE);
        } catch(JenaException e) {
            throw new ResourceException(MessageFormat.format("unable to read lens {0}: {1}",lensId,e.getMessage()),e);
        }
        ResIterator it = m.listSubjectsWithProperty(LENS_QUERY);
        if(!it.hasNext()) { throw new ResourceException(MessageFormat.format("lens {0} has no query",lensId)); }
        return it.next();
    }

    /** The bindings on the nodes of a lens property: the local name of each of their properties to its value. */
    private static Map<String,Object> getBindings(Resource lens,URI property) {
        Map<String,Object> bindings = new HashMap<String,Object>();
        for(Statement s : lens.listProperties(ResourceFactory.createProperty(property.toString())).toList()) {
            if(!s.getObject().isResource()) { continue; }
            for(Statement b : s.getResource().listProperties().toList()) {
                RDFNode o = b.getObject();
                bindings.put(b.getPredicate().getLocalName(),o.isLiteral() ? o.asLiteral().getValue() : URI.create(o.asResource().getURI()));
            }
        }
        return bindings;
    }

    /** Binds each String key to its value: a URI as an IRI, another value with an RDF datatype as a typed literal. */
    private static QuerySolutionMap toSolution(Map<?,?> bindings) {
        QuerySolutionMap solution = new QuerySolutionMap();
        for(Map.Entry<?,?> e : bindings.entrySet()) {
            Object v = e.getValue();
            if(!(e.getKey() instanceof String) || v == null) { continue; }
            if(v instanceof URI) {
                solution.add((String)e.getKey(),ResourceFactory.createResource(v.toString()));
            } else if(TypeMapper.getInstance().getTypeByValue(v) != null) {
                solution.add((String)e.getKey(),ResourceFactory.createTypedLiteral(v));
            }
        }
        return solution;
    }
}

/*
 * vim:ts=4:sw=4:et:
 */
