package com.bridatro.rdf.cci.xml;

import com.bridatro.rdf.cci.RdfStoreSerializer;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Map;

import javax.resource.ResourceException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A dummy serializer that takes a RDF source as input and transforms the
 * data based on the xsl applied via the {@link XmlSerializer#setTransform(Source)} 
 * method. 
 * <p>
 * If no xsl was specified the identity transform will be applied
 * </p>
 *
 */
public class XmlSerializer implements RdfStoreSerializer {

    private static final Logger LOG = Logger.getLogger(XmlSerializer.class);
    
    /**
     * The factory is created once per serializer. A fresh Transformer is built from it on every
     * serialize call.
     */
    private TransformerFactory tf = TransformerFactory.newInstance();
    
    private Source xsl = null;
    
    public void setTransform(Source xsl) {
        if(LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("setTransform({0})", xsl));
        }
        this.xsl = xsl;
    }
    
    /* (non-Javadoc)
     * @see com.bridatro.rdf.cci.RdfStoreSerializer#setOptions(java.util.Map)
     */
    @Override
    public void setOptions(Map<URI, Object> options) {
        // The options are only logged. They never change how serialize transforms its input.
        if(LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, String.format("setOptions(%s)", options));
        }
    }

    /* (non-Javadoc)
     * @see com.bridatro.rdf.cci.RdfStoreSerializer#serialize(javax.xml.transform.Source)
     */
    @Override
    public Object serialize(Source in) throws ResourceException {
        if(LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("serialize({0})", in));
        }
        
        // The whole transform output is buffered in memory before anything is returned.
        CharArrayWriter w = new CharArrayWriter();
        Result res = new StreamResult(w);
        
        try {
            Transformer t = getTransformer();        
           
            // perform transform
            t.transform(in, res);
           
            // The guard keeps the possibly large output from being copied into a String unless
            // debug logging is on.
            if(LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, "serialization result: "+w.toString());
            }
        } catch (TransformerException e) {
            LOG.log(Level.ERROR, "transformer exception", e);
            ResourceException re = new ResourceException("unable to serialize result");
            re.initCause(e);
            throw re;
        }

        // The method returns a Reader over a copy of the buffered chars, not a String, so callers
        // must treat the result as a Reader.
        return new CharArrayReader(w.toCharArray());
    }
    
    /**
     * The stylesheet is compiled again on each call. Its compile errors surface as
     * TransformerException and so become a ResourceException in serialize.
     */
    private Transformer getTransformer() throws TransformerException {
        // use user defined stylesheet if set, identity transform otherwise
        return xsl == null ? tf.newTransformer() : tf.newTransformer(xsl);
    }
}
