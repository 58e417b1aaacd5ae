/*
 * Record that buffers bytes in memory: callers write to the stream from getConsumer, call flush to
 * freeze what was written, then read it back through getSource as often as needed. The order
 * matters, since getSource fails until a flush has happened, and reset discards both the frozen
 * bytes and any unflushed output.
 */
package com.bridatro.rdf.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class RdfStoreSourceHolder implements Record {

  /**
   * Transient, so unflushed bytes are left out when the record is serialized.
   */
  private transient ByteArrayOutputStream consumer;

  private byte[] raw;

  public RdfStoreSourceHolder() {
  }

  private RdfStoreSourceHolder(RdfStoreSourceHolder toCopy) {
    if (null != toCopy.raw) {
      raw = new byte[toCopy.raw.length];
      // Deep copy of the flushed bytes only; pending unflushed output of the original is not
      // carried over.
      System.arraycopy(toCopy.raw, 0, raw, 0, raw.length);
    }
  }

  public OutputStream getConsumer() {
    return _consumer();
  }

  private ByteArrayOutputStream _consumer() {
    if (null == consumer) {
      consumer = new ByteArrayOutputStream();
    }
    return consumer;
  }

  public void reset() {
    raw = null;
    consumer = null;
  }

  public void flush() {
    // Flushing with nothing written still creates an empty stream, so raw becomes a zero-length
    // array and getSource then succeeds with empty content; the next getConsumer starts a new
    // buffer.
    raw = _consumer().toByteArray();
    consumer = null;
  }

  @Override
  public Object clone() {
    return new RdfStoreSourceHolder(this);
  }

  @Override
  public String getRecordName() {
    return null;
  }

  @Override
  public String getRecordShortDescription() {
    return null;
  }

  @Override
  public void setRecordName(String s) {}

  @Override
  public void setRecordShortDescription(String s) {}

  public Source getSource() {
    if (null == raw) {
      throw new IllegalStateException("this record has not been populated");
    }
    // Each call wraps the same bytes in a new stream, so every returned source reads from the
    // start.
    return new StreamSource(new ByteArrayInputStream(raw));
  }
}
