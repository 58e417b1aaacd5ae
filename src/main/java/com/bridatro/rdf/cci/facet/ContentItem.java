/*
 * Serializable resource view with a URI id, a web id and a name-keyed property map that package
 * code sets, adds to and removes from. A property holds a single value, an ArrayList once a second
 * value arrives, or a map from language tag to value or list once a language-tagged value is
 * added, with any earlier untagged value kept under the null key. Outside the package the item is
 * read-only through getters and an unmodifiable property view.
 */
package com.bridatro.rdf.cci.facet;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContentItem
    implements Serializable {

  private URI id = null;

  private String webId = null;

  private Map<String, Object> properties = new HashMap<>();

  public ContentItem(URI id, String webId, Map<String, Object> properties) {
    this(id, webId);
    // Entries are copied, so later changes to the caller's map do not reach this item; a null map
    // leaves it empty.
    if (null != properties) {
      this.properties.putAll(properties);
    }
  }

  ContentItem(URI id, String webId) {
    this.id = id;
    this.webId = webId;
  }

  public String toString() {
    // Sorted by name so the text form does not depend on hash order.
    Map<String, String> props = new TreeMap<>();
    for (Map.Entry<String, Object> en : properties.entrySet()) {
      String k = en.getKey();
      Object v = en.getValue();
      props.put(k, toString(v));
    }
    return String.format("com.bridatro.rdf.cci.facet.ContentItem[id=%s,webId=%s,properties=%s]", id, webId, props);
  }

  private String toString(Object o) {
    String s = null;
    // Nested items print only their id, which keeps the output short and stops recursion through
    // items that refer back to each other.
    if (o instanceof ContentItem) {
      s = String.format("com.bridatro.rdf.cci.facet.ContentItem[id=%s]", ((ContentItem) o).getId());
    } else if (o instanceof Collection) {
      StringBuilder sb = new StringBuilder("[");
      for (Object i : (Collection<?>) o) {
        if (sb.length() > 1) sb.append(',');
        sb.append(toString(i));
      }
      sb.append(']');
      s = sb.toString();
    } else {
      s = String.valueOf(o);
    }
    return s;
  }

  public URI getId() {
    return id;
  }

  public String getWebId() {
    return webId;
  }

  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  void addProperty(String name, Object value) {
    Object v = properties.get(name);
    // A stored null counts as absent and is simply replaced.
    if (null == v) {
      properties.put(name, value);
    } else if (v instanceof Map<?, ?>) {
      // Once a property is language-keyed, untagged values are stored under the null language key.
      addProperty(name, null, value);
    } else {
      Collection<Object> c = null;
      if (v instanceof Collection) {
        c = (Collection<Object>) v;
      } else {
        // On the second value the single value becomes a list: adding "a" then "b" gives [a, b].
        c = new ArrayList<>();
        c.add(v);
        properties.put(name, c);
      }
      c.add(value);
    }
  }

  void addProperty(String name, String lang, Object value) {
    Object v = properties.get(name);
    if (v instanceof Map<?, ?>) {
      Map<String, Object> m = (Map<String, Object>) v;
      Object o = m.get(lang);
      if (null == o) {
        m.put(lang, value);
      } else {
        Collection<Object> c = null;
        if (o instanceof Collection) {
          c = (Collection<Object>) o;
        } else {
          c = new ArrayList<>();
          c.add(o);
          m.put(lang, c);
        }
        c.add(value);
      }
    } else {
      Map<String, Object> m = new HashMap<>();
      if (null == v) {
        m.put(lang, value);
      } else {
        // Keeps the earlier untagged value: "a" followed by ("en", "b") gives {null=a, en=b}; an
        // existing list is moved whole under null.
        m.put(null, v);
        m.put(lang, value);
      }
      properties.put(name, m);
    }
  }

  void removeProperty(String name) {
    properties.remove(name);
  }

}
