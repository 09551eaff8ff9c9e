/*
 * Turns verse XML into TextBlock entries whose text carries inline verse, note and char markup. A
 * div with a class attribute starts a block in the AnnotationList held in blocks.payload and
 * clears textBuffer. The div's end tag stores the accumulated buffer as that block's text. Each
 * span start flushes pending text, writes an opening tag and pushes a kind onto spanStack. The
 * matching span end pops that kind to decide whether to keep the inner text and which closing tag
 * to write, so start and end calls must arrive paired and in document order.
 */
package app.markup.xml;

import app.markup2.ResourceTranscoder;
import app.markup2.TextBlock;

import app.annotations.AnnotationList;
import app.util3.StringUtils;

import xml.XmlElementHandler;

import java.util.AbstractCollection;
import java.util.ArrayDeque;

import org.xml.sax.Attributes;

/*
* Verse XML handler implementation.
 */
public final class VerseXmlHandler extends XmlElementHandler {
    public TextBlock currentBlock = null;
    public final ResourceTranscoder blocks;
    public final StringBuilder textBuffer;
    public final ArrayDeque<String> spanStack;

    public VerseXmlHandler(int capacity) {
        this.blocks = new ResourceTranscoder(capacity);
        this.textBuffer = new StringBuilder();
        spanStack = new ArrayDeque<>();
    }

    /*
    * Strip "yv-" prefixed classes
     */
    public static String stripYvPrefixes(String str) {
        StringBuilder classBuilder = new StringBuilder();

        // Splits the trimmed value on runs of whitespace, drops tokens that begin with "yv-", and
        // joins the rest with single spaces, e.g. "yv-v  p q1" gives "p q1".
        for (String clazz : str.trim().split("\\s+")) {
            if (!clazz.startsWith("yv-")) {
                if (classBuilder.length() > 0) {
                    classBuilder.append(' ');
                }
                classBuilder.append(clazz);
            }
        }

        return classBuilder.toString();
    }

    /*
    * Handles the end of an element.
     */
    @Override
    public final void onElementEnd(String tag, String text) {
        if (tag.equals("div")) {
            // A div without a class never set currentBlock, so its end tag writes nothing. After a
            // block closes, currentBlock is null until the next classed div starts one.
            if (this.currentBlock != null) {
                this.textBuffer.append(text);
                this.currentBlock.text = this.textBuffer.toString();
                this.currentBlock = null;
            }
        } else if (tag.equals("span")) {
            // Pops in step with the push in onElementStart. "Ignore" spans lose their inner text.
            String copy = spanStack.isEmpty() ? "" : spanStack.pop();
            if (!"ignore".equals(copy)) {
                textBuffer.append(text);

                if ("note".equals(copy)) {
                    textBuffer.append("</note>");
                } else {
                    textBuffer.append("</char>");
                }
            }
        }
    }

    /*
    * Handles the start of an element.
     */
    @Override
    public final void onElementStart(String tag, Attributes attrs) {
        if (tag.equals("div")) {
            String classAttr = attrs.getValue("class");
            if (classAttr != null) {
                String classes = stripYvPrefixes(classAttr);
                // The cast holds because the capacity constructor of ResourceTranscoder fills
                // payload with an AnnotationList.
                AbstractCollection blockList = (AnnotationList) this.blocks.payload;
                TextBlock block = new TextBlock(classes);
                blockList.add(block);
                currentBlock = block;
                this.textBuffer.setLength(0);
            }
        } else if (tag.equals("span")) {
            String classAttr = attrs.getValue("class");
            String content = text.toString();
            // Blank pending text shrinks to one space when it is non-empty and stays empty
            // otherwise. This keeps word spacing without copying layout whitespace.
            if (!StringUtils.isNotBlank(content)) {
                content = content != null && !content.isEmpty() ? " " : "";
            }

            textBuffer.append(content);
            if (classAttr != null) {
                if (classAttr.equals("yv-v")) {
                    String verseNum = attrs.getValue("v");
                    textBuffer.append("<verse number=\"").append(verseNum).append("\" style=\"v\"/>");
                    // The verse number goes into the attribute, and the "ignore" entry makes the
                    // span's own label text drop at its end tag.
                    spanStack.push("ignore");
                } else if (classAttr.equals("yv-vlbl")) {
                    spanStack.push("ignore");
                } else if (classAttr.equals("yv-n f")) {
                    textBuffer.append("<note caller=\"+\" style=\"f\">");
                    spanStack.push("note");
                } else if (classAttr.equals("yv-n x")) {
                    textBuffer.append("<note caller=\"+\" style=\"x\">");
                    spanStack.push("note");
                } else {
                    String styleClass = stripYvPrefixes(classAttr);
                    textBuffer.append("<char style=\"").append(styleClass).append("\">");
                    spanStack.push("char");
                }
            } else {
                // A span with no class writes no opening tag, and its "ignore" entry drops its
                // inner text and closing tag.
                spanStack.push("ignore");
            }
            // Clears the collected text after copying it into textBuffer, so it is not appended a
            // second time at the next element event.
            text.setLength(0);
        }
    }
}
