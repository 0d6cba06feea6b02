package com.tortabex.viewer.xml;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over one XML document, handing on to kXML 2. Event numbers are the XML pull ones:
 * 1 end of document, 2 start tag.
 */
public class XmlReader {
  private KXmlParser parser = new KXmlParser();

  public XmlReader(Reader reader) throws XmlPullParserException {
    parser.setInput(reader);
  }

  public int getEventType() throws XmlPullParserException { return parser.getEventType(); }
  public int next() throws XmlPullParserException, IOException { return parser.next(); }
  public String getName() { return parser.getName(); }
  public String getText() { return parser.getText(); }
  /**
   * A null namespace skips the namespace check, so the attribute is matched by its name alone; an
   * attribute that is absent gives null.
   */
  public String getAttribute(String name) { return parser.getAttributeValue(null, name); }
}
