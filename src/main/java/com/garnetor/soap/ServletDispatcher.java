/*
 * Routes SOAP messages that arrive by HTTP POST to adaptor objects chosen by the request's path
 * info, and runs management actions given as GET query strings or as a special deploy POST. init
 * resolves where the config lives and calls configure, which parses the dispatcher XML and
 * rebuilds the shared urlMapping from path to GenericAdaptor: paths already bound keep their
 * adaptor, and paths no longer listed are dropped. deployService and undeployService edit the
 * config file through DeploymentTool and then call configure again. These methods, along with
 * listServices and showConfigFile, are synchronized on the servlet. Management replies go through
 * the nested UserOutputWriter, which can wrap a body in a header and footer such as a response
 * element.
 */
package com.garnetor.soap;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.tools.DeploymentException;
import com.garnetor.soap.tools.DeploymentTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.log4j.Category;
import org.w3c.dom.Element;

/**
 * HTTP servlet, which acts a central dispatcher for Generic Adaptors.
 * The adaptors are configured via an XML file whose URL must be supplied
 * as parameter <tt>config</tt> retreived via <tt>getInitParameter</tt>.
 *
 * <p>Servlet accepts management actions via GET query strings,
 * if the <tt>noadmin</tt> parameter is not specified.
 *
 * @see GenericAdaptor
 */

public class ServletDispatcher extends HttpServlet {
    /**
     * One logger, shared by every instance, for all dispatcher messages.
     */
    private static Category debug=Category.getInstance("SOAP.servlet");

    /**
     * Keys written by configure always begin with '/'. doPost reads the map without taking the
     * servlet lock while configure changes it under that lock; Hashtable's own per-call
     * synchronization keeps each single get or put consistent.
     */
    private Map urlMapping=new Hashtable();
    private String configDir;
    /**
     * Set in init before the first fixUrl call, because fixUrl needs it for paths that begin with
     * '/'.
     */
    private ServletContext servletContext;
    /**
     * URL of the config file, used as the base for relative adaptor attributes; it stays null if
     * configPath is not a valid URL, and fixUrl then falls back to DOM.fixUrl.
     */
    private URL configBase;
    /**
     * Absolute location of the dispatcher config, which every configure call reads again.
     */
    private String configPath;
    /**
     * Set only when the config URL uses the file protocol; deploy, undeploy and showConfig need it
     * and report an error when it is null.
     */
    private File configFile; // protocol is file://
    /**
     * Cleared when the noadmin init parameter is present with any value, which turns off GET
     * management and deploy POSTs.
     */
    private boolean managementAllowed=true;

    /**
     * translates a configuration parameter URL into a real URL.
     * If the parameter starts with '/', it is interpreted relative
     * to the servlet context, otherwise relative to the configuration file.
     */
    private String fixUrl(final String url) {
        // Null and empty input both give null, which callers take to mean the value was not given;
        // a missing attribute comes back from getAttribute as "" and so ends up as null.
        if (url==null || url.length()==0) return null;
        try {
            // A leading slash is resolved through the servlet context. A missing resource returns
            // null at once, and no other base is tried.
            if (url.charAt(0)=='/') {
                URL res=servletContext.getResource(url);
                return (res==null ? null: res.toString());
            }
        } catch (MalformedURLException e) {
        }
        try {
            if (configBase!=null) return (new URL(configBase,url)).toString();
        } catch (MalformedURLException e) {
        }
        // Reached when there is no config base, as in init while resolving the config parameter
        // itself, or when the relative form is malformed.
        return DOM.fixUrl(url);
    }

    /**
     * first part of servlet initialization, reads configuration.
     */
    public void init() throws ServletException {
        // Logging is configured first so that the messages configure logs go through it.
        DebugSystem.configure();

        // Must be stored before fixUrl below, which uses it for config paths that begin with '/'.
        servletContext = getServletConfig().getServletContext();

        managementAllowed=(getInitParameter("noadmin")==null);
        // configBase is still null here, so a config parameter without a leading slash is resolved
        // by DOM.fixUrl.
        configPath = fixUrl(getInitParameter("config"));
        // Reached both when the parameter is missing and when a '/' path has no matching context
        // resource.
        if (configPath == null) throw new ServletException("No configuration file supplied");
        try {
            URL url=new URL(configPath);
            // Only a file URL gives a File; otherwise configFile stays null and the file-editing
            // actions are refused.
            if (url.getProtocol().equals("file")) configFile=new File(url.getPath());
        } catch (MalformedURLException e) {
        }
        try {
            // Must be set before configure runs, because configure resolves the adaptor attributes
            // against it.
            configBase=new URL(configPath);
        } catch (MalformedURLException e) {
        }
        // A failure here propagates as a ServletException, so init fails rather than starting with
        // an unreadable config.
        configure();
        debug.info("ServletDispatcher initialized");
    }

    /**
     * reads (or re-reads) servlet configuration.
     */
    private synchronized void configure() throws ServletException {
        // The whole rebuild holds the servlet lock that deploy, undeploy, list and showConfig also
        // take.
        Element root;
        try {
            // Any failure while loading or parsing becomes a ServletException that carries only
            // the message text, and urlMapping is left as it was.
            root = DOM.loadDocument(configPath, true).getDocumentElement();
        } catch (Exception e) {
            throw new ServletException("Error parsing '"+configPath+"':  "+e.getMessage());
        }
        if (root == null || !root.getTagName().equals("dispatcher")) {
            throw new ServletException("dispatcher element not found in "+configPath);
        }

        // Starts as a copy of every bound path, and each path still listed in the file is taken
        // out of it. For example, with {/a,/b} bound and a file listing /a and /c, /a is kept, /c
        // is added and /b is removed at the end.
        Map toBeDeleted=new HashMap();
        toBeDeleted.putAll(urlMapping);
        // A child that is not an adaptor aborts the reload partway: adaptors added so far in this
        // pass stay bound, and none are removed, since removal happens only after the loop.
        for (Element elem=DOM.getFirstChildElement(root);elem!=null; elem=DOM.getNextSiblingElement(elem)) {
              String name=elem.getTagName();
              if (!name.equals("adaptor")) {
                  throw new ServletException("Invalid element in configuration: "+name);
              }
              // getAttribute yields "" for an absent attribute, so trim never sees null.
              String gaClassName=elem.getAttribute("class").trim();  // empty means default
              String url=elem.getAttribute("url").trim();
              String sd=fixUrl(elem.getAttribute("sd").trim());
              String hpc=fixUrl(elem.getAttribute("headers").trim());
              String src=fixUrl(elem.getAttribute("serializers").trim());
              String defaultBody=elem.getAttribute("bodyClass").trim();

              // Makes "calc" and "/calc" the same key.
              if (!url.startsWith("/")) url='/'+url;
              // An already bound path keeps its existing adaptor even if its attributes in the
              // file have changed, and a second entry in the file for the same path is skipped the
              // same way.
              if (urlMapping.get(url)!=null) {
                  toBeDeleted.remove(url);
                  continue;
              }

              // The path is left unbound. Since this check comes after the lookup above, a path
              // that is already bound is never dropped for a bad sd.
              if (sd==null) {
                  debug.error("Service description file not found for '"+url+"'");
                  continue;
              }
              try {
                  GenericAdaptor ga;
                  // An empty class attribute selects GenericAdaptorImpl; otherwise the named class
                  // is loaded and must implement GenericAdaptor and have an accessible no-argument
                  // constructor.
                  if (gaClassName.equals("")) ga=new GenericAdaptorImpl();
                  else {
                     ga=(GenericAdaptor)Class.forName(gaClassName).newInstance();
                  }
                  // Each adaptor gets its own repository, filled from the serializers file when
                  // one is given, and the same instance is passed to both Service and the adaptor.
                  JavaSerializationRepository sr=new JavaSerializationRepository();
                  if (src!=null) sr.load(src);
                  // hpc is null when the headers attribute is absent or cannot be resolved.
                  HeaderProcessorRepository hdr=new HeaderProcessorRepository(hpc);
                  Class dfb=null;
                  if (defaultBody.length()!=0) dfb=Class.forName(defaultBody);
                  Service svc=Service.getInstance(sd,sr);
                  // The adaptor is bound only after configuration succeeds. Each caught exception
                  // leaves the path unbound, is logged, and lets the loop go on to the next
                  // adaptor.
                  ga.configure(svc,elem,hdr,sr,dfb);
                  urlMapping.put(url,ga);
                  debug.info("Bound service to '"+url+"'");
              } catch (JavaSerializationException e) {
                  debug.error("Error binding adaptor to '"+url+"': "+e.getMessage());
              } catch (ServiceParsingException e) {
                  debug.error("Error binding adaptor to '"+url+"': "+e.getMessage());
              } catch (AdaptorException e) {
                  debug.error("Error binding adaptor to '"+url+"': "+e.getMessage());
              } catch (ClassNotFoundException e) {
                  debug.error("Error binding adaptor to '"+url+"': "+e.getMessage());
              } catch (InstantiationException e) {
                  debug.error("Instantiation error for '"+url+"'", e);
              } catch (IllegalAccessException e) {
                  debug.error("Error binding adaptor to '"+url+"': "+e.getMessage());
              }
        }
        // Whatever is left here are the paths the file no longer lists.
        Iterator it=toBeDeleted.keySet().iterator();
        while (it.hasNext()) {
              String url=(String)it.next();
              urlMapping.remove(url);
              debug.info("Removed service at '"+url+"'");
        }
    }

    /**
     * deploys a new service.
     */
    private synchronized void deployService(HttpServletRequest req,HttpServletResponse resp,String contentType) throws ServletException {
        debug.info("Deploying service(s)");
        InputStream in=null;
        // Created before anything else so that every exit path can report to the client.
        UserOutputWriter wrt=new UserOutputWriter(resp);

        try {
            in=req.getInputStream();
        } catch (IOException e) {
            wrt.error("Cannot read/write from/to client: "+e.getMessage());
            wrt.stop();
            return;
        }

        // The web application root is resolved through the servlet context, and baseDir is set
        // only when the container reports it as a file URL.
        String baseDirS=fixUrl("/");
        File baseDir=null;
        try {
            URL url=new URL(baseDirS);
            if (url.getProtocol().equals("file")) baseDir=new File(url.getPath());
        } catch (MalformedURLException e) {
        }

        // Deployment needs both the config file and the base directory as local files.
        if (configFile!=null && baseDir!=null) {
           try {
                List warnings=new ArrayList();
                URL url=null; // can be set based on the client's true URL
                try {
                    url=new URL(req.getScheme()+"://"+req.getServerName()+':'+req.getServerPort()+req.getContextPath()+req.getServletPath()+'/');
                } catch (MalformedURLException e) {
                }
                // Reads the multipart body and collects non-fatal notes in warnings; a failure
                // arrives as a DeploymentException.
                DeploymentTool.deployFromMIME(in,contentType,configFile,baseDir,url,warnings);
                // if we arrive here, deployment was succesful - reconfigure:
                configure();
                // Written only after configure returns. A ServletException from configure leaves
                // this method before any reply is written and propagates to the container.
                wrt.success();
                if (warnings.size()!=0) {
                    for (int i=0;i<warnings.size();i++) {
                        // Each warning becomes a message element inside the response wrapper.
                        wrt.println("<message>"+warnings.get(i)+"</message>");
                    }
                }
           } catch (DeploymentException e) {
               wrt.error(e.getMessage());
           }
        } else wrt.error("Config file cannot be accessed");
        // Closes the writer, which appends the footer.
        wrt.stop();
    }

    /**
     * undeploy a service, by it's URL or SD parameter.
     */
    private synchronized String undeployService(String what,boolean asUrl) {
        // Returns null on success; otherwise it returns error text for the caller to send.
        if (configFile==null) return "Config file cannot be accessed";
        debug.info("Undeploying service '"+what+"'");
        try {
            // The config is edited as a list of text lines, and the matching adaptor entry is
            // removed by its url or by its sd value, as asUrl selects.
            List lines=DeploymentTool.readTextFile(configFile);
            if (asUrl) {
                DeploymentTool.removeServiceByURL(lines,what);
            } else {
                DeploymentTool.removeServiceBySD(lines,what);
            }
            // The file is written before configure rereads it, so the removed path is left over
            // after the loop in configure and gets unbound.
            DeploymentTool.writeTextFile(configFile,lines);
            configure();
            return null;
        } catch (ServletException e) {
            return "Reconfiguration failed: "+e.getMessage();
        } catch (IOException e) {
            return "Error reading/writing config file: ";
        } catch (DeploymentException e) {
            return e.getMessage();
        }
    }

    /**
     * write a list of all bound services to the client.
     */
    private synchronized void listServices(UserOutputWriter wrt,String reqUri) {
        int i=reqUri.indexOf('?');
        if (i!=-1) reqUri=reqUri.substring(0,i);
        // Holding the servlet lock, which configure also takes, keeps the key set from changing
        // during this loop.
        Iterator it=urlMapping.keySet().iterator();

        // Output is one response element with a service child for each bound path, e.g.
        // <response>, then <service url="/calc"/>, then </response>.
        wrt.setContentType(UserOutputWriter.RESPONSE_XML);
        wrt.println(""); // an empty list is still an answer
        while (it.hasNext()) {
            String s=(String)it.next(); // fix the line below to show the base URL
            wrt.println("<service url=\""+s+"\"/>");
        }
    }

    /**
     * Either every line of the file is written or only the failure message is, because the whole
     * file is read before the loop.
     */
    private synchronized void showConfigFile(UserOutputWriter wrt) {
        if (configFile==null) {
            wrt.println("Config file cannot be accessed");
            return;
        }

        try {
            List lines=DeploymentTool.readTextFile(configFile);
            for (int i=0;i<lines.size();i++) {
                wrt.println((String)lines.get(i));
            }
        } catch (IOException e) {
            wrt.println("Cannot read config file: "+e.getMessage());
        }
    }

    ///////////////// HTTP servlet interface //////////////////

    public String getServletInfo() {
        return "ServletDispatcher routes SOAP messages to generic adaptors";
    }

    /**
     * GET method: performs management actions.
     */
    public void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException {
        // Nothing goes to the response until the first write, so used() shows whether an action
        // produced output.
        UserOutputWriter wrt=new UserOutputWriter(resp);
        String query=req.getQueryString();
        // Without a query, or with management off, control falls through to the notice line below.
        if (query!=null && managementAllowed) {
            Map queryMap=HttpUtils.parseQueryString(query);
            // Each name maps to an array of all its values, so action must occur exactly once;
            // "action=list&action=reconfig" matches no branch and ends in "Unknown action".
            String[] s=(String[])queryMap.get("action");
            if (s!=null && s.length==1) {
                if (s[0].equals("reconfig")) {
                    debug.info("Reloading configuration...");
                    try {
                        configure();
                        wrt.success();
                    } catch (ServletException e) {
                        wrt.error(e.getMessage());
                    }
                } else if (s[0].equals("undeploy")) {
                     // url takes precedence, and sd is used only when url is missing, repeated or
                     // empty.
                     String[] what=(String[])queryMap.get("url");
                     if (what==null || what.length!=1 || what[0].length()==0) {
                         what=(String[])queryMap.get("sd");
                         if (what==null || what.length!=1 || what[0].length()==0) {
                             wrt.error("Don't know what to undeploy");
                         } else {
                             String str=undeployService(what[0],false);
                             if (str==null) wrt.success();
                             else wrt.error(str);
                         }
                     } else  {
                         String str=undeployService(what[0],true);
                         if (str==null) wrt.success();
                         else wrt.error(str);
                     }
                } else if (s[0].equals("list")) {
                    listServices(wrt,req.getRequestURI());
                } else if (s[0].equals("showConfig")) {
                    // The raw file is sent as text/xml with no response wrapper.
                    wrt.setContentType(UserOutputWriter.XML);
                    showConfigFile(wrt);
                } else if (s[0].equals("showRoot")) {
                    wrt.setContentType(UserOutputWriter.RESPONSE_XML);
                    wrt.println("<docRoot url=\""+req.getScheme()+"://"+req.getServerName()+':'+req.getServerPort()+req.getContextPath()+"\"/>");
                }
            }
            // Any action that wrote nothing, including an unrecognized one, gets an error reply.
            if (!wrt.used()) wrt.error("Unknown action");
        }
        // Reached with no output only when there is no query or management is off.
        if (!wrt.used()) wrt.println("This servlet can handles POSTed SOAP messages, GET is not supported");
        wrt.stop();
    }


    /**
     * POST method: handles SOAP calls.
     */
    public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException {
        debug.debug("Received POST request");
        // Reset before use; handleMime, the adaptor and the reply code below all read and write
        // this same map.
        CallContext.reset();
        Map context=CallContext.get();
        // The full request URL without its query string.
        context.put(CallContext.SERVER_LOCATION_URI, HttpUtils.getRequestURL(req).toString());

        String ct=req.getContentType();
        // The lowercase copy is used only for prefix tests; deployService and handleMime receive
        // the original ct with its parameters.
        String ctl=ct==null ? null : ct.toLowerCase();
        String sa=req.getHeader("SOAPAction");
        int cl=req.getContentLength();
        try {
            // The SOAP path needs a SOAPAction header, with any value, and a content type
            // beginning with text/xml or multipart/related; for example, "text/xml; charset=utf-8"
            // qualifies.
            if (sa==null || ct==null || !(ctl.startsWith("text/xml") || ctl.startsWith("multipart/related"))) {
                // special use deployment requires a special query string
                String query=req.getQueryString();
                // Deployment needs the exact query "action=deploy", management to be allowed and a
                // multipart/form-data body.
                if (query!=null && managementAllowed && query.equals("action=deploy") && ctl!=null && ctl.startsWith("multipart/form-data")) {
                    deployService(req,resp,ct);
                } else {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "SOAP dispatcher: incorrect ContentType (text/xml or multipart/related expected) or SOAPAction missing.");
                }
            } else {
                try {
                    String url=req.getPathInfo();
                    if (url==null) url="/";  // the servlet itself: the service bound at "" or "/"
                    debug.debug("URL-key='"+url+"' SOAPAction='"+sa+"'");
                    // Exact match on the path info; for example, .../soap/calc looks up "/calc".
                    GenericAdaptor ga=(GenericAdaptor)urlMapping.get(url);
                    if (ga==null) {
                        ga=(GenericAdaptor)urlMapping.get("");  // default service
                        if (ga==null) {
                            throw new AdaptorException("No service bound for URL '"+url+"'");
                        }
                    }
                    String requestUrl=HttpUtils.getRequestURL(req).toString();
                    ga.setAddress(requestUrl);
                    InputStream is;
                    try {
                        debug.debug("Opening input stream...");
                        // The second attempt is not caught here, so a repeated IOException reaches
                        // the outer handler and gives a 500 reply.
                        is=req.getInputStream();
                    } catch (IOException e) {  // retry once
                        debug.debug("First attempt to get input stream failed: "+e.getMessage());
                        is=req.getInputStream();
                    }
                    if (ctl.startsWith("multipart/related")) {
                        // A multipart body is replaced by the stream of its root part.
                        is=handleMime(is,ct);
                    }
                    debug.debug("GA found, dispatching...");
                    // Let generic adaptor handle it's job and convert exceptions
                    StringBuffer respMsg=new StringBuffer();
                    // handleRequest fills respMsg and reports failure through its return value;
                    // the body in respMsg is written below in both cases, with a 500 status on
                    // failure.
                    if (!ga.handleRequest(is,cl,sa,respMsg)) resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    else resp.setStatus(HttpServletResponse.SC_OK);
                    debug.debug("Returned from GA for URL-key '"+url+"'");
                    // If the call context holds a MIME stream entry after the adaptor has run, the
                    // reply goes out as multipart with the XML, encoded as UTF-8, as its text/xml
                    // part; otherwise it goes out as plain text/xml.
                    if (context.containsKey(MIMESupport.CONTEXT_STREAM)) {
                        resp.setContentType(MIMESupport.SOAP_MULTIPART_TYPE);
                        OutputStream out=resp.getOutputStream();
                        String response = respMsg.toString();
                        try {
                            MIMESupport.writeMIME(out, response.getBytes("UTF-8"), "text/xml", context);
                        } catch (MIMEException e) {
                            // This becomes a ServletException for the container after the status
                            // has already been set.
                            throw new ServletException("MIME Multipart sending: "+e.getMessage());
                        }
                        out.flush();
                    } else {
                        resp.setContentType("text/xml");
                        Writer wrt=resp.getWriter();
                        wrt.write(respMsg.toString());
                        wrt.flush();
                    }
                } catch (AdaptorException e) {
                    debug.debug("Dispatch error: "+e.getMessage());
                    // For example, when no service is bound for the path and there is no default,
                    // the client gets a 500 reply with the message.
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"SOAP dispatcher: "+e.getMessage());
                }
            }
        } catch (IOException e) {
            try {
                // An error while sending the error, for example on a response that is already
                // committed, is ignored.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "IOException when handling request: "+e.getMessage());
            } catch (IOException _e) {
            }
        }
        debug.debug("Servlet exiting");
    }

    /** Parses MIME Multipart/Related message and returns a first InputStream, 
    which should be a text/xml. Errors are reported via ServletException. */
    private InputStream handleMime(InputStream in, String contentType) throws ServletException {
        MIMESupport mime;
        try {
            // Parsing works from the body stream together with the full Content-Type header value.
            mime=new MIMESupport(in, contentType);
        } catch (MIMEException e) {
            throw new ServletException("Multipart exception: "+e.getMessage());
        }
        String type=mime.getRootType();
        String start=mime.getStartID();
        // The type that MIMESupport reports for the root must begin with text/xml.
        if (type==null || !type.startsWith("text/xml"))
            throw new ServletException("Multipart root not of expected type text/xml");

        Map context=CallContext.get();
        InputStream mimeStream;
        try {
            // Also places the returned part's content id and content type into the call context,
            // where they are read below.
            mimeStream=mime.getStream(context);
        } catch (MIMEException e) {
            throw new ServletException(e.getMessage());
        }
        String content_id=(String)context.get(MIMESupport.CONTEXT_CONTENT_ID);
        String content_type=(String)context.get(MIMESupport.CONTEXT_CONTENT_TYPE);
        // When a start id is given, it must be the id of the part just returned; messages whose
        // root is not that part are refused.
        if (start!=null && !start.equals(content_id))
            throw new ServletException("Unsupported MIME Multipart/Related: the root part is not the first one");
        if (content_type==null || !content_type.startsWith("text/xml"))
            throw new ServletException("Root part of MIME Multipart/Related is not text/xml");
        return mimeStream;
    }

    ////////////////////// helper class /////////////////////////
    private static class UserOutputWriter extends Writer {
       /**
        * Appended by println after each line; it defaults to "\n" when the property is not set.
        */
       private final static String lineSeparator=System.getProperty("line.separator","\n");
       private final static String htmlHeader="<html><head><title>IdooXoap Servlet Dispatcher</title></head><body>\n<h2>IdooXoap Servlet Dispatcher</h2>";
       private final static String htmlFooter="</body></html>";
       private final static String responseHeader="<response>";
       private final static String responseFooter="</response>";
       /**
        * Codes accepted by setContentType(int); any other value leaves the type and wrapper
        * unchanged.
        */
       public static final int HTML=0;
       public static final int PLAIN=1;
       public static final int XML=2;
       public static final int RESPONSE_XML=3;
       private HttpServletResponse response;
       /**
        * Null until the first output; used() relies on this.
        */
       private Writer writer;
       private boolean headerWritten;
       private boolean footerWritten;
       /**
        * Header and footer come from the latest setContentType call.
        */
       private String header;
       private String footer;

       public UserOutputWriter(HttpServletResponse resp) {
          response=resp;
          footerWritten=headerWritten=false;
       }

       /**
        * must be called before any actual writing
        */
       private void start() throws IOException {
          // The header is written at most once, and headerWritten becomes true even when no header
          // was set, so a header chosen after the first write is never written.
          if (writer==null) writer=response.getWriter();
          if (!headerWritten && header!=null) writer.write(header);
          headerWritten=true;
       }

       /**
        * Only replaces the wrapper strings and the content type; nothing is written here.
        */
       public void setContentType(String ctype,String header,String footer) {
          response.setContentType(ctype);
          this.header=header;
          this.footer=footer;
       }

       public void setContentType(int ctype) {
          switch(ctype) {
             case HTML:
                setContentType("text/html",htmlHeader,htmlFooter);
                break;
             case PLAIN:
                setContentType("text/plain",null,null);
                break;
             case XML:
                setContentType("text/xml",null,null);
                break;
             case RESPONSE_XML:
                setContentType("text/xml",responseHeader,responseFooter);
                break;
          }
       }

       /**
        * True as soon as any output, or close, has obtained the response writer.
        */
       public boolean used() {
          return writer!=null;
       }

       /**
        * close always starts output, so even a reply with no body gets its header and footer.
        */
       public void close() throws IOException {
          start();
          if (!footerWritten && footer!=null) write(footer);
          writer.close();
       }

       /**
        * Like println, it swallows IOExceptions, so a lost client connection silently drops the
        * output.
        */
       public void stop() {
          try {
             close();
          } catch (IOException e) {}
       }

       public void flush() throws IOException {
          start();
          writer.flush();
       }

       public void write(char[] cbuf, int off, int len) throws IOException {
           start();
           writer.write(cbuf, off, len);
       }

       public void write(String str,int off,int len) throws IOException {
           start();
           writer.write(str,off,len);
       }

       /**
        * Each call writes the text and then the line separator; IOExceptions are ignored.
        */
       public void println(String s) {
           try {
               start();
               writer.write(s);
               writer.write(lineSeparator);
           } catch (IOException e) {}
       }

       /**
        * With nothing written earlier, success followed by stop gives <response><action
        * success="true"/>, a line separator, and then </response>.
        */
       public void success() {
           setContentType(RESPONSE_XML);     // resets, must be first
           println("<action success=\"true\"/>"); // ends with newline
       }

       /**
        * msg is placed unchanged inside the action element.
        */
       public void error(String msg) {
           setContentType(RESPONSE_XML);         // resets, must be first
           println("<action success=\"false\">"+msg+"</action>"); // ends with newline
       }
    }
}
