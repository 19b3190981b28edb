/*
 * Pretty-prints XML by passing characters through a state machine that puts each element, comment
 * and declaration tag on a new line, indented four spaces per open element. Other text is copied
 * as it comes. format runs it once over a string through a StringWriter, and main pipes a file or
 * standard input to standard output. The state and level fields carry the parse position between
 * write calls, so input may arrive in any chunks. flush must be called at the end to emit a '<'
 * still held back.
 */
package com.garnetor.debug;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class SimpleXMLFormatter extends Writer {

    public static String format(String xml) {
        try {
            StringWriter wr = new StringWriter();
            SimpleXMLFormatter swr = new SimpleXMLFormatter(wr);
            swr.write(xml);
            // Without this flush, a trailing '<' held in state 2 would never reach the buffer.
            swr.flush();
            return wr.getBuffer().toString();
        } catch (IOException ioe) {
            // On an IOException the input is returned unformatted.
            return xml;
        }
    }

    private Writer target;

    /**
     * Nesting depth, raised by each start tag and lowered by each end tag or "/>"; indent writes
     * this many four-space units.
     */
    private int level = 0;

    /**
     * 0 copies everything with formatting off, 1 is text, 2 is just after an unwritten '<', 3 to 5
     * track a comment's closing "-->", 6 to 8 a processing instruction, 9 to 12 a tag, and 13 to
     * 15 what follows "<!".
     */
    private int state = 1;

    public SimpleXMLFormatter(Writer target) {
        this.target = target;
    }

    public void close() throws IOException {

        this.target.close();
    }

    public void flush() throws IOException {
        switch (state) {
        // The '<' read in state 2 was never written, so flush writes it; state stays 2.
        case 2:
            this.target.write("<");
            break;
        default:
            break;
        }
        this.target.flush();
    }

    public void write(int c) throws IOException {
        switch (state) {
        case 0:
            target.write(c);
            break;
        case 1:
            if (c == '<') {
                // The '<' is held back until the next character shows which kind of markup starts
                // and whether to indent.
                state = 2;
            } else {
                target.write(c);
            }
            break;
        case 2:
            if (c == '?') {
                target.write("<?");
                // Processing instructions get no newline or indent and leave level unchanged.
                state = 6;
            } else if (c == '!') {
                indent();
                target.write("<!");
                state = 13;
            } else if (c == '/') {
                // Decrementing before indent aligns the end tag with its start tag: in
                // "<a><b/></a>", "<a" is at depth 0, "<b" at 1, and "</a" back at 0.
                level--;
                indent();
                target.write("</");
                state = 9;
            } else if (!Character.isWhitespace((char) c)) {
                indent();
                target.write('<');
                target.write(c);
                level++;
                state = 9;
            }
            break;
        case 13:
            // after "<!": a comment, or a declaration or CDATA section, which ends at the first
            // '>' outside its brackets
            state = (c == '-') ? 4 : (c == '[') ? 15 : 14;
            target.write(c);
            break;
        case 14:
            if (c == '>')
                state = 1;
            else if (c == '[')
                state = 15;
            target.write(c);
            break;
        case 15:
            if (c == ']')
                state = 14;
            target.write(c);
            break;
        case 3:
            if (c == '-')
                state = 4;
            target.write(c);
            break;
        case 4:
            if (c == '-')
                state = 5;
            else
                state = 3;
            target.write(c);
            break;
        case 5:
            if (c == '>')
                state = 1;
            else
                state = 3;
            target.write(c);
            break;
        case 6:
            if (c == '>')
                state = 1;
            else if (c == '\"')
                state = 7;
            else if (c == '\'')
                state = 8;
            target.write(c);
            break;
        case 7:
            if (c == '\"')
                state = 6;
            target.write(c);
            break;
        case 8:
            if (c == '\'')
                state = 6;
            target.write(c);
            break;
        case 9:
            // The quote states 10 and 11 keep a '>' or '/' inside an attribute value from ending
            // the tag.
            if (c == '>')
                state = 1;
            else if (c == '\"')
                state = 10;
            else if (c == '\'')
                state = 11;
            else if (c == '/')
                state = 12;
            target.write(c);
            break;
        case 10:
            if (c == '\"')
                state = 9;
            target.write(c);
            break;
        case 11:
            if (c == '\'')
                state = 9;
            target.write(c);
            break;
        case 12:
            // "/>" closes an empty element, undoing the level++ done at its '<'.
            if (c == '>') {
                target.write(c);
                level--;
                state = 1;
            } else if (!Character.isWhitespace((char) c)) {
                target.write(c);
                state = 9;
            }
            break;
        }
    }

    public void write(char[] buf, int off, int len) throws IOException {
        // Each char goes through write(int), so the state carries across buffer boundaries.
        while (len-- != 0) {
            write(buf[off++]);
        }
    }

    private void indent() throws IOException {
        this.target.write("\n");
        // A negative level, after more end tags than start tags, gives no indent.
        if (level > 0) {
            for (int i = 0; i < level; i++) {
                target.write("    ");
            }
        }

    }

    public void setFormatting(boolean enabled) throws IOException {
        // Flushing first emits any held '<'. Switching on resets to text state and switching off
        // to copy-through, both with level 0; asking for the current mode changes nothing else.
        flush();
        if (!(enabled == (state != 0))) {
            if (enabled) {
                state = 1;
                level = 0;
            } else {
                state = 0;
                level = 0;
            }
        }
    }

    public static void main(String[] args) {
        Writer wrt = new SimpleXMLFormatter(new OutputStreamWriter(System.out));
        Reader rdr;
        if (args.length > 0) {
            if (args[0].equals("--help") || args[0].equals("-h")) {
                System.err.println("Format XML file. Use it in pipe "
                        + "or supply input file as parameter.");
                return;
            }
            try {
                rdr = new FileReader(args[0]);
            } catch (FileNotFoundException fnfe) {
                System.err.println("File not found: " + args[0]);
                return;
            }
        }
        else
            rdr = new InputStreamReader(System.in);
        char[] buffer = new char[4096];
        int len;
        try {
            while ((len = rdr.read(buffer)) != -1)
                wrt.write(buffer, 0, len);
            // flush writes a held '<' and pushes the output to standard output.
            wrt.flush();
        } catch (IOException e) {
            System.err.println("Input/output error");
            e.printStackTrace();
        }
    }
}
