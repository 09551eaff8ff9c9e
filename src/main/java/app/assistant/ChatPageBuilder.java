/*
 * Builds the assistant chat page as one HTML string: a head whose style element holds the reader
 * stylesheet plus chat-specific rules, and a body with a reference, heading, chat log, input
 * controls, optional footer and one inline script. buildChatPage sets the order, calling
 * writeChatHead, writeChatControls and the four script writers, all of which append to the
 * inherited output buffer. The generated JavaScript keeps a currentResponseId that decides which
 * response div receives streamed text. It also toggles a busy state on the send button and reports
 * questions and stop requests through openAssistantLink as ASSISTANT-ASK- and ASSISTANT-STOP
 * links.
 */
package app.assistant;

import app.captions.LanguageList;
import app.css.CssRule;
import app.css.StyleBuffer;
import app.css.Stylesheet;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;
import app.util3.Translator;

import org.renvaren.app.lib.common.ai.AIManager;

public final class ChatPageBuilder extends BaseHtmlWriter {

   /**
    * Supplies the reader settings used for styling and the first panel book used to format the
    * reference line.
    */
   public final ReaderSession session;
   /**
    * May be null; every use in this class checks it first. Without it the page gets an empty
    * heading, the translated placeholder and no footer.
    */
   public final AssistantManager assistant;

   // constructor

   public ChatPageBuilder(ReaderSession aContext, AssistantManager aManager) {
      super();
      session = aContext;
      assistant = aManager;
   }

   // public methods

   public static String wrapResponse(String html) {
      String whiteSpace = "<span class=\"assistant-cursor\" id=\"cursor\"></span>";
      // Blank input yields the cursor alone, so a pending response still shows it.
      if (StringUtils.isBlank(html)) {
         return whiteSpace;
      }

      String cursorHtml = whiteSpace;
      String first;
      String last;
      if (html.endsWith("</ul>")) {
         // lastIndexOf finds the last closing li anywhere, including one inside a nested list.
         int whiteSpaceStart = html.lastIndexOf("</li>");
         // A list with no closing li gets the cursor after the closing ul instead.
         if (whiteSpaceStart < 0) {
            return html + cursorHtml;
         }
         first = html.substring(0, whiteSpaceStart);
         last = html.substring(whiteSpaceStart);
      }
      else if (html.endsWith("</div>")) {
         int whiteSpaceStart = html.lastIndexOf("</div>");
         if (whiteSpaceStart < 0) {
            return html + cursorHtml;
         }
         first = html.substring(0, whiteSpaceStart);
         last = html.substring(whiteSpaceStart);
      }
      else {
         return html + cursorHtml;
      }
      return TextFormat.concat(first, cursorHtml, last);
   }

   /**
    * Replaces ampersands first so the entities produced by the later replacements are not escaped
    * again; for example "a<b" becomes "a&lt;b" rather than "a&amp;lt;b". Null yields an empty
    * string, and only these four characters are changed.
    */
   public static String escapeHtml(String text) {
      if (text == null) {
         return "";
      }
      String result = text.replace("&", "&amp;");
      result = result.replace("<", "&lt;");
      result = result.replace(">", "&gt;");
      result = result.replace("\"", "&quot;");
      return result;
   }

   /**
    * Falls back to the translated "Assistant_Chat_Placeholder" when there is no assistant or the
    * "chat-hint" text is blank. The result is escaped because writeChatControls puts it inside a
    * double-quoted attribute.
    */
   public final String getChatPlaceholder(String language) {
      String text;
      AssistantManager temp = assistant;
      if (temp != null) {
         text = temp.getSection("chat-hint").getTextOrDefault(language);
      }
      else {
         text = "";
      }
      if (StringUtils.isBlank(text)) {
         text = Translator.INSTANCE.translate("Assistant_Chat_Placeholder");
      }
      return escapeHtml(text);
   }

   /**
    * Renders the whole page and returns it. A non-standalone chat on a reference whose
    * startChapter is 0 gets only a translated introduction message, with no chat log, controls or
    * scripts; every other case gets the full chat layout. standaloneChat also chooses which
    * assistant section supplies the heading.
    */
   public final String buildChatPage(ScriptureReference reference, String question, boolean standaloneChat) {
      String language = this.language;
      begin();
      writeChatHead();
      openBody("assistant-chat");
      // reference may be null here; the full layout then omits the reference line.
      if (!standaloneChat && reference != null && reference.startChapter == 0) {
         String text = Translator.INSTANCE.translate("Assistant_Introduction_Chapter_Message");
         writeLine(renderBlock("assistant-message", null, text));
      }
      else {
         if (reference != null) {
            writeLine(renderBlock("assistant-reference", null, ReaderSession.formatReference(session.getFirstPanelBook(), reference, true, true)));
         }
         // The heading block is written even when empty, which happens when there is no assistant.
         String heading = "";
         AssistantManager manager2 = assistant;
         if (manager2 != null) {
            if (standaloneChat) {
               heading = manager2.getSection("chat-standalone-heading").getTextOrDefault(language);
            }
            else {
               heading = manager2.getSection("chat-task-title").getTextOrDefault(language);
            }
         }
         writeLine(renderBlock("assistant-heading", null, heading));
         writeLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
         // The question is user text placed into the HTML, so it is escaped before rendering.
         if (StringUtils.isNotBlank(question)) {
            writeLine(renderBlock("assistant-chat-question", null, escapeHtml(question)));
         }
         // initialText is empty here, so initialResult is the formatted form of an empty string.
         // The cursor is wrapped into it only when a question was supplied, showing that an answer
         // is pending.
         String initialText = "";
         String initialResult = AIManager.formatMarkdownAsHtml(initialText);
         if (StringUtils.isNotBlank(question) || StringUtils.isNotBlank(initialText)) {
            initialResult = wrapResponse(initialResult);
         }
         // The id "response" matches the default currentResponseId in writeResponseScript, so the
         // first streamed text lands here.
         writeLine(renderBlock("assistant-response", "response", initialResult));
         writeLine("</div>");
         String placeholderText = getChatPlaceholder(language);
         writeLine("<div class=\"assistant-chat-controls\" id=\"assistant-chat-controls\">");
         writeChatControls(placeholderText);
         // The footer appears only when the "chat-footer" feature flag is on and its text for the
         // language is not blank. Its id "footer" is what addChatQuestion and showFooter look up
         // to hide or show it.
         if (manager2 != null && manager2.features.getBoolean("chat-footer")) {
            String text = manager2.chatFooters.getTextOrDefault(language);
            if (StringUtils.isNotBlank(text)) {
               writeLine(renderBlock("assistant-chat-footer", "footer", text));
            }
         }
         writeLine("</div>");
         // All four script writers share one script element, so functions declared by one are
         // callable from the others; preventAssistantClick and openAssistantLink come from
         // writeTaskScript.
         writeLine("<script>");
         writeTaskScript();
         writeButtonScript();
         writeResponseScript();
         writeChatScript();
         writeLine("</script>");
      }
      closeBody();
      closeHtml();
      return output.toString();
   }

   /**
    * Writes the input bar inside the controls div opened by buildChatPage. placeholder goes into a
    * double-quoted attribute as given, so the caller must pass already escaped text. The button
    * holds both a send and a stop icon, and the busy rules in writeChatHead show one at a time.
    * The ids assistant-query and assistant-send are what the chat script binds to.
    */
   public final void writeChatControls(String placeholder) {
      writeLine("<div class=\"assistant-input-bar\" id=\"assistant-input-bar\">");
      writeLine("<div class=\"assistant-input-wrapper\" id=\"assistant-input-wrapper\">");
      writeLine("<input class=\"assistant-input\" id=\"assistant-query\" type=\"text\" placeholder=\"" + placeholder + "\"/>");
      writeLine("<div class=\"assistant-send-button\" id=\"assistant-send\" role=\"button\" aria-label=\"Send\" title=\"Send\">");
      writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-send\" aria-hidden=\"true\" focusable=\"false\">");
      writeLine("    <path d=\"M2 21l21-9L2 3v7l15 2-15 2z\"/>");
      writeLine("  </svg>");
      writeLine("  <svg viewBox=\"0 0 24 24\" class=\"assistant-send-icon assistant-send-icon-stop\" aria-hidden=\"true\" focusable=\"false\">");
      writeLine("    <rect x=\"4\" y=\"4\" width=\"16\" height=\"16\" rx=\"2\"/>");
      writeLine("  </svg>");
      writeLine("</div>");
      writeLine("</div>");
      writeLine("</div>");
   }

   /**
    * Writes the head with charset, viewport, title and a single style element. Font faces and the
    * settings stylesheet come first, then the extra rules built here, then the blink keyframes.
    */
   public final void writeChatHead() {
      openHead();

      writeCharset();
      writeViewport();
      writeLine("<title>Assistant</title>");

      writeLine("<style type=\"text/css\">");

      ReaderSettings settings = session.readerSettings;
      writeFontFaces(settings.speechSettings, "", output);

      // text size

      if (settings.portraitTextSize > 0) {
         StyleBuffer rule = settings.styleSheet.findRule("body.assistant-tasks");
         if (rule != null) {
            rule.setDeclaration("font-size", settings.portraitTextSize + "px");
         }
         rule = settings.styleSheet.findRule("body.assistant-response");
         if (rule != null) {
            rule.setDeclaration("font-size", settings.portraitTextSize + "px");
         }
         rule = settings.styleSheet.findRule("body.assistant-chat");
         if (rule != null) {
            rule.setDeclaration("font-size", settings.portraitTextSize + "px");
         }
      }

      // stylesheet

      LanguageList fonts = settings.fontRegistry;
      String presetName = settings.getPresetName();
      int source;
      // format == 3 selects source 2 and any other format selects source 1; the value is passed to
      // every render call in this method.
      if (format == 3) {
         source = 2;
      }
      else {
         source = 1;
      }
      for (CssRule rule : settings.styleSheet) {
         // Rules whose selector starts with "ui." and rules with a blank selector are left out of
         // the page.
         if (!rule.selector.startsWith("ui.") && StringUtils.isNotBlank(rule.selector)) {
            writeLine(rule.render(fonts, presetName, source, clearScratch()));
         }
      }

      // additional CSS

      Stylesheet temp = new Stylesheet();
      Stylesheet able = temp;
      // The visible and hidden classes are what the page scripts assign to show or hide the
      // cursor, footer, buttons and chat controls.
      able.addDeclarations(".visible", "display: block;");
      able.addDeclarations(".hidden", "display: none;");

      // The controls are fixed to the bottom of the viewport. The padding-bottom rule for
      // task-chat-active bodies leaves 90px, so the last response is not covered once
      // showTaskChatControls turns the controls on.
      able.addDeclarations("div.assistant-chat-controls", "position:fixed; left:0; right:0; bottom:0; display:flex; flex-direction:column; background-color:AssistantBackgroundColor; box-shadow:0 -2px 6px ToolbarShadowColor;");
      able.addDeclarations("div.assistant-chat-controls.hidden", "display:none;");
      able.addDeclarations("body.assistant-response.task-chat-active", "padding-bottom:90px;");

      able.addDeclarations("div.assistant-input-bar", "padding:12px 4%; display:flex; align-items:center;");
      able.addDeclarations("div.assistant-input-wrapper", "flex:1; position:relative; display:flex; align-items:center;");
      // The right padding of 44px keeps typed text clear of the 32px send button placed 8px from
      // the wrapper's right edge, which takes up 40px.
      able.addDeclarations("input.assistant-input", "width:100%; font-size:90%; padding:10px 44px 10px 12px; border-radius:16px; border:1px solid; border-color:DividerColor; box-sizing:border-box;");
      able.addDeclarations("input.assistant-input:focus", "outline:none; border-color:HintColor; box-shadow:none;");

      // Added only when the settings stylesheet has no footer rule of its own, so a configured one
      // is not overridden.
      if (settings.styleSheet.findRule("div.assistant-chat-footer") == null) {
         able.addDeclarations("div.assistant-chat-footer", "font-size:70%; color:AssistantHintTextColor; margin-top:0; padding:4px 5% 10px 5%; background-color:transparent; text-align:center;");
      }
      able.addDeclarations("div.assistant-send-button", "position:absolute; right:8px; top:50%; transform:translateY(-50%); width:32px; height:32px; border-radius:16px; display:flex; align-items:center; justify-content:center; cursor:pointer; user-select:none; color:AssistantButtonTextColor; background-color:AssistantButtonColor; box-shadow:0 0 5px -1px ToolbarShadowColor;");
      able.addDeclarations(".assistant-send-button .assistant-send-icon", "width: 18px; height: 18px; fill: currentColor;");
      able.addDeclarations(".assistant-send-button .assistant-send-icon-stop", "display: none;");
      // setAssistantSendState adds or removes the busy class, and these rules swap the send icon
      // for the stop icon while busy.
      able.addDeclarations(".assistant-send-button.busy .assistant-send-icon-send", "display: none;");
      able.addDeclarations(".assistant-send-button.busy .assistant-send-icon-stop", "display: inline;");

      able.addDeclarations("hr.assistant-response-hr", "border:none; border-top:1px solid; border-color:DividerColor; margin:0.8em 0;");
      // The cursor is a small filled square in TextColor, animated by the blink keyframes written
      // after the loop.
      able.addDeclarations(".assistant-cursor", "display:inline-block; width:0.7em; height:0.7em; font-weight:bold; background-color:TextColor; margin-left:0.2em; margin-right:0.2em; animation:blink 1.5s infinite;");
      for (CssRule rule : able) {
         writeLine(rule.render(fonts, presetName, source, clearScratch()));
      }

      // output

      writeLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }");
      writeLine("</style>");

      closeHead();
      writeLine("");
   }

   /**
    * Writes a click handler for elements with class assistant-button. From the clicked node it
    * climbs parent nodes to the first one with a non-empty id and sends that id through
    * openAssistantLink. The handlers are attached in window.onload, which replaces any earlier
    * onload function, while writeChatScript uses addEventListener for load, so both run.
    */
   public final void writeButtonScript() {
      writeLine("function onClickButton(e) {");
      writeLine("    preventAssistantClick(e);");
      writeLine("    var target = e.target;");
      writeLine("    while (target.id == '') { target = target.parentNode; }");
      writeLine("    openAssistantLink(target.id);");
      writeLine("}");
      writeLine("");
      writeLine("window.onload = function () {");
      writeLine("    els = document.getElementsByClassName('assistant-button');");
      writeLine("");
      writeLine("    for (var i = 0; i < els.length; i++) {");
      writeLine("        els[i].addEventListener('click', onClickButton, false);");
      writeLine("    }");
      writeLine("");
      writeLine("}");
   }

   /**
    * Writes the chat interaction script. sendAssistantQuery is bound to the send button click and
    * to the Enter key. It reports a trimmed, non-empty question as ASSISTANT-ASK- followed by the
    * URI-encoded text, or sends ASSISTANT-STOP while the button is busy. addChatQuestion adds a
    * new exchange to the log, and nothing in the scripts written here calls it.
    */
   public final void writeChatScript() {
      String text;

      writeLine("function addChatQuestion(text) {");
      text = "    var log = document.getElementById('chat-log');";
      writeLine(text);
      writeLine("    if (!log) { return; }");
      writeLine("");
      // The old cursor is removed first because the new response div carries another span with id
      // cursor, and getElementById must find only the new one.
      writeLine("    var cursorEl = document.getElementById('cursor');");
      writeLine("    if (cursorEl && cursorEl.parentNode) {");
      writeLine("        cursorEl.parentNode.removeChild(cursorEl);");
      writeLine("    }");
      writeLine("");
      writeLine("    var questionDiv = document.createElement('div');");
      writeLine("    questionDiv.className = 'assistant-chat-question';");
      // textContent places the question as plain text, so it needs no escaping here, unlike the
      // initial question on the Java side.
      writeLine("    questionDiv.textContent = text;");
      writeLine("");
      writeLine("    var responseDiv = document.createElement('div');");
      writeLine("    responseDiv.className = 'assistant-response';");
      // A millisecond timestamp gives each response div its own id. Pointing currentResponseId at
      // it makes setResponseHtml and addTextToResponse write into this exchange instead of earlier
      // ones.
      writeLine("    var responseId = 'response-' + new Date().getTime();");
      writeLine("    responseDiv.id = responseId;");
      writeLine("    responseDiv.innerHTML = '<span class=\"assistant-cursor\" id=\"cursor\"></span>';");
      writeLine("");
      writeLine("    log.appendChild(questionDiv);");
      writeLine("    log.appendChild(responseDiv);");
      writeLine("");
      writeLine("    currentResponseId = responseId;");
      writeLine("");
      writeLine("    var footer = document.getElementById('footer');");
      writeLine("    if (footer) {");
      writeLine("        setAssistantFooterVisible(footer, false);");
      writeLine("    }");
      writeLine("");
      writeLine("    var input = document.getElementById('assistant-query');");
      writeLine("    if (input) { input.value = ''; }");
      // Marks the button busy so the next click sends a stop request, then scrolls to show the new
      // exchange.
      writeLine("    setAssistantSendState(true);");
      writeLine("");
      writeLine("    window.scrollTo(0, document.body.scrollHeight);");
      writeLine("}");
      writeLine("");
      writeLine("function sendAssistantQuery(e) {");
      writeLine("    preventAssistantClick(e);");
      writeLine("    var sendButton = document.getElementById('assistant-send');");
      // While busy, a click or Enter stops the running answer instead of sending the input.
      writeLine("    if (sendButton && sendButton.classList.contains('busy')) {");
      writeLine("        openAssistantLink('ASSISTANT-STOP');");
      writeLine("        return;");
      writeLine("    }");
      writeLine("    var input = document.getElementById('assistant-query');");
      writeLine("    if (!input) { return; }");
      writeLine("    var text = input.value.trim();");
      writeLine("    if (text.length == 0) { return; }");
      text = "    openAssistantLink('ASSISTANT-ASK-' + encodeURIComponent(text));";
      writeLine(text);
      writeLine("}");
      writeLine("");
      writeLine("function isAssistantEnterKey(e) {");
      // Checks key, keyCode and which, so a browser that exposes only one of them still recognizes
      // Enter.
      writeLine("    return e && (e.key === 'Enter' || e.keyCode === 13 || e.which === 13);");
      writeLine("}");
      writeLine("");
      writeLine("function bindAssistantChatControls() {");
      writeLine("    var sendButton = document.getElementById('assistant-send');");
      writeLine("    if (sendButton) {");
      writeLine("        sendButton.addEventListener('click', sendAssistantQuery, false);");
      writeLine("    }");
      writeLine("    var input = document.getElementById('assistant-query');");
      writeLine("    if (input) {");
      writeLine("        input.addEventListener('keydown', function (e) {");
      writeLine("            if (isAssistantEnterKey(e)) {");
      writeLine("                e.preventDefault();");
      writeLine("                e.stopPropagation();");
      writeLine("                sendAssistantQuery(e);");
      writeLine("            }");
      writeLine("        });");
      writeLine("    }");
      writeLine("}");
      writeLine("");
      writeLine("window.addEventListener('load', function () {");
      writeLine("    bindAssistantChatControls();");
      writeLine("});");
   }

   /**
    * Writes the two helpers the other scripts depend on. openAssistantLink hands the url to
    * window.java.onClick when the page has that object and otherwise navigates to the url.
    * preventAssistantClick tolerates a missing event.
    */
   public final void writeTaskScript() {
      writeLine("function preventAssistantClick(e) {");
      writeLine("    if (!e) { return; }");
      writeLine("    e.preventDefault();");
      writeLine("    e.stopPropagation();");
      writeLine("}");
      writeLine("");
      writeLine("function openAssistantLink(url) {");
      writeLine("    if (window.java && window.java.onClick) {");
      writeLine("        window.java.onClick(url);");
      writeLine("    }");
      writeLine("    else {");
      writeLine("        window.location.href = url;");
      writeLine("    }");
      writeLine("}");
      writeLine("");
   }

   /**
    * Writes the response-streaming functions. currentResponseId falls back to 'response' whenever
    * it is undefined or empty. Both setResponseHtml and addTextToResponse rewrite the whole
    * innerHTML and then put the cursor back at getCursorTarget's position.
    */
   public final void writeResponseScript() {
      writeLine("var currentResponseId = 'response';");
      writeLine("function setResponseHtml(html) {");
      writeLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
      writeLine("    var divElement = document.getElementById(responseId);");
      writeLine("    if (divElement) {");
      writeLine("        divElement.innerHTML = html;");
      writeLine("        addCursorToResponse(divElement);");
      writeLine("    }");
      writeLine("}");
      writeLine("");
      writeLine("function addCursorToResponse(container) {");
      writeLine("    removeCursor();");
      writeLine("    var cursorElement = document.createElement('span');");
      writeLine("    cursorElement.className = 'assistant-cursor';");
      writeLine("    cursorElement.id = 'cursor';");
      writeLine("    getCursorTarget(container).appendChild(cursorElement);");
      writeLine("}");
      writeLine("");
      // Picks the last element child, or the last li of a trailing ul, which is the same placement
      // wrapResponse uses on the Java side. getElementsByTagName also counts nested items, so the
      // last li in document order wins.
      writeLine("function getCursorTarget(container) {");
      writeLine("    var target = container.lastElementChild || container;");
      writeLine("    if (target.tagName && target.tagName.toLowerCase() == 'ul') {");
      writeLine("        var items = target.getElementsByTagName('li');");
      writeLine("        if (items.length > 0) {");
      writeLine("            target = items[items.length - 1];");
      writeLine("        }");
      writeLine("    }");
      writeLine("    return target;");
      writeLine("}");
      writeLine("");
      writeLine("function addTextToResponse(text, fromEnd) {");
      writeLine("    var responseId = (typeof currentResponseId !== 'undefined' && currentResponseId) ? currentResponseId : 'response';");
      writeLine("    var divElement = document.getElementById(responseId);");
      writeLine("    if (divElement) {");
      // The cursor is taken out before reading innerHTML so it is not copied into the middle of
      // the text. With "Hi" shown and " there" arriving, the div becomes "Hi there" with one
      // cursor at the end.
      writeLine("        removeCursor();");
      writeLine("        var content = divElement.innerHTML;");
      writeLine("        setResponseHtml(content + text);");
      writeLine("    }");
      writeLine("}");
      writeLine("");
      writeLine("function removeCursor() {");
      writeLine("    var cursorElement = document.getElementById('cursor');");
      writeLine("    if (cursorElement && cursorElement.parentNode) {");
      writeLine("        cursorElement.parentNode.removeChild(cursorElement);");
      writeLine("    }");
      writeLine("}");
      writeLine("");
      writeLine("function setAssistantFooterVisible(footer, visible) {");
      writeLine("    if (!footer) { return; }");
      // Keeps only the base footer class and replaces every other class with visible or hidden, so
      // any extra classes on the footer are dropped.
      writeLine("    var footerClass = footer.className.indexOf('assistant-chat-footer') >= 0 ? 'assistant-chat-footer' : 'assistant-footer';");
      writeLine("    footer.className = footerClass + (visible ? ' visible' : ' hidden');");
      writeLine("}");
      writeLine("");
      writeLine("function showFooter() {");
      // When follow-up chat is active, the buttons and footer stay hidden and only the cursor and
      // busy state are cleared.
      writeLine("    if (isTaskFollowUpChatActive()) {");
      writeLine("        hideCursor();");
      writeLine("        return;");
      writeLine("    }");
      writeLine("    var divElement = document.getElementById('buttons');");
      writeLine("    if (divElement) {");
      writeLine("        divElement.className = 'assistant-buttons visible';");
      writeLine("    }");
      writeLine("    var divElement = document.getElementById('footer');");
      writeLine("    if (divElement) {");
      writeLine("        setAssistantFooterVisible(divElement, true);");
      writeLine("    }");
      writeLine("    hideCursor();");
      writeLine("}");
      writeLine("function isTaskFollowUpChatActive() {");
      writeLine("    var controls = document.getElementById('assistant-chat-controls');");
      // Active means the controls carry data-task-follow-up="true" and their class does not
      // contain hidden.
      writeLine("    return controls && controls.getAttribute('data-task-follow-up') == 'true' && controls.className.indexOf('hidden') < 0;");
      writeLine("}");
      writeLine("function showTaskChatControls() {");
      writeLine("    var buttons = document.getElementById('buttons');");
      writeLine("    if (buttons) {");
      writeLine("        buttons.className = 'assistant-buttons hidden';");
      writeLine("    }");
      writeLine("    var footer = document.getElementById('footer');");
      writeLine("    if (footer) {");
      writeLine("        setAssistantFooterVisible(footer, false);");
      writeLine("    }");
      writeLine("    var controls = document.getElementById('assistant-chat-controls');");
      writeLine("    if (controls) {");
      // Resetting the class removes hidden, which shows the controls. The indexOf check keeps
      // task-chat-active from being added twice, and that class turns on the extra bottom padding.
      writeLine("        controls.className = 'assistant-chat-controls';");
      writeLine("    }");
      writeLine("    if (document.body.className.indexOf('task-chat-active') < 0) {");
      writeLine("        document.body.className = document.body.className + ' task-chat-active';");
      writeLine("    }");
      writeLine("    var input = document.getElementById('assistant-query');");
      writeLine("    if (input) { input.focus(); }");
      writeLine("}");
      writeLine("function hideCursor() {");
      writeLine("    var divElement = document.getElementById('cursor');");
      writeLine("    if (divElement) {");
      // The cursor is hidden by class rather than removed, so removeCursor and addChatQuestion can
      // still find it by id.
      writeLine("        divElement.className = 'hidden';");
      writeLine("    }");
      writeLine("    setAssistantSendState(false);");
      writeLine("}");
      // Toggles the busy class that swaps the icons, and switches the label and title between Stop
      // and Send; the call does nothing when the page has no send button.
      writeLine("function setAssistantSendState(isBusy) {");
      writeLine("    var sendButton = document.getElementById('assistant-send');");
      writeLine("    if (!sendButton) { return; }");
      writeLine("    if (isBusy) {");
      writeLine("        sendButton.classList.add('busy');");
      writeLine("        sendButton.setAttribute('aria-label', 'Stop');");
      writeLine("        sendButton.setAttribute('title', 'Stop');");
      writeLine("    }");
      writeLine("    else {");
      writeLine("        sendButton.classList.remove('busy');");
      writeLine("        sendButton.setAttribute('aria-label', 'Send');");
      writeLine("        sendButton.setAttribute('title', 'Send');");
      writeLine("    }");
      writeLine("}");
   }
}
