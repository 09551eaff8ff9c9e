/*
 * Handles the response to a platform chapter request. Failures and errors are logged and passed
 * unchanged to the wrapped callback. A successful HTML response is parsed into text blocks, and
 * each block is rewritten into USFM-style lines. The lines are saved gzip-compressed to the path
 * the share manager builds for the document, book and chapter, and then parsed back into the
 * chapter. The wrapped callback is told of success only after the chapter has been refilled. All
 * request context arrives through the constructor and is held in final fields.
 */
package app.books.export;

import android.util.Log;

import app.feed.ChapterShareManager;
import app.markup.AttributeList;
import app.markup.PageParser;
import app.markup.xml.VerseHandlerFactory;
import app.markup2.MarkupConverter;
import app.markup2.ResourceTranscoder;
import app.markup2.TextBlock;
import app.network.AppUtils;
import app.network2.ApiRequestBuilder;
import app.network2.ResponseCallback;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.util3.StringUtils;

import org.renvaren.app.lib.common.c.c_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class PlatformChapterCallback implements ResponseCallback
{
  /**
   * Request context fixed at construction; book, format and chapter pick the output file and the
   * section that onResponseSuccess refills.
   */
  public final BookModel book;
  public final ResponseCallback callback;
  public final ChapterShareManager exporter;
  public final BookDocument format;
  public final Section chapter;
  public final String chapterId;
  public final ApiRequestBuilder utils;
  
  public PlatformChapterCallback(ChapterShareManager exporter, String chapterId, ApiRequestBuilder utils, Section chapter, BookModel book, BookDocument format, ResponseCallback callback)
  {
    this.exporter = exporter;
    this.chapterId = chapterId;
    this.utils = utils;
    this.chapter = chapter;
    this.book = book;
    this.format = format;
    this.callback = callback;
  }
  
  @Override
  public final void onFailure(String message)
  {
    Log.i("AB-Platform", "Platform chapter request failure: " + chapterId + ", message=" + message);
    // Delegates unchanged so the original requester sees the same failure message.
    callback.onFailure(message);
  }
  
  @Override
  public final void onResponseError(String error)
  {
    Log.i("AB-Platform", "Platform chapter request error: " + chapterId + ", error=" + error);
    callback.onResponseError(error);
  }
  
  @Override
  public final void onResponseSuccess(String html)
  {
    Log.i("AB-Platform", "Platform chapter request success: " + chapterId);
    
    Section currentChapter = chapter;
    
    // Convert the response to USFM lines
    int chapterNumber = currentChapter.level;
    
    VerseHandlerFactory parser = new VerseHandlerFactory();
    parser.capacity = chapterNumber;
    parser.parse(html);
    
    ResourceTranscoder data = parser.handler.blocks;
    // A positive quality value from the parsed blocks becomes the chapter marker line, so 3 gives
    // \c 3; zero or a negative value omits the line.
    int language = data.quality;
    
    MarkupConverter converter = new MarkupConverter();
    ArrayList<String> lines = new ArrayList<String>();
    
    if (language > 0)
    {
      String chapterLine = "\\c " + language;
      lines.add(chapterLine);
    }
    
    // The payload must hold TextBlock items; anything else fails with ClassCastException in the
    // loop below.
    @SuppressWarnings("unchecked")
    ArrayList<TextBlock> textBlocks = (ArrayList<TextBlock>)data.payload;
    
    for (TextBlock block : textBlocks)
    {
      String classes = block.classes;
      
      // Blocks with the "e" class are skipped
      if (classes.equals("e"))
        continue;
      
      else
      {
        String text = block.text;
        
        // Blank text still emits the bare marker, so class p gives \p.
        if (StringUtils.isNotBlank(text))
        {
          // The converted text then goes through a fixed sequence of regex passes; each pass uses
          // appendReplacement with quoteReplacement so backslashes and dollar signs in the
          // inserted USFM are taken literally.
          String usfmFormatted = converter.convert(text);
          
          // Reformats links as [text](link)
          Pattern pattern = converter.refPattern;
          Matcher matcher = pattern.matcher(usfmFormatted);
          StringBuffer buffer = new StringBuffer(usfmFormatted.length());
          
          while (matcher.find())
          {
            // Group 1 is the link target and group 2 the shown text, so target a with text b
            // becomes [b](a).
            String link = matcher.group(1);
            String display = matcher.group(2);
            String replacement = "[" + display + "](" + link + ")";
            
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
          }
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Reformats notes
          pattern = converter.notePattern;
          matcher = pattern.matcher(usfmFormatted);
          buffer = new StringBuffer(usfmFormatted.length());
          
          while (matcher.find())
          {
            AttributeList attributes = new AttributeList(matcher.group(1));
            
            String caller = attributes.getValueOrEmpty("caller");
            String category = attributes.getValueOrEmpty("category");
            String style = attributes.getValueOrEmpty("style");
            String noteContent = converter.convert(matcher.group(2));
            String categoryStyle = "";
            
            if (StringUtils.isNotBlank(category))
              categoryStyle = "\\cat " + category + "\\cat* ";
            
            // With style f, caller +, category x and content y this builds \f + \cat x\cat* y\f*;
            // an empty category drops the \cat part.
            String replacement = "\\" + style + " " + caller + " " + categoryStyle + noteContent + "\\" + style + "*";
            
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
          }
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Reformats figure elements to USFM format
          pattern = converter.figurePattern;
          matcher = pattern.matcher(usfmFormatted);
          buffer = new StringBuffer(usfmFormatted.length());
          
          while (matcher.find())
          {
            String description = matcher.group(2);
            AttributeList attributes = new AttributeList(matcher.group(1));
            
            String file = attributes.getValueOrEmpty("file");
            String desc = attributes.getValueOrEmpty("desc");
            String size = attributes.getValueOrEmpty("size");
            String loc = attributes.getValueOrEmpty("loc");
            String ref = attributes.getValueOrEmpty("ref");
            String copy = attributes.getValueOrEmpty("copy");
            
            // Fields are joined with | in the order desc, file, size, loc, copy, matched body,
            // ref; a missing attribute leaves an empty slot so the positions stay fixed.
            String replacement = "\\fig " + desc + "|" + file + "|" + size + "|" + loc + "|" + copy + "|" + description + "|" + ref + "\\fig*";
            
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
          }
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Replaces optional break markers with '//'
          if (usfmFormatted != null)
            usfmFormatted = usfmFormatted.replaceAll("<optbreak\\s*/>", "//");
          else
            usfmFormatted = "";
          
          // Removes any remaining unmatched tags
          pattern = converter.unmatchedPattern;
          matcher = pattern.matcher(usfmFormatted);
          buffer = new StringBuffer(usfmFormatted.length());
          
          while (matcher.find())
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(""));
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Starts each verse marker on a new line
          pattern = converter.versePattern;
          matcher = pattern.matcher(usfmFormatted);
          buffer = new StringBuffer(usfmFormatted.length());
          
          while (matcher.find())
          {
            String verseNumber = matcher.group(1);
            // The newline put before each verse marker is what the later split uses to put each
            // verse on its own output line.
            String replacement = "\n" + "\\v " + verseNumber + " ";
            
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
          }
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Removes verse end tags
          pattern = converter.verseEidPattern;
          matcher = pattern.matcher(usfmFormatted);
          
          // The buffer from the verse pass is cleared and reused here; its contents were already
          // copied into usfmFormatted.
          buffer.setLength(0);
          
          while (matcher.find())
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(""));
          
          matcher.appendTail(buffer);
          usfmFormatted = buffer.toString();
          
          // Splits into lines; the first line carries the block's marker
          ArrayList<String> formattedLines = StringUtils.splitOn(usfmFormatted, '\n', false);
          boolean isFirstLine = true;
          
          for (String formattedLine : formattedLines)
          {
            if (isFirstLine)
            {
              // This tests the whole converted text, not the current line, for a leading verse
              // marker; when it matches, the class marker is written on a line of its own.
              if (usfmFormatted.startsWith("\\v "))
              { // verse text blocks: \v 2 This is scripture text...
                lines.add("\\" + classes);
                lines.add(formattedLine);
              }
              else if (StringUtils.isNotBlank(formattedLine))
              {
                // Otherwise the marker and the first line share one line, so class p with text
                // Hello gives \p Hello; a blank first line gives just \p.
                lines.add("\\" + classes + " " + formattedLine);
              }
              else
                lines.add("\\" + classes);
            }
            else
              lines.add(formattedLine);
            
            // Only the first split line gets the marker; later lines are added as they are.
            isFirstLine = false;
          }
        }
        else
          lines.add("\\" + classes);
      }
    }
    
    // Saves markup to file
    BookModel currentBook = book;
    ChapterShareManager kernel = exporter;
    BookDocument markup = format;
    String filePathAbsolute = kernel.buildFilePath(markup, currentBook, currentChapter);
    
    // When the path is blank or no lines were produced, nothing is written, but the chapter is
    // still refilled and the callback is still told of success.
    if (StringUtils.isNotBlank(filePathAbsolute))
    {
      if (!lines.isEmpty())
      {
        String filePathRelative = filePathAbsolute;
        
        AppUtils.createDirectory(AppUtils.getParentDirectory(filePathRelative));
        
        StringBuilder fileBuilder = new StringBuilder();
        
        for (String line : lines)
          fileBuilder.append(line).append("\n");
        
        // Each line ends with a newline, including the last one.
        String text = fileBuilder.toString();
        
        try
        {
          // The whole text is compressed in memory before any file is opened; finish() writes the
          // gzip trailer, so toByteArray returns a complete stream.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          GZIPOutputStream gos = new GZIPOutputStream(bos);
          
          gos.write(text.getBytes("UTF-8"));
          gos.finish();
          
          byte[] compressed = bos.toByteArray();
          gos.close();
          
          // The compressed bytes are copied to the file in chunks of up to 1024 bytes; the finally
          // block closes the file even if a write throws.
          FileOutputStream stream = new FileOutputStream(filePathRelative);
          
          try
          {
            InputStream inputStream = new ByteArrayInputStream(compressed);
            
            int read;
            byte[] bytes = new byte[1024];
            
            while ((read = inputStream.read(bytes)) != -1)
            {
              // The native library is loaded only on the first chunk seen while the static flag is
              // false.
              if (!c_2.libraryLoaded)
              {
                char[] hexDigits = StringUtils.HEX_DIGITS;
                System.loadLibrary("fntmangr");
                c_2.libraryLoaded = true;
              }
              
              c_2.init(bytes, read);
              stream.write(bytes, 0, read);
            }
          }
          finally
          {
            stream.close();
          }
        }
        catch (IOException e)
        {
          // An IO failure is only printed; parsing and the success callback still go ahead with
          // the lines held in memory.
          e.printStackTrace();
        }
      }   
    }
    
    currentChapter.reset();
    
    // Parses the lines into the chapter
    PageParser markupParser = new PageParser((ReaderSession)kernel.source);
    
    currentChapter.reset();
    markupParser.parse(lines, markup, currentChapter);
    
    // The original HTML, not the USFM, is passed on to the wrapped callback.
    callback.onResponseSuccess(html);
  }
}
