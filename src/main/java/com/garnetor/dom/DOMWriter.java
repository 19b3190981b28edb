/*
 * Turns a DOM node and its whole subtree into XML text by a recursive walk that appends to one
 * shared StringBuffer. toString creates the buffer and returns its contents, write picks the
 * output form by node type and recurses into children, and escape replaces markup characters in
 * text and attribute values. Node types without a case, such as document type nodes, produce no
 * output.
 */
package com.garnetor.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM tree as XML text. Element and attribute names, xmlns attributes included, are
 * written as they stand in the tree; no namespace declaration is added.
 */
public class DOMWriter {

  public static String toString(Node node) {
    StringBuffer buf = new StringBuffer();
    write(node, buf);
    return buf.toString();
  }

  private static void write(Node node, StringBuffer buf) {
    if (node == null) return;
    switch (node.getNodeType()) {
    case Node.DOCUMENT_NODE:
      // The document node writes the XML declaration and then falls into the fragment case, so its
      // children are written by the same loop.
      buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // fall through: children follow
    case Node.DOCUMENT_FRAGMENT_NODE:
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) write(n, buf);
      break;
    case Node.ELEMENT_NODE:
      buf.append('<').append(node.getNodeName());
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr a = (Attr) attrs.item(i);
        buf.append(' ').append(a.getName()).append("=\"");
        escape(a.getValue(), buf, true);
        buf.append('"');
      }
      // Only an element with no child node at all is self-closed. An element holding one empty
      // text node still gets separate start and end tags.
      if (node.getFirstChild() == null) {
        buf.append("/>");
      } else {
        buf.append('>');
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) write(n, buf);
        buf.append("</").append(node.getNodeName()).append('>');
      }
      break;
    case Node.TEXT_NODE:
      escape(node.getNodeValue(), buf, false);
      break;
    case Node.CDATA_SECTION_NODE:
      buf.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
      break;
    case Node.COMMENT_NODE:
      buf.append("<!--").append(node.getNodeValue()).append("-->");
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      buf.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
      break;
    case Node.ENTITY_REFERENCE_NODE:
      buf.append('&').append(node.getNodeName()).append(';');
      break;
    default:
      break;
    }
  }

  /**
   * Newline and tab are written as character references only in attributes, because XML
   * attribute-value normalization would turn them into spaces on reparse. A carriage return is
   * escaped everywhere, since line-end handling would otherwise turn it into a newline.
   */
  private static void escape(String s, StringBuffer buf, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': buf.append("&amp;"); break;
      case '<': buf.append("&lt;"); break;
      case '>': buf.append("&gt;"); break;
      case '"': buf.append(attribute ? "&quot;" : "\""); break;
      case '\n': buf.append(attribute ? "&#10;" : "\n"); break;
      case '\r': buf.append("&#13;"); break;
      case '\t': buf.append(attribute ? "&#9;" : "\t"); break;
      default: buf.append(c);
      }
    }
  }
}
