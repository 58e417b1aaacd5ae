/*
 * Interaction spec that carries one SPARQL query string and, when executed, passes it with the
 * caller's variable bindings to the connection's query method, returning the record the connection
 * produces. The query is part of equality, hashing and the text form, together with the inherited
 * spec state.
 */
package com.bridatro.rdf.cci;

import java.text.MessageFormat;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RdfStoreQuerySpec
    extends RdfStoreInteractionSpec {

  private static final Logger LOG = Logger.getLogger(RdfStoreQuerySpec.class);

  private String query = null;

  public String toString() {
    return MessageFormat.format("RdfStoreInteractionSpec[{0},query={1}]", super.toString(), query);
  }

  public boolean equals(Object o) {
    // Requires the exact class, so a subclass instance never equals this spec, even with the same
    // query.
    if (null == o || o.getClass() != RdfStoreQuerySpec.class) {
      return false;
    } else {
      RdfStoreQuerySpec other = (RdfStoreQuerySpec) o;
      return equals(this, other) && equals(query, other.query);
    }
  }

  public int hashCode() {
    int h = super.hashCode();
    // Mixes the query into the inherited hash, and a null query adds 0; an inherited hash of 3 and
    // a query hash of 5 give 17 * 3 + 5 = 56.
    h = 17 * h + (null == query ? 0 : query.hashCode());
    return h;
  }

  @Override
  public void setQuery(String query) {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, MessageFormat.format("setQuery({0})", query));
    }
    this.query = query;
  }

  @Override
  public String getQuery() {
    return query;
  }

  protected Record execute(RdfStoreConnection conn, Map bindings)
      throws ResourceException {
    if (LOG.isDebugEnabled()) LOG.log(Level.DEBUG, String.format("execute(%s,%s)", conn, bindings));
    return conn.executeSparqlQuery(query, bindings);
  }
}
