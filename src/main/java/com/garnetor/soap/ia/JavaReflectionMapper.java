/*
 * Maps SOAP namespace URIs to Java package prefixes read from configuration, then turns structured
 * values into classes by joining the prefix for the value's type URI with its type name. Values of
 * other kinds go to the parent mapper. configure fills the registry and default prefix that
 * mapToClass reads later.
 */
package com.garnetor.soap.ia;

import com.garnetor.dom.DOM;
import com.garnetor.soap.AdaptorException;
import com.garnetor.soap.JavaMapper;
import com.garnetor.soap.QualifiedValue;

import java.util.HashMap;
import java.util.Map;

import org.log4j.Category;
import org.w3c.dom.Element;

public class JavaReflectionMapper extends JavaMapper {
  private static Category debug = Category.getInstance("SOAP.Server");

  private String defaultPackageName = "";
  private Map packageRegistry = new HashMap();

  public synchronized void configure(Element config) throws AdaptorException {
    for (Element elem = DOM.getFirstChildElement(config);
      elem != null; elem = DOM.getNextSiblingElement(elem)) {
      String name = elem.getTagName();
      if (!name.equals("package")) {
        throw new AdaptorException(
          "Invalid element in configuration: "+name);
      }
      // Per DOM, an absent uri attribute yields an empty string, so such an element sets the
      // default package.
      String uri = elem.getAttribute("uri").trim();
      String packageName = DOM.getElementText(elem).trim();
      if (packageName.length() == 0) {
        throw new AdaptorException("Empty package supplied when binding to " +
          "URI '"+uri+"'");
      }
      // A dot is appended so the prefix joins the type name directly: "com.x" plus type "Foo"
      // gives "com.x.Foo".
      if (packageName.charAt(packageName.length()-1) != '.') {
        packageName+= '.';
      }
      if (uri.length() == 0) {
        defaultPackageName = packageName;
      } else {
        String curr;
        if ((curr = (String)packageRegistry.get(uri)) != null) {
          // The stored prefix always ends with the added dot, which is stripped for the message.
          throw new AdaptorException("URI '"+uri+"' already bound to package " +
            "'"+curr.substring(0, curr.length()-1)+"'");
        }
        packageRegistry.put(uri, packageName);
      }
    }
  }

  public Class mapToClass(QualifiedValue qv, boolean compType) {
    // a structured value, mapped to a class by its namespace's package
    if (qv.getKind() == QualifiedValue.KND_STRUCT) {
      String ns;
      String packageName;
      String type = qv.getType();
      String clName;

      if (type == null)
        return null;

      ns = qv.getTypeURI();
      packageName = null;
      if (ns != null) {
        packageName = (String)packageRegistry.get(ns);
      }
      // A missing or unregistered namespace falls back to the default prefix.
      if (packageName == null) {
        packageName = defaultPackageName;
      }
      clName = packageName+type;
      try {
        return QualifiedValue.getSystemClass(clName);
      } catch (AdaptorException e) {
        return null;
      }
    } else {
      return super.mapToClass(qv, compType);
    }
  }

}
