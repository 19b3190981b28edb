package com.garnetor.dom;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class with static functions for several common DOM traversals. <br>
 * <em><b>NOTE:</b> if the <b>namespaceURI</b> of <b>localName</b>
 * parameters is <b>null</b> then they are not used.</em>
 */

public class DOM {
  // Constant from 0 to 5
  /**
   * How restrictive is comparation based. 5 = urlequality; 0==string equality
   */
  public static short uriFuzziness = 1;

  private static Category debug = Category.getInstance("DOM");
  private static DocumentBuilderFactory dbf;

  private static DocumentBuilder newDocBuilder;

  static {
    try {
      dbf = DocumentBuilderFactory.newInstance();
      newDocBuilder = dbf.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new RuntimeException("ParserConfigurationException: " +
                                           ex.getMessage());
    }
  }

  /**
   * Returns if node with given localName is instance of Element with such
   */

  public static boolean isElement(Node n, String localName) {return isElement(n, localName, null); }

  /**
   * Returns if node with given localName and namespaceURI is instance of Element
   * with such
   */
  static public boolean isElement(Node n, String localName, String namespaceURI) {
    return
        n.getNodeType() == Node.ELEMENT_NODE &&
        (localName == null ? true : n.getLocalName() == null ?
         ( (Element) n).getTagName().equals(localName) : n.getLocalName().equals
         (localName)) &&
        (namespaceURI == null ?
         true : n.
         getNamespaceURI() != null && urisEqual(n.getNamespaceURI(), namespaceURI));
  }

  /**
   * Returns node first Element subnode (or null) of Node or Element
   */
  static public Element getFirstChildElement(Element where) {
    return getMatchingChild(where, null, null);
  }

  /**
   * Returns node next Element subnode (or null) of Element
   */
  static public Element getNextSiblingElement(Element where) {
    return getMatchingSibling(where, null, null);
  }

  /**
   * Returns node first Element subnode with given name (or null) of Node or
   * Element
   */
  static public Element getMatchingChild(Element where, String localName) {
    return getMatchingChild(where, localName, null);
  }

  /**
   * Returns node first Element subnode with given localName and namespaceURI
   * (or null) of Node or Element
   */
  static public Element getMatchingChild(Element where, String localName,
                                         String namespaceURI) {
    Node child = where.getFirstChild();
    while (child != null && ! (isElement(child, localName, namespaceURI))) {
      child = child.getNextSibling();
    }
    return (Element) child;
  }

  /**
   * Returns node next Element subnode with given name (or null) of Element
   */
  static public Element getMatchingSibling(Element where, String localName,
                                           String namespaceURI) {
    Node child = where.getNextSibling();
    while (child != null && ! (isElement(child, localName, namespaceURI))) {
      child = child.getNextSibling();
    }
    return (Element) child;
  }

  /**
   * Returns node first Element subnode with matching attribute (or null) of
   * Node or Element
   */
  static public Element getMatchingChildByAttribute(Element where,
      String atrLocalName, String atrValue) {
    Node child = where.getFirstChild();
    while (child != null &&
           (child.getNodeType() != Node.ELEMENT_NODE ||
            ! ( (Element) child).getAttribute(atrLocalName).equals(atrValue))) {
      child = child.getNextSibling();
    }
    return (Element) child;
  }

  /**
   * Returns List of all Element subnodes of Node or Element
   */
  static public List /* Node */getElementsFlat(Element where) {
    return getMatchingElementsFlat(where, null, null);
  }

  /**
   * Returns List of all Element subnode with given localname of Node or Element
   */
  static public List /* Node */getMatchingElementsFlat(Element where,
      String localName) {
    return getMatchingElementsFlat(where, localName, null);
  }

  /**
   * Returns List of all Element subnode with given localName and namespaceURI
   * of Node or Element
   */
  static public List /* Node */getMatchingElementsFlat(Element where,
      String localName, String namespaceURI) {
    return getMatchingElementsFlat(where, localName, namespaceURI, new ArrayList());
  }

  /**
   * Returns List of all Element subnode with given localName and namespaceURI
   * of Node or Element
   */
  static public List /* Node */getMatchingElementsFlat(Element where,
      String localName, String namespaceURI, List result) {
    Node child = where.getFirstChild();
    while (child != null) {
      if (isElement(child, localName, namespaceURI)) {
        result.add(child);
      }
      child = child.getNextSibling();
    }
    return result;
  }
/**
 * Returns the concatenated text and CDATA content of the direct children of
 * the Element.
 * @param whose Element whose content should be returned.
 * @return String the text content of the element.
 */

  static public String getElementText(Element whose) {

    StringBuffer txt = new StringBuffer();
    Node n = whose.getFirstChild();

    while (n != null) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        txt.append( ( (Text) n).getData());
      }
      n = n.getNextSibling();
    }
    return txt.toString();
  }

// URL Utilities
/**
 * Compare two URIs and return how much s=they match.
 * @param u1 String URI#1
 * @param u2 String URI#2
 * @return short - how much the match
 *            0 - if exactly the same strings
 *            1 - if URL equal
 *            2 - if normalized URL equal
 *            3 - if uppercase normalized URL equal
 *            4 - if not fragment uppercase normalized URL equal
 *            5 - if equal after removing the last path part of one of them
 *            (32767) - else
 */
  public static short compareURIs(String u1, String u2) {
    if (u1 == null && u2 == null) {
      return 0;
    }
    if (u1 == null || u2 == null) {
      return Short.MAX_VALUE;
    }
    if (u1.equals(u2)) {
      return 0;
    }
    try {
      URL local = new URL("file:");
      URL url1 = new URL(local, u1);
      URL url2 = new URL(local, u2);
      // Test URL non-strict compare
      if (url1.equals(url2)) {
        return 1;
      }
      /* Test USE normalized URLs */
      String path1 = url1.getPath();
      String path2 = url2.getPath();
      // Remove trailing slashes and compare again
      while (path1.length() > 0 && path1.charAt(path1.length() - 1) == '/') {
        path1 = path1.substring(0, path1.length() - 1);
      }
      while (path2.length() > 0 && path2.charAt(path2.length() - 1) == '/') {
        path2 = path2.substring(0, path2.length() - 1);
      }
      String tmp;
      if ( (tmp = url1.getQuery()) != null) {
        path1 += '?' + tmp;
      }
      if ( (tmp = url2.getQuery()) != null) {
        path2 += '?' + tmp;
      }
      if ( (tmp = url1.getRef()) != null) {
        path1 += '#' + tmp;
      }
      if ( (tmp = url2.getRef()) != null) {
        path2 += '#' + tmp;
      }
      url1 = new URL(url1.getProtocol(), url1.getHost(), url1.getPort(), path1);
      url2 = new URL(url2.getProtocol(), url2.getHost(), url2.getPort(), path2);
      if (url1.equals(url2)) {
        return 2;
      }
      /* Test UPPERCASE normalized URLs */
      path1 = url1.getPath();
      path2 = url2.getPath();
      if ( (tmp = url1.getQuery()) != null) {
        path1 += '?' + tmp.toUpperCase();
      }
      if ( (tmp = url2.getQuery()) != null) {
        path2 += '?' + tmp.toUpperCase();
      }
      url1 = new URL(url1.getProtocol(), url1.getHost(), url1.getPort(), path1);
      url2 = new URL(url2.getProtocol(), url2.getHost(), url2.getPort(), path2);
      if (url1.equals(url2)) {
        return 3;
      }

      /* Test NON HTML Fragmented normalized URLs */
      path1 = url1.getPath();
      path2 = url2.getPath();
      url1 = new URL(url1.getProtocol(), url1.getHost(), url1.getPort(), path1);
      url2 = new URL(url2.getProtocol(), url2.getHost(), url2.getPort(), path2);
      if (url1.equals(url2)) {
        return 4;
      }

      /* Test if path without last part exist */
      path1 = url1.getPath();
      if (path1.lastIndexOf('/') >= 0) {
        path1 = path1.substring(0, path1.lastIndexOf('/'));
      }
      URL tmpurl = new URL(url1.getProtocol(), url1.getHost(), url1.getPort(),
                           path1);
      if (tmpurl.equals(url2)) {
        return 5;
      }
      path2 = url2.getPath();
      if (path2.lastIndexOf('/') >= 0) {
        path2 = path2.substring(0, path2.lastIndexOf('/'));
      }
      tmpurl = new URL(url2.getProtocol(), url2.getHost(), url2.getPort(),
                       path2);
      if (tmpurl.equals(url1)) {
        return 5;
      }

    } catch (MalformedURLException ex) {}
    return Short.MAX_VALUE;
  }

/**
 * Compare two URLs as strings and return if they are "equal"
 * @param u1 String URL to compare.
 * @param u2 String URL to compare.
 * @return boolean if the URLs are considered the same.
 */

  public static boolean urisEqual(String u1, String u2) {
    return compareURIs(u1, u2) <= uriFuzziness;
  }

  // Document Utilities

  /**
   * Static function to force proper URI on XML document URLS to be an absolute
   * fully qualified URL.
   * @param url String the url tob fixed
   * @return String the fixed url or null if it cannot be fixed.
   */

  public static String fixUrl(String url) {
    try {
      if (url == null) {
        return null;
      }
      return (new URL(new URL("file:"), url).toString());
    } catch (Exception u) {
      try {
        return ( (new File(url)).toURL().toString());
      } catch (Exception u1) {
        return null;
      }
    }
  }

  /**
   * Loads a DOM Document on given url (filename), setting the namespace-aware
   * parameter for DocumentBuilder.
   * @param url String filename/url on which to load document.
   * @param namespaceaware boolean setting before initializing parse.
   * @return Document - loaded
   */


  public static Document loadDocument(String url, boolean namespaceaware) throws
      SAXException, ParserConfigurationException, IOException {
    return loadDocument(url, namespaceaware, false);
  }

/**
 * Loads a DOM Document on given url (filename), setting the namespace-aware
 * parameter for DocumentBuilder.
 * @param url String filename/url on which to load document.
 * @param namespaceaware boolean setting namespace-aware before initializing
 *        parse.
 * @param validating boolean setting on validating flag before initializing parse.
 * @return Document - loaded
 */

    public static Document loadDocument(String url, boolean namespaceaware,
                                      boolean validating) throws SAXException,
        ParserConfigurationException, IOException {
      url = fixUrl(url);
      DocumentBuilder parser;
      // configure the shared factory under its lock
      synchronized (dbf) {
        dbf.setNamespaceAware(namespaceaware);
        dbf.setValidating(validating);
        parser = dbf.newDocumentBuilder();
      }
      return parser.parse(url);
    }


  /**
   * Loads a DOM Document from given InputSource. Not Validating.
   * @param is InputSource based on which to parse document.
   * @param namespaceaware boolean setting namespace-aware before initializing
   *        parse.
   * @return Document - loaded
   */

  public static Document loadDocument(InputSource is, boolean namespaceaware) throws
      SAXException, ParserConfigurationException, IOException {
    return loadDocument(is, namespaceaware, false);
  }

  /**
   * Loads a DOM Document from given InputSource.
   * @param is InputSource based on which to parse document.
   * @param namespaceaware boolean setting namespace-aware before initializing
   *        parse.
   * @param validating boolean setting on validating flag before initializing parse.
   * @return Document - loaded
   */

  public static Document loadDocument(InputSource is, boolean namespaceaware,
                                      boolean validating) throws SAXException,
      ParserConfigurationException, IOException {
    DocumentBuilder parser;
    synchronized (dbf) {
      dbf.setNamespaceAware(namespaceaware);
      dbf.setValidating(validating);
      parser = dbf.newDocumentBuilder();
    }
    return parser.parse(is);
  }
/**
 * Creates a new DOM Document.
 * @return Document newly created.
 */
  public static Document newDocument() {
    synchronized (newDocBuilder) {
      return newDocBuilder.newDocument();
    }
  }
}
