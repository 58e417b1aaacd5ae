/*
 * Local transaction handle bound to one connection when it is created; begin, commit and rollback
 * each only write a debug log entry and make no call on that connection.
 */
package com.bridatro.rdf.cci;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RdfStoreTransaction implements LocalTransaction {

  private static final Logger LOG = Logger.getLogger(RdfStoreTransaction.class);

  private RdfStoreConnection conn = null;

  /**
   * Package-private, so only code in this package creates transactions for a connection.
   */
  RdfStoreTransaction(RdfStoreConnection conn) {
    this.conn = conn;
  }

  @Override
  public void begin() throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, "begin()");
    }
  }

  @Override
  public void commit() throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, "commit()");
    }
  }

  @Override
  public void rollback() throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, "rollback()");
    }
  }

}
