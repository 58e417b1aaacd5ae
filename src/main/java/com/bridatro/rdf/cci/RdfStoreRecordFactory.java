/*
 * Record factory for the connector: mapped records are built as new RdfStoreMappedRecord instances
 * carrying the requested name, and each creation call writes a debug entry when debug logging is
 * on.
 */
package com.bridatro.rdf.cci;

import java.text.MessageFormat;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RdfStoreRecordFactory implements RecordFactory {

  private static final Logger LOG = Logger.getLogger(RdfStoreRecordFactory.class);


  @Override
  public IndexedRecord createIndexedRecord(String recordName)
      throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, MessageFormat.format("createIndexedRecord({0})", recordName));
    }
    return null;
  }

  @Override
  public MappedRecord createMappedRecord(String recordName)
      throws ResourceException {
    if (LOG.isDebugEnabled()) {
      LOG.log(Level.DEBUG, MessageFormat.format("createMappedRecord({0})", recordName));
    }
    // Nothing is cached, so two calls with the same name return distinct records.
    return new RdfStoreMappedRecord(recordName);
  }

}
