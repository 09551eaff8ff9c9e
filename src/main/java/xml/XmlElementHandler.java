/*
 * Tracks open element names on a stack during a SAX parse and calls subclass hooks at each start
 * and end tag with the text collected since the previous tag.
 */
package xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlElementHandler extends DefaultHandler {
    public final StringBuilder text = new StringBuilder();
    public final ArrayList<String> elementStack = new ArrayList<>();
    /**
     * Index of the innermost open element in elementStack; -1 before the first tag.
     */
    public int depth = -1;
    
    public abstract void onElementStart(String qName, Attributes attributes);
    public abstract void onElementEnd(String qName, String text);
    
    public final String currentElement() {
        // Returns the enclosing element: inside <a><b>, depth is 1 and this gives "a"; at the root
        // it gives "".
        return depth >= 1 ? elementStack.get(depth - 1) : "";
    }
    
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        elementStack.add(qName);
        depth++;
        onElementStart(qName, attributes);
        text.setLength(0);
    }
    
    @Override
    public final void endElement(String uri, String localName, String qName) {
        // Text is cleared at each tag, so for <p>x<b>y</b>z</p> the end of p receives only "z".
        onElementEnd(elementStack.get(depth), text.toString());
        text.setLength(0);
        elementStack.remove(depth);
        depth--;
    }
    
    @Override
    public final void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
    
    @Override
    public void startDocument() {}
    
    @Override
    public void endDocument() {}
}
