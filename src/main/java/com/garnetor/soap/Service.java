/*
 * Builds a service description from an XML document by choosing a parser class from the root
 * element. Registered entries of tag, namespace and class name are tried in order. The first entry
 * whose root name and namespace both match is loaded by reflection and constructed with the URL,
 * document and serialization repository. The file-name variants first parse the file with a shared
 * namespace-aware, non-validating builder that has external entities turned off. Concrete
 * subclasses answer queries about ports, interface IDs and methods.
 */
package com.garnetor.soap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Service {

  private static Category debug = Category.getInstance( "SOAP.Service" );

  protected JavaSerializationRepository sr;

  protected URL url;

  /**
   * Each entry is a String[3] of tag, namespace URI (null meaning no namespace) and class name.
   * Registration order is search order.
   */
  private static Vector registeredParsers = new Vector();

  protected static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  protected Service( URL url, JavaSerializationRepository sr ) throws ServiceParsingException {
    this.url = url;
    this.sr = sr;
  }

  public URL getURL() {
    return url;
  }

  public abstract String getInterfaceID( String portName );

  public abstract Method getMethod( String portName, String name, String SOAPAction );

  /**
   * True exactly when the subclass's getMethod returns non-null.
   */
  public boolean hasMethod( String portName, String name, String SOAPAction ) {
    return getMethod( portName, name, SOAPAction ) != null;
  }

  public abstract boolean hasPort( String portName );

  public abstract String[] getPorts();

  public abstract String[] getPortMethods( String portName );

  /**
   * Appended last, so an earlier entry with the same tag and namespace always wins. A failing
   * match throws rather than falling through to later entries.
   */
  public static void registerParser( String tag, String uri, String className ) {
    registeredParsers.add( new String[] {tag, uri, className});
  }

  public static Service getInstance( URL url, Document document, JavaSerializationRepository sr ) throws ServiceParsingException {
    // Parsers always receive a repository, since a fresh one stands in for null.
    if ( sr == null )
      sr = new JavaSerializationRepository();

    Element root = document.getDocumentElement();
    String namespace = root.getNamespaceURI();
    // getLocalName is null for nodes built without namespace support. The tag name used instead
    // may then include a prefix.
    String name = root.getLocalName();
    if ( name == null )
      name = root.getTagName();

    for ( int i = 0; i < registeredParsers.size(); i++ ) {
      String info[] = (String[]) registeredParsers.get( i );
      if ( !info[0].equals( name ) )
        continue ;
      // Namespaces must match exactly, and null matches only null. For example, the "services"
      // entry accepts only a root with no namespace.
      if ( (info[1] == null && namespace != null) || (info[1] != null && namespace == null) )
        continue ;
      if ( info[1] != null && !info[1].equals( namespace ) )
        continue ;
      try {
        Class c = Class.forName( info[2] );
        // getConstructor finds only a public (URL, Document, JavaSerializationRepository)
        // constructor.
        Constructor cons = c.getConstructor( new Class[] {
                                             URL.class,
                                             Document.class,
                                             JavaSerializationRepository.class}
                                           );
        return (Service) cons.newInstance( new Object[] {
                                           url, document, sr}
                                           );
      } catch ( InvocationTargetException e ) {
        // A ServiceParsingException thrown by the parser's constructor passes through unchanged.
        // Any other cause is logged and wrapped with its class and message.
        Throwable t = e.getTargetException();
        if ( t instanceof ServiceParsingException )
          throw (ServiceParsingException) t;
        else {
          debug.error( "Exception received when trying to instantiate parser " + info[2], t );
          throw new ServiceParsingException( "Exception received when trying to instantiate parser " + info[2] + ": " + t.getClass() + ": " + t.getMessage() );
        }
      } catch ( Exception e ) {
        // This catches an unknown class, a missing or inaccessible constructor, and a result that
        // is not a Service.
        throw new ServiceParsingException( "Exception received when trying to instantiate parser " + info[2] + ": " + e.getClass() + ": " + e.getMessage() );
      }
    }

    // Reached only when no registered entry matched the root element.
    throw new ServiceParsingException( "No suitable parser found" );
  }

  public static Service getInstance( URL url, Document document ) throws ServiceParsingException {
    return Service.getInstance( url, document, null );
  }

  public static Service getInstance( String file ) throws ServiceParsingException {
    return Service.getInstance( file, null );
  }

  public static Service getInstance( String file, JavaSerializationRepository sr ) throws ServiceParsingException {
    URL url;
    Document doc;
    try {
      // A spec with its own protocol is used as it stands. Otherwise it is resolved as a file
      // path.
      url = new URL( new URL( "file:" ), file );
      DocumentBuilder parser = dbf.newDocumentBuilder();
      // Errors from the URL, the builder or the parse all surface as a ServiceParsingException.
      doc = parser.parse( url.toString() );
    } catch ( Exception e ) {
      throw new ServiceParsingException( "Error reading service file: " + e.getClass() + ": " + e.getMessage() );
    }
    return getInstance( url, doc, sr );
  }

  static {
    // Namespace awareness is what makes getNamespaceURI return values, so the SCL and WSDL entries
    // can match.
    dbf.setNamespaceAware( true );
    dbf.setValidating( false );
    try {
      // External general and parameter entities are turned off so that parsing a service file does
      // not pull in outside content.
      dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    } catch ( ParserConfigurationException e ) {
      // parser does not support these features; keep its defaults
    }
  }

  static {
    // Built-in parsers, registered when the class loads. Entries added later through
    // registerParser are tried after these.
    registerParser( "contract", Constants.SCL_NAMESPACE_URI, "com.garnetor.soap.SCL" );
    registerParser( "definitions", Constants.WSDL_NAMESPACE_URI, "com.garnetor.soap.WSDLParser" );
    registerParser( "services", null, "com.garnetor.soap.InternalParser" );
  }}
