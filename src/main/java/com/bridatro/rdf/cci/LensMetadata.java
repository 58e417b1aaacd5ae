package com.bridatro.rdf.cci;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.resource.cci.Record;

/**
 * Specifies information about a lens. This includes initial bindings for initialising a lens before execution and
 * required vs. elective bindings.
 */
public class LensMetadata implements Record {

    /**
     * The namespace ends in "/", so resolve appends the name: "initialBindings" becomes
     * ".../lens-metadata/initialBindings".
     */
    public static final URI NS_LENS_METADATA     = URI.create("http://metastore.ingenta.com/facet/lens-metadata/");
    public static final URI MD_INITIAL_BINDINGS  = NS_LENS_METADATA.resolve("initialBindings");
    public static final URI MD_REQUIRED_BINDINGS = NS_LENS_METADATA.resolve("requiredBindings");
    public static final URI MD_ELECTIVE_BINDINGS = NS_LENS_METADATA.resolve("electiveBindings");

    /**
     * Datatype URIs from XML Schema and RDF, for typing lens binding values.
     */
    public static final URI T_XSD_BOOLEAN        = URI.create("http://www.w3.org/2001/XMLSchema#boolean");
    public static final URI T_XSD_INT            = URI.create("http://www.w3.org/2001/XMLSchema#int");
    public static final URI T_XSD_DOUBLE         = URI.create("http://www.w3.org/2001/XMLSchema#double");
    public static final URI T_XSD_DATE_TIME      = URI.create("http://www.w3.org/2001/XMLSchema#dateTime");
    public static final URI T_XSD_STRING         = URI.create("http://www.w3.org/2001/XMLSchema#string");
    public static final URI T_RDF_RESOURCE       = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#resource");

    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

    private String               name        = null;
    private URI                  lensId      = null;
    private URI                  lensType    = null;
    private String               description = null;
    /**
     * Holds a private copy: the constructor copies the supplied bindings, so later changes to the
     * caller's map are not seen here.
     */
    private Map<URI,Object>      properties  = new HashMap<URI,Object>();

    /**
     * Create lens metadata with the specified parameters
     * @param id            the id of the lens this metadata describes
     * @param type          the type of the lens this metadata describes
     * @param lensBindings  the properties of the specified lens
     */
    public LensMetadata(URI id, URI type, Map<URI,Object> lensBindings) {
        this.lensId = id;
        this.lensType = type;
        // A null binding map leaves the properties empty.
        if(lensBindings != null) properties.putAll(lensBindings);
    }

    /** {@inheritDoc} */
    @Override public String toString() { return String.format("[%s: %s: id=%s,description=%s,type=%s,properties=%s]",super.toString(),getRecordName(),lensId,description,lensType,properties); }

    /**
     * Gets a copy of this lens metadata object
     * @return a clone of this lens metadata object
     */
    public Object clone() {
        // The constructor copies the property map, but the values inside it are shared with this
        // object.
        LensMetadata clone = new LensMetadata(lensId,lensType,properties);
        // Copies the raw name, not getRecordName(), so an unset name stays unset and keeps its
        // computed default.
        clone.setRecordName(name);
        clone.setRecordShortDescription(description);

        return clone;
    }

    /** {@inheritDoc} */
    public String getRecordName() {
        // Falls back to a name built from the lens id; lens id "urn:x" gives "Metadata for lens
        // urn:x".
        return name == null ? String.format("Metadata for lens %s",lensId) : name;
    }

    /** {@inheritDoc} */
    public String getRecordShortDescription() { return description; }

    /** {@inheritDoc} */
    public void setRecordName(String name) { this.name = name; }

    /** {@inheritDoc} */
    public void setRecordShortDescription(String desc) { this.description = desc; }

    /**
     * Returns the ID of the lens this object describes
     * @return  the ID of the lens defined by this object
     */
    public URI getLensId() { return lensId; }

    /**
     * Returns the type of the lens this object describes
     * @return  the type of the lens defined by this object
     */
    public URI getLensType() { return lensType; }

    /**
     * Returns the description of the lens this object describes
     * @return  the description of the lens defined by this object
     */
    public String getLensDescription() { return description; }

    /**
     * Returns the properties of the lens this object describes
     * @return  the properties of the lens defined by this object
     */
    public Map<URI,Object> getLensProperties() { return Collections.unmodifiableMap(properties); }

    /**
     * Returns a specified property of the lens this object describes
     * @param u  the ID of the property to retrieve
     * @return  the value of the property specified, or <code>null</code> if it doesn't exist
     */
    public Object getProperty(URI u) { return properties.get(u); }
}
