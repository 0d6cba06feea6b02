/*
 * Extends Hashtable so that int ids become decimal String keys; for example putValue(5, v) and
 * getString("5") reach the same entry, and the getters cast stored values to String, with getInt
 * parsing them.
 */
package com.tortabex.viewer.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class KeyedTable extends Hashtable {

    public String getString(int id) {
        return this.getString(String.valueOf(id));
    }

    public String getString(String name) {
        return (String)super.get(name);
    }

    public int getInt(int id) {
        return this.getInt(String.valueOf(id));
    }

    // Convert string value to int (throws NumberFormatException on failure)
    public int getInt(String name) {
        return Integer.parseInt((String)super.get(name));
    }

    public Object putValue(int id, Object value) {
        return super.put(String.valueOf(id), value);
    }

	  /**
	   * Copies each entry with its key unchanged and overwrites keys already present.
	   */
	  public void copyFrom(Hashtable otherTable) {
      Enumeration keys = otherTable.keys();
      Object key;
      while(keys.hasMoreElements()) {
        key = keys.nextElement();
        this.put(key, otherTable.get(key));
      }
	  }

    public Object removeInt(int id) {
        return super.remove(String.valueOf(id));
    }
}
