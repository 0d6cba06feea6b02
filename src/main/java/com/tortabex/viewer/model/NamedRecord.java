/*
 * Key-value table that also carries a name, which findByName uses to pick one record out of a
 * parsed list.
 */
package com.tortabex.viewer.model;

import com.tortabex.viewer.util.KeyedTable;

import java.util.Vector;

public class NamedRecord extends KeyedTable {
  private String name = null;

  public NamedRecord(String name) { super(); this.name = name; }
  public NamedRecord(NamedRecord rhs) {
    super();
    this.name = rhs.getName();
    this.copyFrom(rhs);
  }

  public String getName() { return name; }


  /**
   * Returns the first record whose name equals the given one, or null; every element must be a
   * NamedRecord with a non-null name.
   */
  public static NamedRecord findByName(Vector vector, String name) {
    for(int i=0; i<vector.size(); i++) {
      NamedRecord record = (NamedRecord)vector.elementAt(i);
      if(record.getName().equals(name)) return record;
    }
    return null;
  }

}
