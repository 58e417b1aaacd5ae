/*
 * A hash map that also carries a record name and description, serving as both the binding input
 * and the serialized output of an interaction; the name can never be null.
 */
package com.bridatro.rdf.cci;

import java.text.MessageFormat;
import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * A basic implementation of <code>MappedRecord</code> based on {@link HashMap}.
 */
public class RdfStoreMappedRecord extends HashMap implements MappedRecord {
    private String name         = null;
    private String description  = null;

    /**
     * Package-private, so outside callers obtain records through the record factory; the
     * constructor goes through setRecordName and so also rejects a null name.
     */
    RdfStoreMappedRecord(String name) { setRecordName(name); }

    @Override public String toString() { return MessageFormat.format("[RdfStoreMappedRecord: name={0}, bindings={1}]",name,super.toString()); }

    public String getRecordName() { return name; }
    public String getRecordShortDescription() { return description; } 
    public void setRecordName(String name) {
        if(name == null) throw new NullPointerException("record name cannot be null");
        this.name = name;
    } 
    public void setRecordShortDescription(String desc) { this.description = desc; }
}

/*
 * vim:ts=4:sw=4:et:
 */
