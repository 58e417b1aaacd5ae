/*
 * Contract for turning an RDF Source into some output object, configured beforehand through
 * URI-keyed options such as the lens location.
 */
package com.bridatro.rdf.cci;

import java.net.URI;
import java.util.Map;

import javax.resource.ResourceException;
import javax.xml.transform.Source;

public interface RdfStoreSerializer {

  URI LENS_LOCATION = URI.create("rdf-connector:lens-location");

  void setOptions(Map<URI, Object> options);

  Object serialize(Source rdf)
      throws ResourceException;
}
