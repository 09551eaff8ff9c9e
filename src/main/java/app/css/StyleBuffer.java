/*
 * Base for style holders that either build plain text line by line or keep a CSS declaration list.
 * Text methods write into buffer with CRLF line ends and use lineEnded to track whether the last
 * write was endLine. Declaration methods read and change declarations while keeping its name index
 * in step.
 */
package app.css;

import app.util3.StringUtils;

import java.util.HashMap;

/**
 * Holds either a StringBuilder (kind 1) in buffer or a Declarations list in declarations; the
 * other field stays null, so a text method on a declaration buffer throws NullPointerException,
 * and the reverse.
 */
public abstract class StyleBuffer {
    public final Declarations declarations;

    public final StringBuilder buffer;

    /**
     * True only right after endLine; appendIndented and append2 reset it even though they also end
     * the line with CRLF.
     */
    public boolean lineEnded;

    // kind 1 buffers plain text, any other kind holds css declarations
    public StyleBuffer(int kind) {
        switch (kind) {
            case 1: {
                lineEnded = false;
                StringBuilder sb = new StringBuilder();
                buffer = sb;
                declarations = null;
                sb.setLength(0);
                return;
            }
            default: {
                lineEnded = false;
                Declarations declarations = new Declarations();
                // The index is set here so setDeclaration and removeDeclaration can update it.
                declarations.index = new HashMap<>();
                this.declarations = declarations;
                buffer = null;
                return;
            }
        }
    }


    public static String wrapCdata(String content) {
        return "<![CDATA[" + content + "]]>";
    }

    public void endLine() {
        buffer.append("\r\n");
        lineEnded = true;
    }

    public void appendIndented(int indent, String text) {
        StringBuilder sb = buffer;
        lineEnded = false;
        // Each level adds two spaces, e.g. indent 3 formats "%6s" to six spaces; zero or negative
        // indent adds none.
        if (indent > 0) {
            // two spaces per indent level
            sb.append(String.format("%" + (indent * 2) + "s", ""));
            sb.append(text);
        }
        else {
            sb.append(text);
        }
        sb.append("\r\n");
    }

    public void append2(String text) {
        StringBuilder sb = buffer.append(text);
        lineEnded = false;
        sb.append("\r\n");
    }

    /**
     * Adds a new name at the end of the list, or updates an existing one (found ignoring case) in
     * place. null becomes "", and other values are trimmed.
     */
    public void setDeclaration(String name, String value) {
                Declaration d = declarations.findDeclaration(name);
        if (d == null) {
            d = new Declaration();
            d.name = name;
            d.value = value != null ? value.trim() : "";
            declarations.add(d);
            declarations.index.put(name, d);
        }
        else {
            d.value = value != null ? value.trim() : "";
        }
    }

    public int getIntDeclaration(String name) {
                Declaration d = declarations.findDeclaration(name);
        if (d != null) {
            // Parses what StringUtils.keepDigits leaves of the value; a missing declaration or a
            // NumberFormatException gives 0.
            String value = StringUtils.keepDigits(d.value);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    public void removeDeclaration(String name) {
                Declaration d = declarations.findDeclaration(name);
        if (d != null) {
            declarations.remove(d);
            // The index entry is removed under the name as passed in.
            declarations.index.remove(name);
        }
    }
}
