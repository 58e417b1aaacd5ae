/*
 * Interaction spec holding one update request string; executing it passes the request and the
 * caller's bindings to the connection's update method and returns the resulting record. The
 * request string is part of equality, hashing and the text form, together with the inherited spec
 * state.
 */
package com.bridatro.rdf.cci;

import java.text.MessageFormat;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RdfStoreUpdateRequestSpec
    extends RdfStoreInteractionSpec {

  private static final Logger LOG = Logger.getLogger(RdfStoreUpdateRequestSpec.class);

  private String update = null;

  public String toString() {
    return MessageFormat.format("RdfStoreUpdateRequestSpec[{0},updateRequest={1}]", super.toString(), update);
  }

  public boolean equals(Object o) {
    // Requires the exact class, so subclass instances never compare equal, even with the same
    // request.
    if (null == o || o.getClass() != RdfStoreUpdateRequestSpec.class) {
      return false;
    } else {
      RdfStoreUpdateRequestSpec other = (RdfStoreUpdateRequestSpec) o;
      return equals(this, other) && equals(update, other.update);
    }
  }

  public int hashCode() {
    int h = super.hashCode();
    // A null request adds 0; with an inherited hash of 2 and a request hash of 7 the result is 17
    // * 2 + 7 = 41.
    h = 17 * h + (null == update ? 0 : update.hashCode());
    return h;
  }

  public void setUpdateRequest(String update) {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, MessageFormat.format("setUpdateRequest({0})", update));
    }
    this.update = update;
  }

  public String getUpdateRequest() {
    return update;
  }

  protected Record execute(RdfStoreConnection conn, Map bindings)
      throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, String.format("execute(%s,%s)", conn, bindings));
    }
    return conn.executeUpdate(update, bindings);
  }
}
