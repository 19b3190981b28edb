package com.garnetor.soap.tools;

import com.garnetor.debug.DebugSystem;
import com.garnetor.dom.DOM;
import com.garnetor.mime.MIMEException;
import com.garnetor.mime.MIMESupport;
import com.garnetor.soap.JavaSerializationRepository;
import com.garnetor.soap.Method;
import com.garnetor.soap.Service;
import com.garnetor.soap.ServiceParsingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.log4j.Category;

/**
Tool responsible for deploying SOAP services to SOAP Server.
*/

public class DeploymentTool
{
    private static Category    debug = Category.getInstance("SOAP.Deploy");

    /**
    Operation values.
    */
    final static int DEPLOY  = 1;
    /**
     * 0 in main means no operation was given.
     */
    final static int UNDEPLOY = 2;


    /**
    Error - terminates program.
    */
    static void error(String msg)
    {
        // Exits with status 1, so code after a call to error does not run.
        System.err.println("Error: "+msg);
        System.exit(1);
    }

    /**
    Prompts user, reads string response from stdin.
    @return String user input or <CODE>null</CODE>, if user input is empty.
    */
    static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    static String promptUser(String msg)
    {
        try
        {
            System.out.print(msg);
            // readLine returns null at end of input; that case, a blank line and a read error all
            // give null.
            String r = stdin.readLine();
            if (r == null)
                return null;
            r = r.trim();
            if (r.length() == 0)
                return null;
            return r;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
    Reads binary data from <CODE>InputStream</CODE> and saves it to file.
    Creates directories as necessary.
    @exception IOException reading from stream or writing to file raised exception.
    */
    static void saveFile(InputStream in, File file) throws IOException
    {
        debug.debug("Saving file to "+file);
        // Missing parent directories are created first. The input stream is left open for the
        // caller.
        file.getParentFile().mkdirs();

        // Read data, write it to file
        byte b[] = new byte[4096];
        OutputStream out = new FileOutputStream(file);
        try {
            for (int l; (l = in.read(b)) != -1; )
                out.write(b, 0, l);
        } finally {
            out.close();
        }
    }

    /**
    Resolves a relative name against a base directory and makes sure the
    resulting file lies within that directory.
    @exception IOException the name points outside of the base directory.
    */
    private static File fileUnder(File baseDir, String name) throws IOException
    {
        File target = new File(baseDir, name);
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // A trailing separator is added so that a sibling such as /srv/app2 does not pass as lying
        // under /srv/app. Canonical paths resolve .. and links before the prefix test.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.startsWith(prefix))
            throw new IOException("File '"+name+"' is outside of target directory");
        return target;
    }

    /**
    Stores content to hierarchy of directories beginning at given directory.
    Can return contents of one certain configuration file.
    If more files should be returned for later processing, it's easy enough to
    make this routine return a <CODE>Map</CODE>
    For files, which are protected (by <CODE>protect</CODE> map), generates
    warning message and excludes given file from extraction.
    @param in input stream - ZIP data
    @param baseDir directory under where structure will be written
    @param fileToReturn content of file with this name will be returned
    @param protect names of files (without path) which must not be written
    @param warnings list collecting warning messages
    @return content of file, if requested
    @exception IOException reading or writing raised I/O exception.
    */
    static List saveZip(InputStream in, File baseDir, String fileToReturn, Map protect, List warnings) throws IOException
    {
        List returnSomething = null;

        ZipInputStream zipi = new ZipInputStream(in);
        ZipEntry ze = zipi.getNextEntry();
        // An empty stream or one with no ZIP entries is rejected before anything is written.
        if (ze == null)
            throw new IOException("No file or the file is not an archive.");

        for (; ze != null; zipi.closeEntry(), ze = zipi.getNextEntry())
        {
            // Vyres si file jmeno
            String fileName = ze.getName();
            if (ze.isDirectory())
            {
                // Directories are created by saveFile as needed
                continue;
            }

            // Vyres separatory
            fileName = fileName.replace('\\',File.separatorChar);
            // Both separator styles become the platform separator, so entries written on either
            // platform compare equal to fileToReturn and keep their directory structure.
            fileName = fileName.replace('/', File.separatorChar);

            // Jmeno souboru bez cesty, potrebuju pro <protect> test
            int liof = fileName.lastIndexOf(File.separatorChar);
            // Only the bare file name is checked against protect, so a protected name is refused
            // in every directory of the archive.
            String lastItem = fileName.substring(liof+1);

            // Je to to, co chci vratit?
            if (fileToReturn != null && fileName.equals(fileToReturn))
                returnSomething = readTextFile(zipi); // zipi se sam ukonci na konci streamu
            else if (protect.containsKey(lastItem))
            {
                // The protected entry's data is drained, so the skip does not depend on
                // closeEntry.
                warnings.add("File '"+fileName+"' is protected, not written");
                while (zipi.read() != -1);
            }
            else
                saveFile(zipi, fileUnder(baseDir, fileName));
        }
        // Read the rest of the underlying stream
        while (in.read() != -1);

        // null when fileToReturn is null or no entry had that exact name.
        return returnSomething;
    }


    /**
    Deploys SAR file content - checks addresses, updates servlet config
    and stores files. Warns if problems.
    @param in input stream - SAR data
    @param rootDir directory corresponding to WebApp root
    @param configFile servlet config file, content will be updated
    @param contextUrl context URL, used to check addresses for methods
    @param warnings list collecting warning messages
    @exception IOException reading/writing failed
    @exception DeploymentException deployment failed
    */
    static void deploySar(InputStream in, File rootDir, File configFile, URL contextUrl, List warnings) throws DeploymentException, IOException
    {
        debug.debug("Receiving SAR file, unpacking...");
        Map protect = new HashMap();
        // These server files are never overwritten by a SAR; each skipped file adds a warning.
        protect.put("ServletDispatcher.conf", null);
        protect.put("IdooXoap.jar", null);
        protect.put("web.xml", null);
        List ddl = saveZip(in, rootDir,
                             "WEB-INF"+File.separator+"etc"+File.separator+"ServletDispatcher.conf",
                             protect, warnings);
        if (ddl != null)
        {
            // Zkontroluj adresy v service souborech
            rewriteServiceFiles(ddl, contextUrl, rootDir, warnings);

            // Nacpej novou
            List lines = readTextFile(configFile);
            mergeService(lines, ddl, false);
            // The whole config file is rewritten from the merged lines, and only if the merge
            // raised no exception.
            writeTextFile(configFile, lines);
        }
    }

    /**
     * Read text file in array of strings, lines separated by \n
     */
    public static List readTextFile(File f) throws IOException
    {
        FileInputStream fir = new FileInputStream(f);
        try {
            return readTextFile(fir);
        } finally {
            fir.close();
        }
    }

    /**
     * Read text file in array of strings, lines separated by \n
     */
    public static List readTextFile(InputStream is) throws IOException
    {
        List result = new ArrayList();
        BufferedReader fe = new BufferedReader(
                new InputStreamReader(is));
        String s;
        while ((s = fe.readLine()) != null)
            result.add(s);
        // The stream is not closed here; the caller owns it.
        return result;
    }

    /**
     * Write text file from array of strings, lines separated by \n
     */
    public static void writeTextFile(File f, List lines) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(f);
        writeTextFile(fos, lines);
        fos.close();
    }

    /**
     * Write text file from array of strings, lines separated by \n
     */
    public static void writeTextFile(OutputStream out, List lines) throws IOException
    {
        BufferedWriter fwr = new BufferedWriter(
               new OutputStreamWriter(out));
        for (int i = 0; i < lines.size(); i++)
        {
            fwr.write((String) lines.get(i));
            // newLine writes the platform line separator, so a rewritten file may change line
            // endings.
            fwr.newLine();
        }
        // Flushed but not closed, so the caller keeps ownership of the stream.
        fwr.flush();
    }

    /**
     * Remove service at given URL - lines param are adjusted if and only if
     * the service is found.
     */
    public static void removeServiceByURL(List servletConfLines, String url)
        throws DeploymentException
    {
        removeService(servletConfLines, "url=\""+url+"\"", false);
    }

    /**
     * Remove service with given SD - lines param are adjusted if and only if
     * the service is found.
     * @param sd service descriptor file name, as leaved in servlet config.
     */
    public static void removeServiceBySD(List servletConfLines, String sd)
        throws DeploymentException
    {
        removeService(servletConfLines, sd+'"', true);
    }
    private static void removeService(List servletConfLines, String what, boolean serviceFile)
        throws DeploymentException
    {
        int lineNo, indent = -1;
        String s;
        for (lineNo = 0; lineNo < servletConfLines.size(); lineNo++)
        {
            // Got it...
            s = ((String)servletConfLines.get(lineNo)).trim();
            // Once indent is set, no later adaptor line is tested; the first match wins and the
            // scan only looks for its closing tag.
            if (indent != -1)
            {
                // Get closing tag?
                if (s.startsWith("</adaptor>"))
                {
                    // Removes everything from the opening adaptor line through this closing line.
                    // Each removal shifts later lines down to index indent, so the count is lineNo
                    // - indent + 1. An adaptor on line 3 closed on line 7 takes five removals.
                    for (lineNo = lineNo - indent + 1; lineNo > 0; lineNo--)
                    {
                        debug.debug("Removing line: "+servletConfLines.get(indent));
                        servletConfLines.remove(indent);
                    }
                    return;
                }
                // else go to next line
            }
            // Not got yet and got opening tag?
            else if (s.startsWith("<adaptor "))
            {
                // Looking for url=SOMETHING or sd=SOMETHING?
                if (!serviceFile)
                {
                    if (s.indexOf(what) != -1)
                    {
                        // This is it - url matches
                        indent = lineNo;
                    }
                }
                else
                {
                    // This is slightly complicated - the matched value must belong to the sd= attribute
                    int f;
                    // The value must sit right after an opening quote that itself follows sd=, so
                    // f-3 is where sd=" starts and f > 2 keeps that index from going negative. For
                    // sd="/services/a.wsdl", what is /services/a.wsdl" and the opening quote is
                    // found just before it.
                    if ((f = s.indexOf(what)) != -1 &&
                        (f = s.lastIndexOf('"', f-1)) != -1 && f > 2 &&
                        s.startsWith("sd=\"", f-3))
                    {
                        // This is it - sd matches
                        indent = lineNo;
                    }
                }
            }
        }

        // Reached only when no matching adaptor was closed by a closing tag, so the list is left
        // unchanged in that case.
        throw new DeploymentException("Service is not deployed, so cannot be removed");
    }

    /**
     * Merge two adaptors in servlet config.
     * If conflicts (adaptor exists under same URL, etc.) in deployed file,
     * exception is thrown, unless <CODE>ignore</CODE> is set.
     */
    public static void mergeService(List servletConfLines, List secondLines, boolean ignore) throws DeploymentException
    {
        // Najdi sd= a </adaptor> a nahod to mezi ostatni adaptory v ServletDispatcher.conf
        int st = -1;
        for (int i = 0; i < secondLines.size(); i++)
        {
            String s = (String)secondLines.get(i);
            // Pri prvnim adaptoru zapamatuj radek a pockej na konec
            if (s.indexOf("<adaptor") != -1)
            {
                // A second opening tag before a closing one counts as nesting. With ignore set,
                // the inner start is dropped and st keeps pointing at the outer adaptor.
                if (st != -1)
                {
                    if (!ignore)
                        throw new DeploymentException("Error on line "+i+": adaptor contained in other adaptor!");
                }
                else
                    st = i;
            }
            else if (s.indexOf("</adaptor>") != -1 && st != -1)
            {
                try
                {
                    // The range is half-open: st is the opening line and i+1 is one past the
                    // closing line.
                    addService(servletConfLines, secondLines, st, i+1);
                }
                catch (DeploymentException e)
                {
                    // Jedno selhani neznamena, ze nekde nebude dal pridano
                    if (!ignore)
                        throw e;
                }
                // Reset so that the next adaptor in secondLines is merged on its own.
                st = -1;
            }
        }

        // An adaptor still open at the end is an error unless ignore is set; in that case its
        // lines are not merged.
        if (st != -1 && !ignore)
            throw new DeploymentException("Error at end: last adaptor not terminated");
    }

    public static void addService(List servletConfLines, List ddLines) throws DeploymentException
    {
        addService(servletConfLines, ddLines, 0, ddLines.size());
    }
    public static void addService(List servletConfLines, List ddLines, int start, int end)
        throws DeploymentException
    {
        // Zjisti URL
        String url = null;
        for (int i = start, ix; i < end; i++)
        {
            String s = (String)ddLines.get(i);
            int dix;
            if ((dix = s.indexOf("url=\"")) != -1 && (ix = s.indexOf('\"', dix+5)) != -1 && dix < ix)
            {
                // url keeps the attribute name and both quotes, for example url="/calc", so the
                // duplicate check below compares the whole attribute text rather than a bare path.
                url = s.substring(dix, ix+1);
                break;
            }
        }
        if (url == null)
            throw new DeploymentException("'url' attribute not found in adaptor");

        // Vloz novy
        int lineNo = 0;
        for (int i = 0; i < servletConfLines.size(); i++)
        {
            String s = (String)servletConfLines.get(i);

            // Najdi adaptor s timto URL. Jestli je nalezen a je tu..
            if (s.indexOf(url) != -1)
                throw new DeploymentException("Service already deployed");

            // Find the end; if it is not found, lines are inserted at the beginning
            if (s.indexOf("</dispatcher>") != -1)
            {
                // The new lines go just before the closing dispatcher tag. If that tag is absent,
                // lineNo stays 0 and the adaptor is placed at the top of the list.
                lineNo = i;
                break;
            }
        }
        // Vloz lines - musim to pridat, nezalezi, jestli <dispatcher> jeste tam je
        for (int i = start; i < end; i++)
        {
            // Post-increment keeps the copied lines in their original order at the insertion
            // point.
            servletConfLines.add(lineNo++, ddLines.get(i));
        }
    }

    /**
     * Check services referenced from given servlet config lines, whether
     * all adapter's addresses and service description files (SD=) match
     * given address/location.
     * If service file can't be loaded, warning is raised.
     * For each method with bad address a warning is raised and
     * subsequent methods and services are still checked.
     * @param ddLines lines from servlet config, examined
     * @param contextUrl Service Context (Apache path to /soap/servlet/ rule)
     * @param rootDir WebApp root directory
     * @param warnings list collecting warning messages
     */
    public static void rewriteServiceFiles(List ddLines, URL contextUrl, File rootDir, List warnings)
    {
        debug.debug("Called rewriting of service file addresses - CHECK ONLY VERSION!");

        for (int i = 0, j, k; i < ddLines.size(); i++)
        {
            String s = (String)ddLines.get(i);

            if ((j = s.indexOf("url=\"")) != -1 && (k = s.indexOf('"', j+5)) != -1)
            {
                // This is URL
                String url = s.substring(j+5, k);
                if (url.startsWith("/"))
                    url = url.substring(1);
                try
                {
                    URL u = new URL(contextUrl, url);
                    // If resolution throws, url keeps the stripped relative text and addresses are
                    // compared against that.
                    url = u.toString();
                }
                catch (MalformedURLException e)
                {
                }

                // Get SD=
                String sd;
                if ((j = s.indexOf("sd=\"")) != -1 && (k = s.indexOf('"', j+4)) != -1)
                {
                    // This is SD
                    sd = s.substring(j+4, k);

                    // Fix local addresses
                    if (sd.startsWith("/"))
                    {
                        // Just a plain relative filename
                        sd = rootDir.toString()+sd;
                    }
                    else
                    {
                        // We don't have Apache here, so we can't use context path
                        // - make a simple filename (servlet path) out of it
                        try
                        {
                            URL u = new URL(sd);
                            if (u.getProtocol().equals("file"))
                                sd = u.getPath();
                            else
                            {
                                warnings.add("Cannot check file '"+u+"' for correct addresses");
                                continue;
                            }
                        }
                        catch (MalformedURLException e)
                        {
                            // A plain name that is not a URL is taken as relative to WEB-INF/etc.
                            sd = rootDir.toString()+File.separator+"WEB-INF"+
                                 File.separator+"etc"+File.separator+sd;
                        }
                    }
                    sd = DOM.fixUrl(sd);

                    // Compile list of ports, methods and their adresses
                    debug.debug("URL should be '"+url+"' SD='"+sd+"'");
                    try
                    {
                        //FIXME: repository!
                        Service service = Service.getInstance(sd);
                        String[] ports = service.getPorts();
                        for (j = 0; j < ports.length; j++)
                        {
                            String[] methods = service.getPortMethods(ports[j]);
                            portMethLoop: for (k = 0; k < methods.length; k++)
                            {
                                // Method entries have the form first:second and are split at the
                                // first colon.
                                Method mth = service.getMethod(ports[j],
                                    methods[k].substring(0, methods[k].indexOf(':')),
                                    methods[k].substring(methods[k].indexOf(':')+1));
                                String[] addrs = mth.getAddresses();
                                for (int l = 0; l < addrs.length; l++)
                                {
                                    debug.debug("Checking '"+ports[j]+"' - '"+methods[k]+"' -> '"+addrs[l]+"'");
                                    // One matching address is enough for the method to pass. The
                                    // labelled continue moves to the next method without adding a
                                    // warning.
                                    if (addrs[l].equals(url))
                                        continue portMethLoop;
                                }
                                // Got here? method didn't match...
                                debug.debug("Check failed");
                                warnings.add("Addresses specified for method '"+mth.getName()+
                                    "' in port '"+ports[j]+"' does not match deployment address");
                            }
                        }
                    }
                    catch (ServiceParsingException e)
                    {
                        // A service file that cannot be parsed gives one warning and the scan
                        // moves on to the next line.
                        warnings.add("Cannot load service file '"+sd+"'");
                        continue;
                    }

                }
            }
        }
    }

    /**
     * Deploy from MIME parts.
     * If no known part, throws exception.
     * Known parts are:
     * <UL>
     * <LI><CODE>zipfile</CODE> - ZIP archive unpacked to the WebApp root
     * <LI><CODE>sarfile</CODE> - SAR archive unpacked to the server and merged into ServletDispatcher config
     * <LI><CODE>file</CODE> - single file stored to the WebApp root
     * <LI><CODE>dd</CODE> - deployment descriptor lines merged into ServletDispatcher config
     * </UL>
     */
    public static void deployFromMIME(InputStream in, String contentType,
                                      File configFile, File rootDir, URL contextUrl, List warnings)
        throws DeploymentException
    {
        try
        {
            MIMESupport mime = new MIMESupport(in, contentType);
            Map context = new HashMap();
            InputStream nextIn = mime.getStream(context);

            // Could be SAR or list of lines
            List ddLines = new ArrayList();
            boolean wasAction = false;

            // Examine current stream (pointed by <CODE>nextIn</CODE>)
            while (nextIn != null)
            {
                // Jmeno parametru
                String ct = (String)context.get(MIMESupport.CONTEXT_CONTENT_DISPOSITION);
                int ix;
                if (ct == null || (ix = ct.indexOf("name=\"")) == -1)
                    throw new DeploymentException("Name not found in Content-Disposition header of MIME");
                // With no closing quote, the end index falls back to the last character, which is
                // dropped. For name="dd the field becomes d.
                int ix1 = ct.indexOf('"', ix+6);
                if (ix1 == -1)
                    ix1 = ct.length()-1;
                // The +6 skips name=" itself, so formfield is only the quoted value.
                String formfield = ct.substring(ix+6, ix1);

                String filename;
                if ((ix = ct.indexOf("filename=\"")) != -1)
                {
                    ix1 = ct.indexOf('"', ix+10);
                    if (ix1 == -1)
                        ix1 = ct.length()-1;
                    filename = ct.substring(ix+10, ix1);
                }
                else
                    filename = null;

                // PODLE PARAMETRU
                if (formfield.equals("zipfile"))
                {
                    debug.debug("Receiving ZIP file, unpacking...");
                    saveZip(nextIn, rootDir, null, new HashMap(), warnings);
                    wasAction = true;
                }
                else if (formfield.equals("sarfile"))
                {
                    deploySar(nextIn, rootDir, configFile, contextUrl, warnings);
                    wasAction = true;
                }
                else if (formfield.equals("file"))
                {
                    debug.debug("Receiving single file...");
                    // The name comes from the client, so it is checked to stay under rootDir
                    // before writing.
                    if (filename == null)
                        throw new DeploymentException("File name not found in Content-Disposition header of MIME");
                    saveFile(nextIn, fileUnder(rootDir, filename));
                    wasAction = true;
                }
                else if (formfield.equals("dd"))
                {
                    debug.debug("Receiving deployment descriptor...");
                    BufferedReader rd = new BufferedReader(new InputStreamReader(nextIn));
                    for (String s; (s = rd.readLine()) != null; )
                        ddLines.add(s);
                    wasAction = true;
                }
                else
                    throw new DeploymentException("Unexpected parameter: "+formfield);
                // The next part's stream is handed back through the context map; null ends the
                // loop.
                nextIn = (InputStream)context.get(MIMESupport.CONTEXT_STREAM);
            }

            // No known part received at all
            if (!wasAction)
                throw new DeploymentException("No know parameter. I don't know what I should do");

            // Addresses are only checked, and the results become warnings, before the merge. A
            // conflict in mergeService still aborts with an exception.
            if (ddLines.size() > 0)
            {
                rewriteServiceFiles(ddLines, contextUrl, rootDir, warnings);
                //Nastav si novou konfiguraci pro SD=
                List lines = readTextFile(configFile);
                mergeService(lines, ddLines, false);
                writeTextFile(configFile, lines);
            }
        }
        catch (MIMEException e)
        {
            // MIME and I/O failures are both reported as DeploymentException, which callers of
            // this method receive as the single failure type.
            throw new DeploymentException("Multipart exception: "+e.getMessage());
        }
        catch (IOException e)
        {
            debug.debug("Deployment error", e);
            throw new DeploymentException("Error reading/writing file(s): "+e.getMessage());
        }
    }

    /**
     * Handles OS specific Files - converts separators to '/'
     */
    public static String makeUrl(File file)
    {
        // On platforms whose separator is already / the path is returned unchanged.
        if (File.separator.equals("/"))
            return file.toString();
        StringBuffer url = new StringBuffer();
        // Separators come back as tokens of their own and are each replaced by /. a\b.wsdl becomes
        // a/b.wsdl.
        StringTokenizer st = new StringTokenizer(file.toString(), File.separator, true);
        while (st.hasMoreTokens())
        {
            String s = st.nextToken();
            if (s.length() == 1 && s.charAt(0) == File.separatorChar)
                s = "/";
            url.append(s);
        }
        return url.toString();
    }

    /**
     * Display help, exit
     */
    static void help(int errCode)
    {
        System.out.println("Usage:");
        System.out.println("    java com.garnetor.soap.tools.DeploymentTool [common-opts] cmd [cmd-opts]");
        System.out.println();
        System.out.println("Common options:");
        System.out.println("    -h    --help      - this message");
        System.out.println("    -d X  --dir X     - path to directory on server where services are stored");
        System.out.println("    -a    --noask     - don't ask anything");
        System.out.println();
        System.out.println("Usage when deploying service:");
        System.out.println("    deploy|add [opts] service-file [port=class]... [to-copy]...");
        System.out.println();
        System.out.println("Options:");
        System.out.println("    -e X  --header X  - header processor config file");
        System.out.println("    -S X  --serializers X  - serializers config file");
        System.out.println("    -c    --nocopy    - don't copy files");
        System.out.println("    -u X  --url X     - register under this URL part (none=take from service file)");
        System.out.println("    -o X  --output X  - build service deployment file instead of direct deployment");
        System.out.println("    -p X  --package X - suppose impls come from this package, guess class names");
        System.out.println("    -s X  --subdir X  - directory under WEB-INF/etc where to put service file");
        System.out.println("       port=class     - port 'port' is implemented by class 'class'");
        System.out.println("       to-copy        - class, package or JAR file - will be copied to server");
        System.out.println();
        System.out.println("Usage when removing service:");
        System.out.println("    undeploy|remove url|service-file");
        System.exit(errCode);
    }

    public static void main(String[] args)
    {
        DebugSystem.configure();
        int operation = 0;
        List copyList = new ArrayList();
        Map portMapping = new HashMap();

        // Read args first to see which methods to implement and
        // what interface to use
        int i = 0;
        String serverDir = null;
        String headerConf = null, serialConf = null;
        String serverUrl = null, serviceFile = null, subdir = null;
        String outputFile = null, autoPackage = null;
        boolean copy = true, ask = true;
        try
        {
            for (i = 0; i < args.length; i++)
            {
                if (args[i].equals("-h") || args[i].equals("--help"))
                    help(0);

                // Common
                else if (args[i].equals("-d") || args[i].equals("--dir"))
                    serverDir = args[++i];

                // Deploy
                else if (args[i].equals("-e") || args[i].equals("--header"))
                    headerConf = args[++i];
                else if (args[i].equals("-S") || args[i].equals("--serializers"))
                    serialConf = args[++i];
                else if (args[i].equals("-c") || args[i].equals("--nocopy"))
                    copy = false;
                else if (args[i].equals("-a") || args[i].equals("--noask"))
                    ask = false;
                else if (args[i].equals("-p") || args[i].equals("--package"))
                    autoPackage = args[++i];
                else if (args[i].equals("-u") || args[i].equals("--url"))
                    serverUrl = args[++i];
                else if (args[i].equals("-s") || args[i].equals("--subdir"))
                    subdir = args[++i];
                else if (args[i].equals("-o") || args[i].equals("--output"))
                    outputFile = args[++i];

                // Rest
                else if (operation == 0)
                {
                    // Only the first non-option word can set the operation. Any other word is
                    // skipped while operation is still 0.
                    if (args[i].equals("deploy") || args[i].equals("add"))
                        operation = DEPLOY;
                    else if (args[i].equals("undeploy") || args[i].equals("remove"))
                        operation = UNDEPLOY;
                }
                else if (operation == DEPLOY)
                {
                    if (serviceFile == null)
                        serviceFile = args[i];
                    else
                    {
                        // port=impl
                        int xi = args[i].indexOf('=');
                        if (xi != -1)
                        {
                            String s;
                            // The class after = becomes the port's implementation and is also
                            // queued for copying to the server.
                            portMapping.put(args[i].substring(0, xi), s = args[i].substring(xi+1));
                            copyList.add(s);

                        }
                        // file or package?
                        else
                            copyList.add(args[i]);
                    }
                }
                else
                {
                    // UNDEPLOY - rest is URL or service file
                    if (serverUrl == null)
                        serverUrl = args[i];
                    else
                        error("Unknown parameter: "+args[i]);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // An option given as last argument without its value makes args[++i] throw. By then i
            // equals args.length, so args[i-1] is that option.
            error("Value not specified to '"+args[i-1]+'\'');
        }

        if (operation == 0)
        {
            System.out.println("Operation not specified");
            help(1);
        }

        // Determine which way to modify server config
        Configurator configurator = null;
        try
        {
            // --dir takes precedence over --output when both are given.
            if (serverDir != null)
                configurator = new DirectConfigurator(serverDir);
            else if (outputFile != null)
                configurator = new ArchiveConfigurator(outputFile);
            else
                error("Don't know how to (un)deploy - supply --dir or --output");
        }
        catch (Exception e)
        {
            // error exits the process, so configurator is never used while it is still null.
            error(e.getMessage());
        }

        //
        // REST => OPERATIONS
        //
        if (operation == DEPLOY)
        {
            if (serviceFile == null)
                error("WSDL file not specified");

            // Read in service file - to see {port, method}s and determine their URLs
            Service service = null;
            try
            {
                debug.debug("deploying service: "+serviceFile);
                service = Service.getInstance((new File(serviceFile)).toURL().toExternalForm(),
                                              new JavaSerializationRepository());
            }
            catch (Exception e)
            {
                error("Error reading WSDL file: "+e.getMessage());
            }
            String[] ports = service.getPorts();

            // Determine server URL of targetted service
            if (serverUrl == null)
            {
                try
                {
                    String metName = service.getPortMethods(ports[0])[0];
                    int ix;
                    URL url = new URL(serverUrl = service.getMethod(ports[0],
                        metName.substring(0, (ix = metName.indexOf(':'))),
                        metName.substring(ix+1)).getAddresses()[0]);
                    serverUrl = url.getPath();
                    // Server URL to deploy under
                    System.err.println("Warning: using deployment URL path from service file.");
                    System.err.println("You'd better use --url switch to be relative to target server's IdooXoap.");
                }
                catch (MalformedURLException e)
                {
                    error("Unparseable URL: "+serverUrl);
                }
                catch (NullPointerException | ArrayIndexOutOfBoundsException e)
                {
                    error("Unable to determine URL from WSDL");
                }
            }
            else
            {
                try
                {
                    // A full URL given to --url is reduced to its path. Anything that is not a URL
                    // is kept as typed.
                    serverUrl = new URL(serverUrl).getPath();
                }
                catch (MalformedURLException e)
                {
                    // Just leave serverUrl
                }
            }

            debug.debug("Server URL is "+serverUrl);

            // Copy the whole auto package too
            if (autoPackage != null)
                copyList.add(autoPackage);

            // For each port, see if people specified its impl
            // If not, query the user
            for (i = 0; i < ports.length; i++)
            {
                // Port implementations are resolved in this order: explicit port=class, then a
                // name guessed from --package, then a prompt unless --noask. A port still unmapped
                // gets no service element in the adaptor.
                String s = (String)portMapping.get(ports[i]);
                if (s != null)
                    continue;
                // Package name?
                if (autoPackage != null)
                {
                    // With package p and port Calc, the guessed class is p.CalcImpl; the whole
                    // package is already queued for copying.
                    portMapping.put(ports[i], autoPackage+'.'+ports[i]+"Impl");
                    continue;
                }
               if (ask)
                {
                    s = promptUser("Enter class implementing port "+ports[i]+": ");
                    if (s != null)
                    {
                        portMapping.put(ports[i], s);
                        copyList.add(s);
                    }
                }
            }

            // Search java.class.path vector - used for implementation copying
            List classPath = new ArrayList();
            StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
            while (st.hasMoreTokens())
            {
                File f = new File(st.nextToken());
                // Only class-path directories are searched for classes and packages to copy; JAR
                // entries are left out.
                if (f.exists() && f.isDirectory())
                    classPath.add(f);
            }

            // Determine server location of files
            File targetServiceFile;
            // Only the file name is kept; its local directory is dropped, optionally replaced by
            // --subdir.
            if (subdir == null)
                targetServiceFile = new File((new File(serviceFile)).getName());
            else
                targetServiceFile = new File(new File(subdir), (new File(serviceFile)).getName());
            File targetHeaderConf = null;
            if (headerConf != null)
            {
                if (subdir == null)
                    targetHeaderConf = new File((new File(headerConf)).getName());
                else
                    targetHeaderConf = new File(new File(subdir), (new File(headerConf)).getName());
            }
            File targetSerialConf = null;
            if (serialConf != null)
            {
                if (subdir == null)
                    targetSerialConf = new File((new File(serialConf)).getName());
                else
                    targetSerialConf = new File(new File(subdir), (new File(serialConf)).getName());
            }

            //
            // COPY FILES TO SERVER
            //
            if (copy)
            {
                try
                {
                    String etcDir     = "WEB-INF"+File.separator+"etc"+File.separator,
                           libDir     = "WEB-INF"+File.separator+"lib"+File.separator,
                           serviceDir = "services"+File.separator,
                           classesDir = "WEB-INF"+File.separator+"classes"+File.separator;
                    // Service description file(s)
                    configurator.copyFile(new File(serviceFile), serviceDir+(targetServiceFile.toString()));
                    // Header processor configuration file
                    if (targetHeaderConf != null)
                        configurator.copyFile(new File(headerConf), etcDir+targetHeaderConf);
                    // Serializers configuration file
                    if (targetSerialConf != null)
                        configurator.copyFile(new File(serialConf), etcDir+targetSerialConf);
                    // Implementation(s)
                    for (i = 0; i < copyList.size(); i++)
                    {
                        String s = (String)copyList.get(i);
                        debug.debug("Should copy "+s);
                        File f = new File(s);
                        // A name that is not an existing file is treated as a dotted class or
                        // package name. For a.b.C the lookup is a/b/C under each class-path
                        // directory.
                        if (!f.exists())
                        {
                            // Translate a.b.c -> a/b/c
                            s = s.replace('.', File.separatorChar);
                            // Try to locate it under java.class.path
                            int j;
                            for (j = 0; j < classPath.size(); j++)
                            {
                                f = new File((File)classPath.get(j), s);
                                debug.debug("Looking in "+classPath.get(j));
                                // For a package directory, only its own .class files are copied;
                                // subdirectories are not.
                                if (f.exists() && f.isDirectory())
                                {
                                    // Take each class file in directory
                                    String[] fs = f.list();
                                    for (int k = 0; k < fs.length; k++)
                                    {
                                        File f1 = new File(f, fs[k]);
                                        if (!f1.isDirectory() && fs[k].endsWith(".class"))
                                            configurator.copyFile(f1, classesDir+s+File.separator+fs[k]);
                                    }
                                    // The first class-path directory that holds the class or
                                    // package wins.
                                    break;
                                }
                                else
                                {
                                    f = new File((File)classPath.get(j), s+".class");
                                    if (f.exists() && !f.isDirectory())
                                    {
                                        configurator.copyFile(f, classesDir+s+".class");
                                        break;
                                    }
                                }
                            }
                            // j reaches the end only when no directory held it; error then exits.
                            if (j == classPath.size())
                                error("Can't copy "+s+", not found");
                        }
                        else
                        {
                            // Existing files are sorted by type: JARs go to WEB-INF/lib and other
                            // files to services.
                            if (s.endsWith(".jar"))
                                configurator.copyFile(f, libDir+f.getName());
                            else if (s.endsWith(".class"))
                                error("Currently can't copy class files with full path: "+f);
                            else
                                configurator.copyFile(f, serviceDir+f.getName());
                        }
                    }
                }
                catch (IOException e)
                {
                    error("Error copying file: "+e.getMessage());
                }
            }

            //
            // MODIFY ServletDispatcher.conf
            //
            List ddLines = new ArrayList();
            // sd points at /services/, matching where the service file was copied. The leading
            // slash makes rewriteServiceFiles resolve it under the WebApp root.
            ddLines.add(
                "    <adaptor url=\""+serverUrl+"\" " +
                  "sd=\"/services/"+makeUrl(targetServiceFile)+"\"" +
                  (targetHeaderConf == null ? "" :
                    " headers=\""+makeUrl(targetHeaderConf)+"\"") +
                  (targetSerialConf== null ? "" :
                    " serializers=\""+makeUrl(targetSerialConf)+"\"") +">"
            );
            for (i = 0; i < ports.length; i++)
            {
                String s = (String)portMapping.get(ports[i]);
                if (s != null)
                    ddLines.add("        <service portName=\""+ports[i]+"\" " +
                        "IA=\"com.garnetor.soap.ia.Reflection\">"+s+"</service>");
            }
            ddLines.add("    </adaptor>");
            try
            {
                configurator.deploy(ddLines);
                System.out.println("Done");
            }
            catch (DeploymentException e)
            {
                error(e.getMessage());
            }
        }
        else if (operation == UNDEPLOY)
        {
            if (serverUrl == null)
                error("Don't know what to undeploy");
            try
            {
                configurator.undeploy(serverUrl);
                System.out.println("Service removed");
            }
            catch (DeploymentException e)
            {
                error(e.getMessage());
            }
        }
    }

    /**
     * Depending on command line option, determine how to modify server
     * configuration. For simple test, we change server configuration
     * directly through accessing files, but when someone is building
     * new application and the server is at distance, we send modification
     * encoded in a file
     */
    private static abstract class Configurator
    {
        abstract void undeploy(String what) throws DeploymentException;
        abstract void deploy(List dd) throws DeploymentException;
        abstract void copyFile(File src, String relPath) throws IOException;
    }

    private static class DirectConfigurator extends Configurator
    {
        private File serverDir, servletConf;
        DirectConfigurator(String srvDir) throws DeploymentException
        {
            serverDir = new File(srvDir);
            servletConf = new File(srvDir,
                "WEB-INF"+File.separator+"etc"+File.separator+"ServletDispatcher.conf");
            // The config file must exist before any copying starts, so a wrong --dir fails early.
            if (!servletConf.exists())
                throw new DeploymentException("Servlet config file "+servletConf+
                                              " does not exist");
        }
        void undeploy(String what) throws DeploymentException
        {
            List servletConfLines = null;
            try
            {
                servletConfLines = readTextFile(servletConf);
                // A target starting with / is taken as a URL path, anything else as a service file
                // name.
                if (!what.startsWith("/"))
                    removeServiceBySD(servletConfLines, what);
                else
                    removeServiceByURL(servletConfLines, what);
                // The file is rewritten only if the remove succeeded, since a failed remove throws
                // first.
                writeTextFile(servletConf, servletConfLines);
            }
            catch (IOException e)
            {
                throw new DeploymentException("Error accessing config file: "+e.getMessage());
            }
        }
        void deploy(List dd) throws DeploymentException
        {
            try
            {
                List servletConfLines = readTextFile(servletConf);
                mergeService(servletConfLines, dd, false);
                writeTextFile(servletConf, servletConfLines);
            }
            catch (IOException e)
            {
                throw new DeploymentException("Config file read/write error: "+e.getMessage());
            }
        }
        void copyFile(File src, String relPath) throws IOException
        {
            debug.debug("Copying "+src+" to "+relPath);
            InputStream fis = new FileInputStream(src);
            saveFile(fis, new File(serverDir, relPath));
            fis.close();
        }
    }

    private static class ArchiveConfigurator extends Configurator
    {
        private ZipOutputStream zip;// writes file to ZIP
        private byte[] buf = new byte[4096]; // used for reading data from src
        ArchiveConfigurator(String outputFile) throws IOException
        {
            zip = new ZipOutputStream(new FileOutputStream(outputFile));
        }
        void undeploy(String what) throws DeploymentException
        {
            throw new DeploymentException("Undeploy is not supported by archives!");
        }
        void deploy(List dd) throws DeploymentException
        {
            try
            {
                debug.debug("Storing deployment descriptor to ZIP");
                zip.putNextEntry(new ZipEntry("WEB-INF"+File.separator+"etc"+
                                                File.separator+"ServletDispatcher.conf"));
                PrintWriter wrt = new PrintWriter(zip);
                // The adaptor lines are wrapped in a dispatcher element so the archive holds a
                // complete config file.
                wrt.println("<dispatcher>");
                for (int i = 0; i < dd.size(); i++)
                    wrt.println((String)dd.get(i));
                wrt.println("</dispatcher>");
                wrt.flush();
                zip.closeEntry();

                // Finish zip archive
                zip.close();
            }
            catch (IOException e)
            {
                throw new DeploymentException(e.getMessage());
            }
        }
        void copyFile(File src, String relPath) throws IOException
        {
            debug.debug("Storing "+src+" to ZIP as "+relPath);
            // Entry names use the platform separator, as they are built from File.separator.
            zip.putNextEntry(new ZipEntry(relPath));
            // Copy data from src to archive
            InputStream fis = new FileInputStream(src);
            for (int l; (l = fis.read(buf)) != -1;)
                zip.write(buf, 0, l);
            fis.close();
            zip.closeEntry();
        }
    }
}
