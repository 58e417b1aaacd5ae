/*
 * Loads, per mapping file, which property URIs a facet serializer should treat as list, strippable
 * or localized properties. Each file is parsed once with SAX, and this handler collects each
 * rdf:Property's rdf:about into the set named by its rdf:type resource; the three sets are then
 * cached in a static map keyed by the File. The static lookups are synchronized on the class, so
 * parsing and cache writes happen under one lock; entries are never removed, so changes to a file
 * after its first use are not seen.
 */
package com.bridatro.rdf.cci.facet;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FacetPropertyMappings
    extends DefaultHandler {

  private static final Logger LOG = Logger.getLogger(FacetPropertyMappings.class);

  /**
   * Maps File to option URI (list, strippable, localized) to property URIs; every inner set is
   * unmodifiable.
   */
  private static final Map<File, Map<URI, Set<URI>>> PROPERTIES = new HashMap<>();

  private static final String ATTR_ABOUT = "about";

  private static final String ATTR_RES = "resource";

  private static final String EL_PROPERTY = "Property";

  private static final String EL_TYPE = "type";

  private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

  /**
   * The option URIs double as the rdf:type resource values in the file, which startElement
   * compares by their string form.
   */
  private static final URI LIST = FacetSerializer.OPTION_LIST_PROPERTIES;

  private static final URI STRIPPABLE = FacetSerializer.OPTION_STRIPPABLE_PROPERTIES;

  private static final URI LOCALIZED = FacetSerializer.OPTION_LOCALIZED_PROPERTIES;

  private static final String FACET_LIST = LIST.toString();

  private static final String FACET_STRIPPABLE = STRIPPABLE.toString();

  private static final String FACET_LOCALIZED = LOCALIZED.toString();

  private static final SAXParserFactory SAX_PF = SAXParserFactory.newInstance();

  static {
    SAX_PF.setNamespaceAware(true);
    // do not resolve external entities from mapping files
    try {
      SAX_PF.setFeature("http://xml.org/sax/features/external-general-entities", false);
      SAX_PF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXException e) {
      LOG.log(Level.WARN, "unable to disable external entities", e);
    }
  }

  static synchronized Set<URI> getListProperties(File f) {
    return getProperties(f, LIST);
  }

  static synchronized Set<URI> getStrippableProperties(File f) {
    return getProperties(f, STRIPPABLE);
  }

  /**
   * propertyType must be one of the three option URIs, since those are the only keys stored per
   * file.
   */
  static synchronized Set<URI> getProperties(File f, URI propertyType) {
    if (!PROPERTIES.containsKey(f)) {
      // The constructor registers its result in PROPERTIES itself, so the new instance is not
      // kept.
      new FacetPropertyMappings(f);
    }
    return Collections.unmodifiableSet(PROPERTIES.get(f).get(propertyType));
  }

  /**
   * Per-parse collection keyed by option URI string; only the three pre-seeded keys receive
   * properties.
   */
  private Map<String, Set<URI>> propertyMappings = new HashMap<>();

  /**
   * The rdf:about of the most recent Property element, used by the rdf:type elements that follow
   * it.
   */
  private String propertyName = null;

  private FacetPropertyMappings(File f) {
    propertyMappings.put(FACET_LIST, new HashSet<URI>());
    propertyMappings.put(FACET_STRIPPABLE, new HashSet<URI>());
    propertyMappings.put(FACET_LOCALIZED, new HashSet<URI>());
    SAXParser saxp = null;
    Map<URI, Set<URI>> properties = new HashMap<>();
    try {
      saxp = SAX_PF.newSAXParser();
      saxp.parse(f, this);
    } catch (ParserConfigurationException e) {
      LOG.log(Level.ERROR, "unable to obtain SAX parser", e);
    } catch (SAXException e) {
      LOG.log(Level.ERROR, "invalid property mapping file", e);
    } catch (IOException e) {
      LOG.log(Level.ERROR, "unable to read property mapping file", e);
    }
    // Parse errors are only logged; whatever was collected before the failure is still cached, so
    // a bad file is not read again on later lookups.
    properties.put(LIST, Collections.unmodifiableSet(propertyMappings.get(FACET_LIST)));
    properties.put(STRIPPABLE, Collections.unmodifiableSet(propertyMappings.get(FACET_STRIPPABLE)));
    properties.put(LOCALIZED, Collections.unmodifiableSet(propertyMappings.get(FACET_LOCALIZED)));
    PROPERTIES.put(f, properties);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (RDF_NS.equals(uri) && EL_PROPERTY.equals(localName)) {
      propertyName = attributes.getValue(RDF_NS, ATTR_ABOUT);
    } else if (RDF_NS.equals(uri) && EL_TYPE.equals(localName)) {
      String propertyType = attributes.getValue(RDF_NS, ATTR_RES);
      Set<URI> properties = propertyMappings.get(propertyType);
      // Types other than the three option URIs are ignored. For example, an rdf:Property about P
      // with an rdf:type resource equal to the list option string adds P to the list set.
      if (null != properties) {
        try {
          properties.add(new URI(propertyName));
        } catch (URISyntaxException e) {
          LOG.log(Level.ERROR, String.format("property mapping contains invalid URI [%s]", propertyName), e);
        }
      }
    }
  }
}
