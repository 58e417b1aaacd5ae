/*
 * Builds in-memory Facet objects from RDF/XML by running the source through an identity transform
 * and handling the SAX events itself. As elements stream in, a stack of open subjects and a
 * capture mode decide whether an element starts a subject, adds a reference or collects literal
 * text into one of the subject's properties. After parsing, serialize drops blank nodes from the
 * top level, adjusts localized values, and turns RDF lists and sequences into Java lists.
 * setOptions must run before serialize, because the property sets it fills decide which namespace
 * prefixes startPrefixMapping records.
 */
package com.bridatro.rdf.cci.facet;

import com.bridatro.rdf.cci.RdfStoreSerializer;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.resource.ResourceException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * The {@link FacetSerializer} provides support for generating Facet object
 * model instances from RDF/XML.
 * 
 * The source document is passed through an identity transformation via
 * javax.xml.transform support, with this serializer receiving the SAX events.
 * 
 *
 */
public class FacetSerializer extends DefaultHandler implements RdfStoreSerializer {

    /** 
     * The unique identifier for the {@link FacetSerializer}. Using the 
     * fully qualified name of this class.
     */
    public static final URI SERIALIZER_ID = URI.create("java:com.bridatro.rdf.cci.facet.FacetSerializer");
    
    /** 
     * The constant acts as an identifier when specifying the base URI to be
     * used when translating a URI into a WebID.
     */
    public static final URI OPTION_BASE_URI = URI.create("facet:baseURI");
    
    /**
     * The option may be used to determine if prefix mapping information
     * should be included in the generated result. Note that prefix mapping
     * will be collected based on the use of the identified
     * {@link #OPTION_LIST_PROPERTIES} and {@link #OPTION_LOCALIZED_PROPERTIES}.
     * 
     * If prefix mapping is included, it is identified by the {@link #PREFIX_MAP} key.
     */
    public static final URI OPTION_INCLUDE_PREFIX_MAPPING = URI.create("facet:includePrefixMapping");
    
    /**
     * Boolean option; when true, setOptions loads the list, strippable and localized property URIs
     * from mapping/propertyMapping.rdf under the LENS_LOCATION option value.
     */
    public static final URI OPTION_FACET_PROPERTY_MAPPING = URI.create("facet:applyPropertyMappingSemantics");
    
    /**
     * Option whose value is a Collection of property URIs; assembleCollections wraps any single
     * value of these properties in a one-element List.
     */
    public static final URI OPTION_LIST_PROPERTIES = URI.create("http://metastore.ingenta.com/facet/property/List");
    
    /**
     * Option whose value is a Collection of property URIs whose literal text has xhtml:span tags
     * removed in createLiteral.
     */
    public static final URI OPTION_STRIPPABLE_PROPERTIES = URI.create("http://metastore.ingenta.com/facet/property/Strippable");
    
    /**
     * Option whose value is a Collection of property URIs; configureLocalizedProperties keeps
     * their values keyed by language.
     */
    public static final URI OPTION_LOCALIZED_PROPERTIES = URI.create("http://metastore.ingenta.com/facet/property/Localized");
    
    /**
     * String language tag; setOptions resets it to null whenever a call omits this key.
     */
    public static final URI OPTION_DEFAULT_LANGUAGE = URI.create("facet:defaultLanguage");
    
    /**
     * Boolean option, true by default; when false, language maps holding a single entry are
     * collapsed to the bare value, except for localized properties.
     */
    public static final URI OPTION_PRESERVE_LOCALIZATION = URI.create("facet:preserveIncidentalSingularLocalizations");
    
    /**
     * Key under which serialize puts the prefix-to-namespace map when prefix capture is on.
     */
    public static final URI PREFIX_MAP = URI.create("facet:prefixes");
    
    /*
     * constants for internal use
     */
    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    
    private static final Logger LOG = Logger.getLogger(FacetSerializer.class);
    /**
     * Shared factory; serialize asks it for a fresh identity Transformer on every call.
     */
    private static final TransformerFactory XSL_FACTORY = TransformerFactory.newInstance();
    
    private static final String XML_LANG       = "xml:lang";
    
    /**
     * The suffixes below get the RDF namespace prefix put in front in startPrefixMapping, so they
     * can be compared with SAX qNames; prefix "rdf" gives "rdf:Description".
     */
    private static final String EL_DESCRIPTION = ":Description";
    private static final String ATTR_ABOUT     = ":about";
    private static final String ATTR_BNODE     = ":nodeID";
    private static final String ATTR_RESOURCE  = ":resource";
    private static final String ATTR_PARSE_TYPE= ":parseType";
    private static final String ATTR_DATA_TYPE = ":datatype";
    
    /**
     * Property-name suffixes in the underscore form that property keys use, since qNames are
     * stored with ':' replaced by '_', so "rdf:type" becomes "rdf_type".
     */
    private static final String PROP_TYPE      = "_type";
    private static final String PROP_LIST_FIRST= "_first";
    private static final String PROP_LIST_REST = "_rest";
    /**
     * Ends an rdf:first/rdf:rest chain in populateList.
     */
    private static final URI RDF_NIL = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
    /**
     * A blank node whose rdf_type points at an item with this id counts as a list node.
     */
    private static final URI RDF_SEQ = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#Seq");
    
    private static final String XSD_NS         = "http://www.w3.org/2001/XMLSchema#";
    /**
     * The datatypes that have a ValueFactory; literals with any other datatype stay strings.
     */
    private static final URI XSD_BOOLEAN       = URI.create(XSD_NS + "boolean");
    private static final URI XSD_INT           = URI.create(XSD_NS + "int");
    private static final URI XSD_DOUBLE        = URI.create(XSD_NS + "double");
    private static final URI XSD_DATE_TIME     = URI.create(XSD_NS + "dateTime");
    
    
    /*
     * private member data
     */
    
    private static final String FMT_XSD_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * These stay null until the RDF namespace is bound to a non-empty prefix; startElement and
     * endElement call elDescription.equals, so such a binding has to come before the first
     * element.
     */
    private String elDescription = null;
    private String attrAbout     = null;
    private String attrBNode     = null;
    private String attrResource  = null;
    private String attrParseType = null;
    private String attrDataType  = null;
    
    /**
     * Derived alongside the names above; populateList also derives the sequence member prefix from
     * propType.
     */
    private String propType      = null;
    private String propListFirst = null;
    private String propListRest  = null;
    
    /**
     * When null, web IDs are the full URI text.
     */
    private URI baseURI = null;
    /**
     * Every subject and referenced node by URI; insertion order is kept and carries into
     * serialize's result.
     */
    private Map<URI, ContentItem> objects = new LinkedHashMap<URI, ContentItem>();
    
    private Set<URI> listProperties = new HashSet<URI>();
    private Set<URI> strippableProperties = new HashSet<URI>();
    private Set<URI> localizedProperties = new HashSet<URI>();
    
    /**
     * Prefix to namespace; filled only when prefixes are captured or some property set is
     * non-empty, since getPropertyNames and getPropertyURI resolve names through it.
     */
    private Map<String, URI> prefixes = new HashMap<String, URI>();
    /**
     * The rdf:Description subjects currently open; property elements attach to the one on top.
     */
    private Stack<URI> stack = new Stack<URI>();

    /**
     * null means a plain property or no element in progress; RESOURCE marks a reference property
     * until its end tag; the literal modes collect markup.
     */
    enum Mode {
        XML_LITERAL,
        LITERAL,
        RESOURCE
    }
    private Mode mode = null;
    /**
     * How many elements are open inside a parseType Literal value; zero means the next end tag
     * closes the property itself.
     */
    private int literalDepth = 0;
    /**
     * Text of the property value being read; reset when each property element starts and after it
     * is stored.
     */
    private StringBuilder literal = new StringBuilder();
    /**
     * Datatype of the current literal, used to pick a ValueFactory; cleared after each stored
     * value.
     */
    private URI literalType = null;
    private String literalLang = null;
    
    /**
     * Datatype URI to parser; filled in the constructor, and createLiteral falls back to the raw
     * string when a type has no entry.
     */
    private Map<URI, ValueFactory> factories = new HashMap<URI, ValueFactory>();

    private boolean capturePrefixes = false;
    private boolean preserveLocalization = true;
    private String defaultLanguage = null;
    
    /**
     * Instantiates a new FacetSerializer.
     */
    public FacetSerializer() {
        // Register the four typed parsers; createLiteral looks them up by the literal's
        // rdf:datatype.
        factories.put(XSD_DATE_TIME, new DateTimeValueFactory());
        factories.put(XSD_INT, new IntValueFactory());
        factories.put(XSD_DOUBLE, new DoubleValueFactory());
        factories.put(XSD_BOOLEAN, new BooleanValueFactory());
    }

// Public API
    
    /**
     * Sets the base URI that may be used to translate a URI into a WebID.
     * 
     * @param u the base URI to be employed by this FacetSerializer  
     */
    public void setBaseURI(URI u) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("setBaseURI({0})", u));
        }
        baseURI = u;
    }

    /**
     * Identifies the serializer configuration options that have been set for
     * this FacetSerializer. The set of parameters is a map of URI key-value
     * pairs.
     * 
     * @param options the key-value pairs identifying the configuration settings
     *        for this FacetSerializer
     */
    @Override
    public void setOptions(Map<URI, Object> options) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, String.format("setOptions(%s)", options));
        }
        if (options.containsKey(OPTION_INCLUDE_PREFIX_MAPPING)) {
            // The value is cast to Boolean, so it must be a Boolean, not a string.
            capturePrefixes = (Boolean)options.get(OPTION_INCLUDE_PREFIX_MAPPING);
        }
        if (options.containsKey(OPTION_FACET_PROPERTY_MAPPING)) {
            boolean applyPropertyMapping = (Boolean)options.get(OPTION_FACET_PROPERTY_MAPPING);
            if (applyPropertyMapping) {
                // With LENS_LOCATION "/opt/lens", the mapping file read is
                // "/opt/lens/mapping/propertyMapping.rdf".
                String f = ((String)options.get(LENS_LOCATION)) + "/mapping/propertyMapping.rdf";
                File mapping = new File(f);
                // Adds to the sets and never clears them, so repeated setOptions calls build up
                // properties.
                listProperties.addAll(FacetPropertyMappings.getListProperties(mapping));
                strippableProperties.addAll(FacetPropertyMappings.getStrippableProperties(mapping));
                localizedProperties.addAll(FacetPropertyMappings.getProperties(mapping, OPTION_LOCALIZED_PROPERTIES));
            }
        }
        if (options.containsKey(OPTION_BASE_URI)) {
            setBaseURI((URI)options.get(OPTION_BASE_URI));
        }
        // Options add to whatever the mapping file loaded.
        if (options.containsKey(OPTION_LIST_PROPERTIES)) {
            // additional list properties
            listProperties.addAll((Collection<URI>)options.get(OPTION_LIST_PROPERTIES));
        }
        if (options.containsKey(OPTION_STRIPPABLE_PROPERTIES)) {
            // additional strippable properties
            strippableProperties.addAll((Collection<URI>)options.get(OPTION_STRIPPABLE_PROPERTIES));
        }
        // Read without a containsKey check, so leaving the key out turns the default language off.
        defaultLanguage = (String)options.get(OPTION_DEFAULT_LANGUAGE);
        if (options.containsKey(OPTION_PRESERVE_LOCALIZATION)) {
            preserveLocalization = (Boolean)options.get(OPTION_PRESERVE_LOCALIZATION);
        }
        if (options.containsKey(OPTION_LOCALIZED_PROPERTIES)) {
            // additional localized properties
            localizedProperties.addAll((Collection<URI>)options.get(OPTION_LOCALIZED_PROPERTIES));
        }
    }

    /**
     * Generates the Facet objects from the given source.
     * 
     * @param in the {@link javax.xml.transform.Source}
     * @return a map with one or more objects
     * 
     * @throws ResourceException if an error occurs during the process of
     *         generating a model from the {@link Source} instance  
     */
    @Override
    public Object serialize(Source in) throws ResourceException {
        
        // This handler receives the SAX events that the transform produces.
        Result out = new SAXResult(this);
        try {
            // A Transformer made without a stylesheet copies the source unchanged, which replays
            // the document as SAX events into this handler.
            XSL_FACTORY.newTransformer().transform(in, out);
        }
        catch(TransformerException e) {
            LOG.log(Level.ERROR, "unable to generate Facet objects", e);
            // Callers see only ResourceException; the TransformerException is kept as its cause.
            ResourceException re = new ResourceException("unable to generate Facet objects");
            re.initCause(e);
            throw re;
        }
        
        // Blank nodes leave the top-level map first, but items still hold references to them, so
        // assembleCollections can still reach list nodes through those properties.
        removeBlankNodes();
        configureLocalizedProperties();
        assembleCollections();
        sealObjects();
        // The wrapper is read-only only at the top level; the ContentItems and the prefixes map
        // inside it can still be changed.
        Map<URI, Object> m = new LinkedHashMap<URI, Object>();
        m.putAll(objects);
        if (capturePrefixes) {
            m.put(PREFIX_MAP, prefixes);
        }
        return Collections.unmodifiableMap(m);
    }
    
// Helpers
    
    private void sealObjects() {
        //do nothing here
    }

    /**
     * Returns the item for u, making and registering it on first sight so that a reference can
     * come before its Description.
     */
    private ContentItem createIfNecessary(URI u) {
        ContentItem item = objects.get(u);
        if (item == null) {
            // WebID should be relative to baseURI
            String webId = null;
            if (baseURI == null) {
                webId = u.toString();
            }
            else {
                webId = baseURI.relativize(u).toString();
                if (!webId.startsWith("/")) {
                    webId = "/" + webId;
                }
            }
            item = new ContentItem(u, webId);
            objects.put(u, item);
        }
        return item;
    }    
    
    /**
     * A datatype with a factory wins over stripping, and a null attributeName never matches the
     * strippable set.
     */
    private Object createLiteral(URI attributeName) {
        Object value = null;
        String raw = literal.toString();
        ValueFactory vf = factories.get(literalType);
        if (vf != null) {
            value = vf.getValue(raw);
        }
        else if (strippableProperties.contains(attributeName)) {
            // strip xhtml:span markup
            value = raw.replaceAll("<xhtml:span.*?>", "").replaceAll("</xhtml:span.*?>", "").trim();
        }
        else {
            value = raw;
        }
        return value;
    }
    
    private boolean isResource(Attributes attributes) {
        // A property element with rdf:resource or rdf:nodeID is a reference, not a literal.
        return attributes.getIndex(attrResource) > -1 || attributes.getIndex(attrBNode) > -1;
    }
    
    private boolean isLiteral(Attributes attributes) {
        // Any rdf:datatype counts as a literal; startElement checks isXMLLiteral first, so
        // XMLLiteral types go the other way.
        return "Literal".equals(attributes.getValue(attrParseType))
            || attributes.getValue(attrDataType) != null;
    }
    
    private boolean isXMLLiteral(Attributes attributes) {
        return "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral".equals(attributes.getValue(attrDataType));
    }
    
    private boolean isBlankNode(URI u) {
        // An rdf:nodeID such as "b0" makes a URI with no scheme, which is how blank nodes are told
        // apart.
        return u.getScheme() == null;
    }
    
    private boolean isListNode(ContentItem item) {
        Map<String, Object> p = item.getProperties();
        boolean listType = false;
        Object rdfType = p.get(propType);
        if (rdfType instanceof ContentItem) {
            listType = RDF_SEQ.equals(((ContentItem)rdfType).getId());
        }
        // A node counts as a list if it is typed rdf:Seq or carries both rdf:first and rdf:rest.
        return listType || (p.containsKey(propListFirst) && p.containsKey(propListRest));
    }

// DefaultHandler implementation
    
    /**
     * Records the prefix mapping and derives the RDF element and attribute
     * names from the prefix bound to the RDF namespace.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("startPrefixMapping({0},{1})", prefix, uri));
        }
        // Default-namespace bindings are neither recorded nor used to set the RDF names.
        if ("".equals(prefix)) {
            return;
        }
        // Prefixes are needed for the output map and also to turn property URIs into underscore
        // names, so they are kept if any property set is in use.
        if (capturePrefixes || !listProperties.isEmpty() || !localizedProperties.isEmpty()
                || !strippableProperties.isEmpty()) {
            prefixes.put(prefix, URI.create(uri));
        }
        // Rebuild every RDF qualified name from the prefix the document actually binds.
        if (RDF_NS.equals(uri)) {
            elDescription = prefix + EL_DESCRIPTION;
            attrAbout = prefix + ATTR_ABOUT;
            attrBNode = prefix + ATTR_BNODE;
            attrResource = prefix + ATTR_RESOURCE;
            attrParseType = prefix + ATTR_PARSE_TYPE;
            attrDataType = prefix + ATTR_DATA_TYPE;
            propListFirst = prefix + PROP_LIST_FIRST;
            propListRest = prefix + PROP_LIST_REST;
            propType = prefix + PROP_TYPE;
        }
    }
    
    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        int len = attributes.getLength();
        // A copy keyed by qName, used for the xml:lang and rdf:datatype lookups below.
        Map<String, String> attrs = new HashMap<String, String>();
        for (int i = 0; i < len; i++) {
            attrs.put(attributes.getQName(i), attributes.getValue(i));
        }
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("startElement({0},{1},{2},{3})", uri, localName, qName, attrs));
        }
        
        // Inside a parseType Literal value, nested elements are written back out as text markup
        // rather than read as RDF.
        if (mode == Mode.LITERAL) {
            // do markup processing
            literalDepth++;
            literal.append('<').append(qName);
            for (int i = 0; i < len; i++) {
                literal.append(' ')
                       .append(attributes.getQName(i))
                       .append("=\"")
                       .append(attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
                       .append('"');
            }
            literal.append('>');
        }
        else if (elDescription.equals(qName)) {
            // The subject comes from rdf:about, or else rdf:nodeID; it is pushed so that the
            // properties that follow attach to it.
            URI u = getNodeIdentifier(attributes, attrAbout);
            stack.push(u);
            createIfNecessary(u);
        }
        else if (isResource(attributes)) {
            mode = Mode.RESOURCE;
            URI u = getNodeIdentifier(attributes, attrResource);
            ContentItem ref = createIfNecessary(u);
            // The reference goes onto the subject on top of the stack, under the qName with ':'
            // replaced by '_'.
            ContentItem item = objects.get(stack.peek());
            item.addProperty(qName.replace(':', '_'), ref);
        }
        else if (isXMLLiteral(attributes)) {
            mode = Mode.XML_LITERAL;
            // Clear whitespace gathered between elements so it does not become part of the value.
            literal.setLength(0);
            literalLang = attrs.get(XML_LANG);
            String type = attrs.get(attrDataType);
            if (type != null) {
                literalType = URI.create(type);
            }
        }
        else if (isLiteral(attributes)) {
            mode = Mode.LITERAL;
            // Reset the nesting count so end tags are counted from this property element.
            literalDepth = 0;
            literal.setLength(0);
            literalLang = attrs.get(XML_LANG);
            String type = attrs.get(attrDataType);
            if (type != null) {
                literalType = URI.create(type);
            }
        }
        else {
            // A plain property element; its text is stored at the end tag, and no datatype is read
            // here, so it stays a string unless stripped.
            literal.setLength(0);
            literalLang = attrs.get(XML_LANG);
        }
    }
    
    private URI getNodeIdentifier(Attributes attributes, String prefAttribute) {
        // Falls back to rdf:nodeID; with neither attribute present, URI.create gets null and
        // throws NullPointerException.
        String id = attributes.getValue(prefAttribute);
        if (id == null) {
            id = attributes.getValue(attrBNode);
        }
        return URI.create(id);
    }
    
    /**
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("characters({0})", new String(ch, start, length)));
        }

        // XMLLiteral text is kept exactly as received.
        if (mode == Mode.XML_LITERAL) {
            // no need to markup
            literal.append(ch, start, length);
        }
        else {
            // escape markup
            for (int i = start; i < start + length; i++) {
                switch (ch[i]) {
                case '&':
                    literal.append("&amp;");
                    break;
                case '<':
                    literal.append("&lt;");
                    break;
                case '>':
                    literal.append("&gt;");
                    break;
                case '\'':
                    literal.append("&apos;");
                    break;
                default:
                    literal.append(ch[i]);
                }
            }
        }
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int)
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("ignorableWhitespace({0})", new String(ch, start, length)));
        }

        // Appended without escaping, whatever the mode.
        literal.append(ch, start, length);
    }
    
    /**
     * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("endElement({0},{1},{2})", uri, localName, qName));
        }
        
        URI u = null;
        
        // Closing a Description pops its subject; the non-null u keeps the code below from storing
        // it as a property.
        if (elDescription.equals(qName)) {
            u = stack.pop();
        }
        else if (mode == Mode.LITERAL || mode == Mode.XML_LITERAL) {
            // Depth zero means this end tag closes the property element itself, so capture ends
            // and the value is stored below. For <p parseType Literal><b>x</b></p>, closing b
            // appends "</b>" and closing p stores "<b>x</b>".
            if (literalDepth == 0) {
                mode = null;
            }
            else {
                literal.append("</").append(qName).append(">");
                literalDepth--;
            }
        }
        
        // A reference was already stored at its start tag; only the mode is cleared.
        if (mode == Mode.RESOURCE) {
            mode = null;
        }
        else if (u == null && 
                 mode != Mode.LITERAL && mode != Mode.XML_LITERAL && !stack.isEmpty()) {
            ContentItem item = objects.get(stack.peek());
            URI attrName = null;
            if (!strippableProperties.isEmpty()) {
                // The full property URI is only needed to test for stripping, so it is worked out
                // only when that set is non-empty.
                attrName = getPropertyURI(qName);
            }
            String propName = qName.replace(':', '_');
            Object propValue = createLiteral(attrName);
            // Language-tagged values go through the three-argument addProperty;
            // configureLocalizedProperties later treats Map-valued properties as language-keyed.
            if (literalLang == null) {
                item.addProperty(propName, propValue);
            }
            else {
                item.addProperty(propName, literalLang, propValue);
            }
            // Reset so the next property starts with no text, type or language.
            literal.setLength(0);
            literalType = null;
            literalLang = null;
        }
    }
    
    private URI getPropertyURI(String qName) {
        URI u = null;
        int i = qName.indexOf(':');
        if (i > -1) {
            String prefix = qName.substring(0, i);
            URI ns = prefixes.get(prefix);
            u = URI.create(ns.toString() + qName.substring(i+1));
        }
        else {
            u = URI.create(qName);
        }
        return u;
    }
    
    private void removeBlankNodes() {
        // Collected first and removed afterwards, because removing from the map while iterating
        // its key set would throw ConcurrentModificationException.
        Set<URI> blanks = new HashSet<URI>();
        for (URI u : objects.keySet()) {
            if (isBlankNode(u)) {
                blanks.add(u);
            }
        }
        for (URI u : blanks) {
            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, MessageFormat.format("removing blank node {0}", u));
            }
            objects.remove(u);
        }
    }

    private void assembleCollections() {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, "assembleCollections()");
        }

        // Replace each property that points at a blank list node with the Java list of its
        // members.
        for (ContentItem i : objects.values()) {
            List<String> toRemove = new ArrayList<String>();
            for (String p : i.getProperties().keySet()) {
                Object o = i.getProperty(p);
                if (o instanceof ContentItem) {
                    ContentItem c = (ContentItem)o;
                    if (isBlankNode(c.getId()) && isListNode(c)) {
                        List<Object> lst = populateList(new ArrayList<Object>(), c);
                        if (lst.isEmpty()) {
                            // Empty lists drop the property; removal waits until the key loop ends
                            // so the key set is not changed mid-iteration.
                            toRemove.add(p);
                        }
                        else {
                            i.setProperty(p, lst);
                        }
                    }
                }
            }
            for (String p : toRemove) {
                i.removeProperty(p);
            }
        }
        
        // Makes list properties list-valued even when the source gave one value.
        if (!listProperties.isEmpty()) {
            Set<String> listPropertyNames = getPropertyNames(listProperties);
            for (ContentItem i : objects.values()) {
                // ensure that all list properties have list values
                for (String p : listPropertyNames) {
                    Object o = i.getProperty(p);
                    if (o != null && !(o instanceof List)) {
                        List<Object> lst = new ArrayList<Object>();
                        lst.add(o);
                        i.setProperty(p, lst);
                    }
                }
            }
        }
    }
    
    private Set<String> getPropertyNames(Collection<URI> propertyURIs) {
        // match property URIs to namespace prefixes
        Set<String> names = new HashSet<String>();
        for (URI p : propertyURIs) {
            String propName = p.toString();
            for (Map.Entry<String, URI> en : prefixes.entrySet()) {
                String u = en.getValue().toString();
                if (propName.startsWith(u)) {
                    String localName = propName.substring(u.length());
                    names.add(en.getKey() + '_' + localName);
                }
            }
        }
        return names;
    }
    
    private List<Object> populateList(List<Object> list, ContentItem c) {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, MessageFormat.format("populateList({0})", c.getId()));
        }
        
        // either add list item and recurse or stop if reached rdf:nil 
        Object o = c.getProperty(propListFirst);
        // Adds this node's rdf:first and recurses along rdf:rest until rdf:nil or a rest that is
        // not an item; recursion depth grows with list length.
        if (o != null) {
            list.add(o);
            Object p = c.getProperty(propListRest);
            if (p instanceof ContentItem) {
                ContentItem rest = (ContentItem)p;
                if (!RDF_NIL.equals(rest.getId())) {
                    return populateList(list, rest);
                }
            }
        }
        // or add the members of a sequence container in their order
        String member = propType.substring(0, propType.lastIndexOf(PROP_TYPE)) + "__";
        // Adds rdf:_1, rdf:_2 and so on in order, stopping at the first missing index.
        for (int n = 1; c.getProperty(member + n) != null; n++) {
            list.add(c.getProperty(member + n));
        }
        return list;
    }
    
    /*
     * Collapses single-language values unless localization is preserved and
     * assigns the default language to unlocalized values of localized properties.
     */
    private void configureLocalizedProperties() {
        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, "configureLocalizedProperties()");
        }
        
        // Localized property URIs as underscore names, resolved through the recorded prefixes.
        Set<String> localizedPropertyNames = getPropertyNames(localizedProperties);
        
        if (!preserveLocalization) {
            for (ContentItem i : objects.values()) {
                for (String p : i.getProperties().keySet()) {
                    Object o = i.getProperty(p);
                    if (o instanceof Map) {
                        Map<?,?> m = (Map<?,?>)o;
                        // A one-language map on a non-localized property is replaced by its only
                        // value, so {en="Title"} becomes "Title".
                        if (m.size() == 1 && !localizedPropertyNames.contains(p)) {
                            i.setProperty(p, m.values().iterator().next());
                        }
                    }
                }
            }
        }
        
        // Runs after the collapse, so it only touches localized properties, which the collapse
        // leaves alone.
        if (defaultLanguage != null && !localizedPropertyNames.isEmpty()) {
            for (ContentItem i : objects.values()) {
                for (String p : localizedPropertyNames) {
                    Object o = i.getProperty(p);
                    if (o instanceof Map) {
                        Map<?,?> m = (Map<?,?>)o;
                        // Values stored under the null language key are moved under the default
                        // language.
                        if (m.containsKey(null)) {
                            Object v = m.remove(null);
                            // A collection becomes one addProperty call per element, so each
                            // element is localized on its own.
                            if (v instanceof Collection) {
                                for (Object c : (Collection<?>)v) {
                                    i.addProperty(p, defaultLanguage, c);
                                }
                            }
                            else {
                                i.addProperty(p, defaultLanguage, v);
                            }
                        }
                    }
                    else if (o != null) {
                        // a single value is associated with this property
                        // localize the value under the default language
                        Map<String, Object> m = Collections.singletonMap(defaultLanguage, o);
                        // A bare value becomes a one-entry map under the default language, giving
                        // localized properties a uniform shape.
                        i.setProperty(p, m);
                    }
                }
            }
        }
    }
    
// private classes

    private interface ValueFactory {
        
        /**
         * Turns the raw literal text into a typed value, throwing on input it cannot parse.
         */
        public Object getValue(String raw);
    }
    
    private static class DateTimeValueFactory implements ValueFactory {

        /**
         * One formatter per serializer instance; the pattern has no zone, so values are read in
         * the JVM default time zone.
         */
        private DateFormat fmtDateTime = new SimpleDateFormat(FMT_XSD_DATE_TIME);
        
        @Override
        public Object getValue(String raw) {
            Object value = null;
            try {
                // DateFormat.parse(String) parses from the start and ignores trailing text, so a
                // zone suffix after the seconds does not take part.
                value = fmtDateTime.parse(raw);
            }
            catch(ParseException e) {
                String msg = MessageFormat.format("invalid date/time: {0}", raw);
                LOG.log(Level.ERROR, msg, e);
                throw new IllegalArgumentException(msg, e);
            }
            return value;
        }
    }
    
    private static class IntValueFactory implements ValueFactory {
        
        @Override
        public Object getValue(String raw) {
            // Throws NumberFormatException for non-numeric text or values outside int range, such
            // as "3000000000".
            return Integer.valueOf(raw);
        }
    }
    
    private static class DoubleValueFactory implements ValueFactory {
        
        @Override
        public Object getValue(String raw) {
            // Throws NumberFormatException when the text is not a number.
            return Double.valueOf(raw);
        }
    }
    
    private static class BooleanValueFactory implements ValueFactory {
        
        @Override
        public Object getValue(String raw) {
            // Accepts true, TRUE and 1, or false, FALSE and 0; any other text throws.
            if ("true".equalsIgnoreCase(raw) || "1".equals(raw)) {
                return true;
            }
            if ("false".equalsIgnoreCase(raw) || "0".equals(raw)) {
                return false;
            }
            throw new IllegalArgumentException("invalid boolean: " + raw);
        }
    }
}
