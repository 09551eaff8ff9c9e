/*
 * Renders a quiz screen as one HTML string. buildPage writes the shared head through
 * writeQuizPage, then picks the keypad, intro, question or score body from the quiz state and the
 * page number. The head holds the style sheet and the script that the generated elements call.
 * Colours in the style sheet come from the font registry for the current preset, with literal
 * fallbacks, and are followed by the configured style rules. Generated elements reach the reader
 * only through Q- command strings, sent by the script or carried as the id of a quiz-button div;
 * every writer appends to the inherited output, which buildPage returns after closeHtml().
 */
package app.quiz;

import app.css.CssRule;
import app.feed.TextFormat;
import app.html.HtmlRenderer;
import app.html.TextFormatter;
import app.captions.LanguageList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;
import app.util3.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a quiz page: a head with the style sheet built from the reader's colour preset and style
 * rules, plus the script the quiz buttons, timer and header call into.
 */
final public class QuizHtmlPage extends TextFormatter {

    /**
     * The same session is passed to the superclass; writeQuizPage reads its readerSettings for
     * fonts, colours and style rules.
     */
    public final ReaderSession session;
    /**
     * Supplies localized digits, the next section, the text direction and the page's language for
     * answer matching.
     */
    public final BookModel book;
    /**
     * The quiz's own document: its displayTitle or pageLabel becomes the title, and it is passed
     * to localizeDigits and nextSection.
     */
    public final BookDocument page;
    /**
     * Raw list read only by answerMarkup, which casts each element to String; while it is null no
     * answer is ever matched.
     */
    public List acceptedAnswers;

    public QuizHtmlPage(ReaderSession session, BookModel book, BookDocument page) {

        super(session);
        this.session = session;
        this.book = book;
        this.page = page;
    }

    // Keeps punctuation attached to the preceding word with a non-breaking space.
    final public String cleanText(String str) {
        // Each step runs only when its text is present. replaceAll takes a regular expression, so
        // the question mark is escaped in its pattern. A null str throws at the first contains.
        if (str.contains("~")) str = str.replaceAll("~", spaceEntity);
        if (str.contains("\u00a0")) str = str.replaceAll("\u00a0", spaceEntity);
        // Example: "Vraiment ?" becomes "Vraiment" + spaceEntity + "?", and "« oui »" gets
        // spaceEntity inside both guillemets.
        if (str.contains("« ")) str = str.replaceAll("« ", "«" + spaceEntity);
        if (str.contains(" »")) str = str.replaceAll(" »", spaceEntity + "»");
        if (str.contains(" ?")) str = str.replaceAll(" \\?", spaceEntity + "?");
        if (str.contains(" !")) str = str.replaceAll(" !", spaceEntity + "!");
        return str;
    }

    /**
     * Finds the first accepted answer equal, ignoring case, to the raw answer or to the answer
     * after applyLanguage for the page's language. It then URL-encodes that entry and passes it to
     * prefixBaseUrl.
     */
    final public String answerMarkup(String answer) {
        // Stays null when acceptedAnswers is null, the answer is blank or nothing matches, and is
        // then handed to prefixBaseUrl as is.
        String selectedAnswer = null;
        if (acceptedAnswers != null) {
            if ((StringUtils.isNotBlank(answer))) {
                String answer2 = TextFormat.applyLanguage(ReaderSession.getLanguage(book, page), answer);
                for (int i = 0; i < acceptedAnswers.size(); i++) {
                    String answerI = (String) acceptedAnswers.get(i);
                    // Both forms are tried, so an answer matches whether the accepted list holds
                    // the language-converted text or the original.
                    if ((answerI.equalsIgnoreCase(answer2)) || (answerI.equalsIgnoreCase(answer))) {
                        // The accepted entry, not the typed answer, is encoded, so the result
                        // keeps the list's spelling; break keeps the first match when several
                        // entries are equal.
                        selectedAnswer = HtmlRenderer.urlEncode(answerI);
                        break;
                    }
                }
            }
        }
        return prefixBaseUrl(selectedAnswer);
    }

    /**
     * Prefers the Translator bundle when it has an entry for the text; blank text, a missing
     * bundle or an unknown key all fall through to translate2.
     */
    final public String localizeText(String text) {
        if ((Translator.INSTANCE.bundle != null) && (StringUtils.isNotBlank(text))) {
            if (Translator.INSTANCE.bundle.getTranslations(text) != null) {
                text = Translator.INSTANCE.translate(text);
                return text;
            }
        }
        text = translate2(text);
        return text;
    }

    final public void writeQuizPage(String quizTitle) {

        // The head is written in a fixed order: charset and viewport, title, one style block, one
        // script block, then closeHead; the body is opened afterwards by the page writer.
        openHead();
        writeCharset();
        writeViewport();

        writeLine("<title>" + quizTitle + "</title>");
        writeLine("<style type=\"text/css\">");

        ReaderSettings settings = session.readerSettings;
        // Font faces are written into the same style block, ahead of every rule.
        writeFontFaces(settings.speechSettings, "",  this.output);

        LanguageList fontConfig = settings.fontRegistry;
        // Every colour below is looked up under this preset name, so switching presets switches
        // the whole palette.
        String mode = settings.getPresetName();

        // Passed to each configured rule's render. It is 2 only when format is 3, and that same
        // format also caps #content at 500px below.
        int numberOfColumns = (format == 3) ? 2 : 1;

        // Each colour falls back to a literal default when the registry gives a blank value for
        // the preset.
        String quizAnswerBackgroundColor = fontConfig.getString("QuizAnswerBackgroundColor", mode);
        if (!StringUtils.isNotBlank(quizAnswerBackgroundColor)) {
            quizAnswerBackgroundColor = "gray";
        }

        // textColor is resolved before quizAnswerTextColor because that colour falls back to it
        // rather than to a literal.
        String textColor = fontConfig.getString("TextColor", mode);
        if (!StringUtils.isNotBlank(textColor)) {
            textColor = "black";
        }

        String quizRightAnswerBackgroundColor = fontConfig.getString("QuizRightAnswerBackgroundColor", mode);
        if (!StringUtils.isNotBlank(quizRightAnswerBackgroundColor)) {
            quizRightAnswerBackgroundColor = "green";
        }

        String quizWrongAnswerBackgroundColor = fontConfig.getString("QuizWrongAnswerBackgroundColor", mode);
        if (!StringUtils.isNotBlank(quizWrongAnswerBackgroundColor)) {
            quizWrongAnswerBackgroundColor = "red";
        }

        // The divider colour also marks not-reached status cells and draws the header's bottom
        // border.
        String dividerColor = fontConfig.getString("DividerColor", mode);
        if (!StringUtils.isNotBlank(dividerColor)) {
            dividerColor = "#d6d6d6";
        }

        // The background colour fills the fixed header and draws the gap ring around the current
        // status cell.
        String backgroundColor = fontConfig.getString("BackgroundColor", mode);
        if (!StringUtils.isNotBlank(backgroundColor)) {
            backgroundColor = "white";
        }

        // Default looks of the question, answers, explanation, buttons and score of the pages
        // buildPage writes; the configuration's rules, written next, override them.
        String quizAnswerTextColor = fontConfig.getString("QuizAnswerTextColor", mode);
        // Example: with neither QuizAnswerTextColor nor TextColor set for the preset, answer text
        // becomes black through textColor's own fallback.
        if (!StringUtils.isNotBlank(quizAnswerTextColor)) {
            quizAnswerTextColor = textColor;
        }
        writeLine(".quiz-question { margin-top: 20px; margin-bottom: 20px; font-weight: bold; }");
        writeLine(".quiz-question-block img, .quiz-answer img { max-width: 100%; }");
        writeLine(".quiz-answer { margin: 10px 0; padding: 12px 16px; border-radius: 10px; color: " + quizAnswerTextColor + "; background-color: " + quizAnswerBackgroundColor + "; }");
        writeLine(".quiz-explanation { margin-top: 20px; }");
        writeLine(".quiz-button { display: inline-block; margin: 10px; padding: 12px 20px; border-radius: 10px; color: " + quizAnswerTextColor + "; background-color: " + quizAnswerBackgroundColor + "; }");
        writeLine(".quiz-score { margin-top: 30px; font-size: 140%; font-weight: bold; text-align: center; }");
        writeLine(".quiz-score-before, .quiz-score-message, .quiz-score-after { margin-top: 20px; text-align: center; }");
        writeLine("body.quiz-score .quiz-button-block { text-align: center; }");

        // Only rules whose selector is non-blank and does not start with "ui." are written;
        // startsWith runs first, so each selector must be non-null.
        ArrayList<CssRule> customCss = settings.styleDefinitions;
        for (CssRule rule: customCss) {
            if ((!rule.selector.startsWith("ui.")) && (StringUtils.isNotBlank(rule.selector))) {
                // Each rule is rendered with the registry, preset and column count and written as
                // one line.
                writeLine(rule.render(fontConfig, mode, numberOfColumns, clearScratch()));
            }
        }

        // The #content rule is left open here and closed by the first line of the next writeLines
        // call.
        writeLine("#content {");
        // When format is 3 the content width is capped. Otherwise the WebKit tap highlight is
        // turned off, once as a transparent rgba and once with the keyword.
        if (format == 3) {
            writeLine("    max-width: 500px;");
        }
        else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }

        TextFormat.writeLines(this,
            "}",
        "",
        ".hidden { display: none; }",
        ".quiz-answer, .quiz-answer-block img, .quiz-next-button, .quiz-button, .quiz-keypad-button { cursor: pointer; }"

        );

        // markQuizQuestionAnswered adds quiz-answered to the body, so after an answer or a timeout
        // the answers and their images show the default cursor.
        writeLine("body.quiz-answered .quiz-answer, body.quiz-answered .quiz-answer-block img { cursor: default; }");

        // writeQuestionPage adds one of these two classes to the next button, depending on the
        // book's text direction.
        writeLine(".arrow-ltr { background-image: url('" + prefixBaseUrl("arrow_right_48_black.png") + "'); }");
        writeLine(".arrow-rtl { background-image: url('" + prefixBaseUrl("arrow_left_48_black.png") + "'); }");
        writeLine("div.quiz-next-button { text-align: center; width: 60px; height: 50px; margin: auto; margin-top: 30px; padding-left: 16px; padding-right: 16px; border: 1px; border-radius: 10px; background-color: white; background-position: center; background-repeat: no-repeat; }");

        TextFormat.writeLines(this,
            ".quiz-button-block { margin-top: 30px; }",
        ".quiz-intro-title { margin-top: 40px; font-size: 140%; font-weight: bold; text-align: center; }",
        ".quiz-intro-text { margin-top: 30px; line-height: 1.45; }",
        "body.quiz-intro .quiz-button-block { text-align: center; }"

        );

        writeLine("");
        // The fixed header would cover the top of the content, so the body gets extra padding.
        // When both classes are present, the quiz-status rule comes later and its 72px wins.
        writeLine("body.quiz-timed { padding-top: 60px; }");
        writeLine("body.quiz-status { padding-top: 72px; }");
        // The header takes the page background colour so scrolled content does not show through
        // it.
        writeLine("#quiz-header { position: fixed; top: 0; left: 0; right: 0; z-index: 10000; padding: 10px 16px 12px; box-sizing: border-box; background-color: " + backgroundColor + "; border-bottom: 1px solid " + dividerColor + "; box-shadow: 0 2px 6px rgba(0,0,0,0.08); }");
        writeLine(".quiz-header-main { display: flex; align-items: center; justify-content: space-between; min-height: 30px; }");
        writeLine(".quiz-header-progress { display: flex; align-items: baseline; color: " + textColor + "; font-family: Roboto, Arial, Helvetica, sans-serif; font-size: 15px; line-height: 1.2; white-space: nowrap; }");
        writeLine(".quiz-header-label { opacity: 0.7; margin-right: 6px; }");
        writeLine(".quiz-header-score-value { font-weight: bold; font-size: 18px; }");
        writeLine(".quiz-header-score-total { font-weight: normal; font-size: 15px; opacity: 0.7; }");
        // Columns are not fixed here; writeQuestionPage sets grid-template-columns inline to one
        // column per question.
        writeLine("#quiz-question-status-row { display: grid; gap: 4px; margin-top: 8px; }");
        writeLine(".quiz-question-status-cell { position: relative; height: 6px; border-radius: 3px; box-sizing: border-box; transition: background-color 0.2s; }");
        // The four status classes match the states that writeQuestionPage and
        // setQuizQuestionStatus put on each cell.
        writeLine(".quiz-question-status-cell.correct { background-color: " + quizRightAnswerBackgroundColor + "; }");
        writeLine(".quiz-question-status-cell.incorrect { background-color: " + quizWrongAnswerBackgroundColor + "; }");
        writeLine(".quiz-question-status-cell.unanswered { background-color: #9e9e9e; }");
        writeLine(".quiz-question-status-cell.not-reached { background-color: " + dividerColor + "; }");
        // The current cell is 2px taller, with a -1px top margin to stay centred. Its two-ring
        // shadow is a background-coloured gap, then a grey outline.
        writeLine(".quiz-question-status-cell.current { height: 8px; margin-top: -1px; box-shadow: 0 0 0 2px " + backgroundColor + ", 0 0 0 3px #9e9e9e; }");
        // The timer container has three looks: plain, warning and urgent. getQuizTimingStateClass
        // picks one from the seconds left, and the active class adds the pulse.
        writeLine("#quiz-timing-progress-container { position: relative; width: 86px; height: 30px; border-radius: 15px; background-color: rgba(0,0,0,0.12); overflow: hidden; transition: background-color 0.2s; }");
        writeLine("#quiz-timing-progress { width: 0%; height: 100%; background-color: " + quizAnswerBackgroundColor + "; transition: width 0.1s linear, background-color 0.2s; }");
        writeLine("#quiz-timing-progress-container.warning { background-color: rgba(246,195,67,0.22); }");
        writeLine("#quiz-timing-progress-container.warning #quiz-timing-progress { background-color: #f6c343; }");
        // The pulse runs only while the container has both urgent and active;
        // stopQuizQuestionTimer removes active to freeze it.
        writeLine("@keyframes quiz-timer-urgent-pulse { 0%, 100% { transform: scale(1); } 50% { transform: scale(1.04); } }");
        writeLine("#quiz-timing-progress-container.urgent { background-color: rgba(183,28,28,0.18); }");
        writeLine("#quiz-timing-progress-container.urgent.active { animation: quiz-timer-urgent-pulse 0.8s ease-in-out infinite; }");
        writeLine("#quiz-timing-progress-container.urgent #quiz-timing-progress { background-color: " + quizWrongAnswerBackgroundColor + "; }");
        // The countdown sits absolutely over the bar and turns white in the urgent state, for
        // contrast against the wrong-answer fill.
        writeLine("#quiz-timing-countdown { position: absolute; top: 0; left: 0; right: 0; height: 30px; line-height: 30px; text-align: center; color: " + textColor + "; font-family: Roboto, Arial, Helvetica; font-weight: 600; font-size: 16px; }");
        writeLine("#quiz-timing-progress-container.urgent #quiz-timing-countdown { color: white; }");

        // Keypad pages fill the viewport with a fixed container, and the keypad is pinned to its
        // bottom below the input box.
        TextFormat.writeLines(this,
            "",
        "body.quiz-keypad { margin: 0; padding: 0; font-family: Arial, sans-serif; }",
        "body.quiz-keypad #quiz-keypad-container { position: fixed; top: 0; right: 0; bottom: 0; left: 0; }",
        "body.quiz-keypad .quiz-keypad-message { width: 90%; box-sizing: border-box; margin-left: auto; margin-right: auto; }"
        );

        // Each keypad button takes 30% width plus 1% side margins, so three fit per row, giving
        // four rows for the twelve buttons writeKeypadPage writes.
        TextFormat.writeLines(this,
            "body.quiz-keypad #input-box { display: block; width: 90%; box-sizing: border-box; font-size: 30px; text-align: center; padding: 10px; border: 1px; background-color: white; margin: 0 auto; }",
        "body.quiz-keypad #keypad { position: absolute; bottom: 0; left: 0; right: 0; padding: 10px; box-sizing: border-box; }",
        "body.quiz-keypad .quiz-keypad-button { width: 30%; height: 60px; margin: 5px 1%; padding: 0; font-size: 30px; line-height: 60px; border: none; background-color: white; display: inline-block; vertical-align: top; transition: background-color 0.2s; }",
        "body.quiz-keypad .quiz-keypad-button img { width: 24px; height: 24px; vertical-align: middle; }"

        );

        // The last style rule, the end of the style block and the start of the script are written
        // in the same call.
        TextFormat.writeLines(this,
            "body.quiz-keypad .quiz-keypad-button:active { background-color: #dddddd; }",
        "</style>",
        "",
        "<script>"
        );

        // Sets inline text and background colours on the element with that id and does nothing
        // when no such element exists; answers carry ids quiz-answer-0, quiz-answer-1 and so on.
        TextFormat.writeLines(this,
            "function changeAnswerColor(id, textColor, backgroundColor) {",
        "    var el = document.getElementById(id);",
        "    if (el) {",
        "        el.style.color = textColor;");
        TextFormat.writeLines(this,
            "        el.style.backgroundColor = backgroundColor;",
        "    }",
        "}"
        ,""
        );

        // Replaces the cell's classes but keeps current when it was there. Example: a cell with
        // class quiz-question-status-cell not-reached current, given 'correct', becomes
        // quiz-question-status-cell correct current.
        TextFormat.writeLines(this,
            "function setQuizQuestionStatus(questionNumber, status) {",
        "    var el = document.getElementById('quiz-question-status-' + questionNumber);",
        "    if (el) {",
        "        var currentClass = el.className.indexOf('current') >= 0 ? ' current' : '';");
        TextFormat.writeLines(this,
            "        el.className = 'quiz-question-status-cell ' + status + currentClass;",
        "    }",
        "}"
        ,""
        );

        // Ignores a missing element or an undefined score, and writes the number with the book's
        // localized digits.
        TextFormat.writeLines(this,
            "function setQuizHeaderScore(score) {",
        "    var el = document.getElementById('quiz-header-score');",
        "    if (el && (typeof score !== 'undefined')) {",
        "        el.innerHTML = formatQuizNumber(score);");
        TextFormat.writeLines(this,
            "    }",
        "}"
        ,""
        ,"function formatQuizNumber(number) {"
        );
        // Maps each ASCII digit through quizTimingDigits and leaves other characters untouched.
        // The array is declared further down, and the function reads it only when called.
        TextFormat.writeLines(this,
            "    return String(number).replace(/[0-9]/g, function(digit) {",
        "        return quizTimingDigits[parseInt(digit, 10)];",
        "    });",
        "}"
        );
        writeLine("");

        // Builds a JavaScript array literal of ten quoted strings, with entry i being the book's
        // form of digit i. If localizeDigits returns digits unchanged, the literal is
        // ['0','1',...,'9'].
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                builder.append(",");
            }

            String digit = book.localizeDigits(page, Integer.toString(i));

            // Backslashes are doubled before quotes are escaped. In the other order, the backslash
            // added before each quote would be doubled too, breaking the string literal.
            String js = digit.replace("\\", "\\\\");
            js = js.replace("'", "\\'");

            builder.append("'");
            builder.append(js);
            builder.append("'");
        }
        builder.append("]");
        writeLine("var quizTimingDigits = " + builder.toString() + ";");
        writeLine("");

        // Sets the bar width, then the colour state and the countdown text. Once seconds reaches 0
        // or below, the question is marked answered.
        TextFormat.writeLines(this,
            "function setQuizTimingProgress(percent, seconds) {",
        "    var el = document.getElementById('quiz-timing-progress');",
        "    if (el) {",
        "        el.style.width = percent + '%';");
        TextFormat.writeLines(this,
            "    }",
        "    setQuizTimingState(seconds);",
        "    setQuizTimingCountdown(seconds);",
        "    if (parseFloat(seconds) <= 0) {");
        TextFormat.writeLines(this,
            "        markQuizQuestionAnswered();",
        "    }",
        "}"
        ,""
        );

        // Overwrites the container's whole className, so the state and active classes are always
        // recomputed together; an undefined seconds leaves the classes as they were.
        TextFormat.writeLines(this,
            "function setQuizTimingState(seconds) {",
        "    var el = document.getElementById('quiz-timing-progress-container');",
        "    if (el && (typeof seconds !== 'undefined')) {",
        "        el.className = getQuizTimingStateClass(seconds) + getQuizTimingActiveClass(seconds);");
        TextFormat.writeLines(this,
            "    }",
        "}"
        ,""
        ,"function getQuizTimingStateClass(seconds) {"
        );
        // Thresholds: 1 second or less is urgent, over 1 up to 3 is warning, and more than 3 or an
        // unparsable value gives no class. Example: 2.5 gives warning, 0.8 gives urgent.
        TextFormat.writeLines(this,
            "    var totalSeconds = parseFloat(seconds);",
        "    var result = '';",
        "    if (!isNaN(totalSeconds)) {",
        "        if (totalSeconds <= 1.0) {"
        );
        TextFormat.writeLines(this,
            "            result = 'urgent';",
        "        }",
        "        else if (totalSeconds <= 3.0) {",
        "            result = 'warning';"
        );
        TextFormat.writeLines(this,
            "        }",
        "    }",
        "    return result;",
        "}"
        );
        // Active uses the same one-second threshold as urgent, so at 0.8 seconds the container
        // class becomes 'urgent active' and the pulse starts.
        TextFormat.writeLines(this,
            "",
            "function getQuizTimingActiveClass(seconds) {",
        "    var totalSeconds = parseFloat(seconds);",
        "    return !isNaN(totalSeconds) && totalSeconds <= 1.0 ? ' active' : '';");
        TextFormat.writeLines(this,
            "}"
        ,""
        ,"function setQuizTimingCountdown(seconds) {",
        "    var el = document.getElementById('quiz-timing-countdown');"
        );
        // Also does nothing for an undefined seconds value, matching setQuizTimingState.
        TextFormat.writeLines(this,
            "    if (el && (typeof seconds !== 'undefined')) {",
        "        el.innerHTML = formatQuizTimingSeconds(seconds);",
        "    }",
        "}"
        );

        // Non-numbers become 0 and negatives are clamped to 0; then two decimals are kept and the
        // digits localized. Example: -0.3 gives 0.00, and 2.5 gives 2.50 with the decimal point
        // unchanged.
        TextFormat.writeLines(this,
            "",
            "function formatQuizTimingSeconds(seconds) {",
        "    var totalSeconds = parseFloat(seconds);",
        "    if (isNaN(totalSeconds)) {");
        TextFormat.writeLines(this,
            "        totalSeconds = 0;",
        "    }",
        "    totalSeconds = Math.max(0, totalSeconds);",
        "    var text = totalSeconds.toFixed(2);");
        TextFormat.writeLines(this,
            "    return text.replace(/[0-9]/g, function(digit) {",
        "        return quizTimingDigits[parseInt(digit, 10)];",
        "    });",
        "}"
        );
        // Strips every active class word together with its leading spaces. The pattern is written
        // with doubled backslashes so the script receives \s and \b.
        TextFormat.writeLines(this,
            "",
            "function stopQuizQuestionTimer() {",
        "    var el = document.getElementById('quiz-timing-progress-container');",
        "    if (el) {");
        TextFormat.writeLines(this,
            "        el.className = el.className.replace(/\\s*active\\b/g, '');",
        "    }",
        "}"
        ,""
        );

        // Inside the app viewer the link goes to its onAppLink bridge; in a plain browser the page
        // navigates to the command as a relative URL.
        TextFormat.writeLines(this,
            "function goToQuizLink(url) {",
        "    if (window.appBuilderViewer) {",
        "        window.appBuilderViewer.onAppLink(url);",
        "    }");
        TextFormat.writeLines(this,
            "    else {",
        "        window.location.href = url;",
        "    }",
        "}"
        );
        // Answer selection and the next button go through here, so the pulse stops before the link
        // is followed.
        TextFormat.writeLines(this,
            "",
            "function goToQuizQuestionLink(url) {",
        "    stopQuizQuestionTimer();",
        "    goToQuizLink(url);");
        // The body is marked answered first, then Q-ANSWER- plus the zero-based answer index is
        // sent; index 2 sends Q-ANSWER-2.
        TextFormat.writeLines(this,
            "}"
        ,""
        ,"function selectQuizAnswer(index) {"
        ,"    markQuizQuestionAnswered();");
        TextFormat.writeLines(this,
            "    goToQuizQuestionLink('Q-ANSWER-' + index);",
        "}"
        ,""
        ,"function markQuizQuestionAnswered() {"
        );
        TextFormat.writeLines(this,
            "    document.body.classList.add('quiz-answered');",
        "}"
        ,""
        ,"function goToNextQuizQuestion() {"
        );
        // Sends Q-NEXT; the next button that calls it stays hidden until showNextButton runs.
        TextFormat.writeLines(this,
            "    goToQuizQuestionLink('Q-NEXT');",
        "}"
        ,""
        ,"function showNextButton() {"
        );
        // showNextButton and showExplanation change only elements that exist, so they do nothing
        // on pages without them.
        TextFormat.writeLines(this,
            "    var el = document.getElementById('next-button');",
        "    if (el) {",
        "        el.style.display = 'block';",
        "    }"
        );
        TextFormat.writeLines(this,
            "}"
        ,""
        ,"function showExplanation(text) {"
        ,"    var el = document.getElementById('explanation');"
        );
        // The explanation text is set as innerHTML, so it is treated as markup, not plain text.
        TextFormat.writeLines(this,
            "    if (el) {",
        "        el.style.display = 'block';",
        "        el.innerHTML = text;",
        "    }"
        );

        TextFormat.writeLines(this,
            "}"
        ,""
        ,"function showExplanationAndNextButton(text) {"
        ,"    showExplanation(text);"
        );
        TextFormat.writeLines(this,
            "    showNextButton();",
        "}"
        ,""
        ,"function addNumber(num) {"
        );
        // addNumber and backspaceInput expect the keypad's input-box to exist and act on its value
        // string; slicing an empty value leaves it empty.
        TextFormat.writeLines(this,
            "    const inputBox = document.getElementById(\"input-box\");",
        "    inputBox.value += num;",
        "}"
        ,""
        );
        TextFormat.writeLines(this,
            "function backspaceInput() {",
        "    var el = document.getElementById(\"input-box\");",
        "    var inputValue = el.value;",
        "    var newValue = inputValue.slice(0, -1);"
        );
        TextFormat.writeLines(this,
            "    el.value = newValue;",
        "}"
        ,""
        ,"function unlock() {"
        );
        // Sends Q-UNLOCK- followed by the typed digits. The keypad passes ASCII digits even when
        // the labels are localized, so the code arrives in ASCII.
        TextFormat.writeLines(this,
            "    goToQuizLink(\"Q-UNLOCK-\" + document.getElementById(\"input-box\").value);",
        "}"
        ,""
        ,"function onClickButton(e) {"
        );
        // Walks up from the clicked node to the nearest element with a non-empty id, so clicks on
        // text or markup inside a quiz-button still send that button's command.
        TextFormat.writeLines(this,
            "    var target = e.target;",
        "    while (target.id == '') { target = target.parentNode; }",
        "    goToQuizLink(target.id);",
        "}"
        );
        // After load, every element with class quiz-button gets onClickButton as its click
        // handler; buttonMarkup writes these elements with the command as their id.
        TextFormat.writeLines(this,
            "",
            "window.onload = function() {",
        "    var els = document.getElementsByClassName('quiz-button');",
            "");

        TextFormat.writeLines(this,
            "    for (var i = 0; i < els.length; i++) {",
        "        els[i].addEventListener('click', onClickButton, false);",
        "    }",
        "}"
        );
        writeLine("</script>");

        // Each page writer opens the body after this, with its own body class.
        closeHead();
        writeLine("");
    }

    // The body of the quiz page. Links go back to the reader as Q- commands (see
    // WebActionHandler): buttons with class quiz-button carry the command as their id, answers
    // call selectQuizAnswer(index) and the next button goToNextQuizQuestion().

    /**
     * The whole quiz page for quiz page pageNumber: 0 the start page, 1..n question n, past the
     * last question the score page. A quiz locked by an access code shows the keypad until the
     * code has been given (Q-UNLOCK- sets quiz.shuffled).
     */
    final public String buildPage(Quiz quiz, int pageNumber) {
        begin();
        // A blank displayTitle falls back to pageLabel. The same title fills the title element
        // and, on the start page, the intro heading.
        String title = StringUtils.isNotBlank(page.displayTitle) ? page.displayTitle : page.pageLabel;
        // The head, with its full style sheet and script, is written the same way for every kind
        // of page.
        writeQuizPage(title);
        int count = quiz.questions.size();
        // The lock is checked before the page number, so a locked quiz shows the keypad whatever
        // page is asked for. With 5 questions, page 3 is question 3 and page 6 is the score page.
        if (isLocked(quiz)) {
            writeKeypadPage();
        } else if (pageNumber <= 0) {
            writeIntroPage(quiz, title);
        } else if (pageNumber <= count) {
            writeQuestionPage(quiz, pageNumber);
        } else {
            writeScorePage(quiz);
        }
        // Body and html are closed here for every branch, so the page writers leave them open.
        closeBody();
        closeHtml();
        return output.toString();
    }

    /**
     * A quiz with access type "code" and an access code stays locked until the code is typed in.
     */
    final public boolean isLocked(Quiz quiz) {
        // The default "" means a quiz without an access-code setting is never locked. Example:
        // type CODE, a code set and shuffled false give true.
        return quiz.getAccessType() == AccessType.CODE && StringUtils.isNotBlank(quiz.settings.getString("access-code", "")) && !quiz.shuffled;
    }

    /**
     * The command becomes the element id that onClickButton reads; command and label are inserted
     * as given.
     */
    final public String buttonMarkup(String command, String label) {
        return "<div class=\"quiz-button\" id=\"" + command + "\">" + label + "</div>";
    }

    /**
     * An image of the quiz, from the book's illustrations.
     */
    final public String imageMarkup(String fileName) {
        // The file name is resolved by imagePath and then passed to prefixBaseUrl, which also
        // prefixes the arrow images and the matched answer.
        return "<img src=\"" + prefixBaseUrl(imagePath(fileName)) + "\" />";
    }

    final public void writeIntroPage(Quiz quiz, String title) {
        // The quiz-intro body class centres the button block through the style sheet.
        openBody("quiz-intro");
        writeLine(openBlockTag("", "content"));
        // The title always appears; the introduction text appears only when the setting is
        // non-blank.
        writeLine(renderBlock("quiz-intro-title", null, cleanText(title)));
        String text = quiz.settings.getString("introduction-page-text", "");
        if (StringUtils.isNotBlank(text)) {
            writeLine(renderBlock("quiz-intro-text", null, cleanText(text)));
        }
        // Q-START is the only command on the intro page.
        writeLine(renderBlock("quiz-button-block", null, buttonMarkup("Q-START", translate2("Button_Start"))));
        // Closes the content div.
        writeLine("</div>");
    }

    final public void writeKeypadPage() {
        openBody("quiz-keypad");
        writeLine(openBlockTag("", "quiz-keypad-container"));
        // The box is read-only, so the code can only be entered through the keypad buttons.
        writeLine("<input type=\"text\" id=\"input-box\" readonly />");
        writeLine(openBlockTag("", "keypad"));
        // Digits 1 to 9 come first, then backspace, 0 and confirm, making four rows of three. Each
        // button passes the ASCII digit to addNumber while showing the book's localized digit.
        for (int digit = 1; digit <= 9; digit++) {
            writeLine("<div class=\"quiz-keypad-button\" onclick=\"addNumber('" + digit + "')\">" + book.localizeDigits(page, Integer.toString(digit)) + "</div>");
        }
        writeLine("<div class=\"quiz-keypad-button\" onclick=\"backspaceInput()\">&larr;</div>");
        writeLine("<div class=\"quiz-keypad-button\" onclick=\"addNumber('0')\">" + book.localizeDigits(page, "0") + "</div>");
        writeLine("<div class=\"quiz-keypad-button\" onclick=\"unlock()\">&#10003;</div>");
        // Closes the keypad, then the container.
        writeLine("</div>");
        writeLine("</div>");
    }

    /**
     * Question number of count: the header (progress, score, the timer when the quiz has a time
     * limit, one status cell per question), the question, its answers "quiz-answer-" + index, the
     * hidden explanation and next button.
     */
    final public void writeQuestionPage(Quiz quiz, int number) {
        int count = quiz.questions.size();
        // Each setting adds a body class that makes room for the fixed header, as set by the
        // padding rules in writeQuizPage.
        boolean timed = quiz.settings.getBoolean("question-time-limit");
        boolean status = quiz.settings.getBoolean("show-progress");
        openBody("quiz-question" + (timed ? " quiz-timed" : "") + (status ? " quiz-status" : ""));
        writeLine(openBlockTag("", "quiz-header"));
        writeLine(openBlockTag("quiz-header-main", null));
        // The whole "number / count" string is localized; for question 3 of 10 it is the localized
        // form of "3 / 10".
        writeLine("<div class=\"quiz-header-progress\"><span class=\"quiz-header-label\">"
                + book.localizeDigits(page, number + " / " + count) + "</span></div>");
        // The header score starts at countCorrect for the whole quiz, and setQuizHeaderScore can
        // replace it in place through the quiz-header-score id.
        writeLine("<div class=\"quiz-header-progress\"><span class=\"quiz-header-label\">" + translate2("Game_Score_Label")
                + "</span><span class=\"quiz-header-score-value\" id=\"quiz-header-score\">"
                + book.localizeDigits(page, Integer.toString(quiz.countCorrect()))
                + "</span><span class=\"quiz-header-score-total\">/" + book.localizeDigits(page, Integer.toString(count)) + "</span></div>");
        // The timer elements exist only on timed quizzes; without them the script's timer
        // functions find no element and change nothing.
        if (timed) {
            writeLine("<div id=\"quiz-timing-progress-container\"><div id=\"quiz-timing-progress\"></div><div id=\"quiz-timing-countdown\"></div></div>");
        }
        // Closes quiz-header-main.
        writeLine("</div>");
        if (status) {
            // One grid column per question, so the row splits evenly across count cells.
            writeLine("<div id=\"quiz-question-status-row\" style=\"grid-template-columns: repeat(" + count + ", 1fr);\">");
            for (int i = 1; i <= count; i++) {
                QuizQuestion other = (QuizQuestion) quiz.questions.get(i - 1);
                // A question whose locked flag is false counts as not reached; a locked one is
                // correct when visited is true and incorrect otherwise. Example: locked true and
                // visited false give incorrect.
                String state = !other.locked ? "not-reached" : other.visited ? "correct" : "incorrect";
                // The cell of the shown question also gets current. Cell ids are 1-based, matching
                // the questionNumber that setQuizQuestionStatus takes.
                writeLine("<div class=\"quiz-question-status-cell " + state + (i == number ? " current" : "")
                        + "\" id=\"quiz-question-status-" + i + "\"></div>");
            }
            writeLine("</div>");
        }
        // Closes quiz-header.
        writeLine("</div>");

        // number is 1-based, so it must lie in 1..count; buildPage calls this only in that range.
        QuizQuestion question = (QuizQuestion) quiz.questions.get(number - 1);
        writeLine(openBlockTag("", "content"));
        if (StringUtils.isNotBlank(question.caption)) {
            writeLine(renderBlock("quiz-question", null, cleanText(question.caption)));
        }
        if (StringUtils.isNotBlank(question.image)) {
            writeLine(renderBlock("quiz-question-block", null, imageMarkup(question.image)));
        }
        writeLine(openBlockTag("quiz-answer-block", null));
        for (int i = 0; i < question.items.size(); i++) {
            Answer answer = (Answer) question.items.get(i);
            // A blank key gives empty text. When an image exists it comes first, with a line break
            // only if there is text; key Paris with an image yields the img, the line break, then
            // Paris.
            String content = StringUtils.isNotBlank(answer.key) ? cleanText(answer.key) : "";
            if (StringUtils.isNotBlank(answer.image)) {
                content = imageMarkup(answer.image) + (content.isEmpty() ? "" : "<br>" + content);
            }
            // Answer ids and selectQuizAnswer indexes are 0-based, unlike the 1-based question
            // numbers.
            writeLine("<div class=\"quiz-answer\" id=\"quiz-answer-" + i + "\" onclick=\"selectQuizAnswer(" + i + ")\">" + content + "</div>");
        }
        writeLine("</div>");
        // The explanation and the next button start hidden; showExplanationAndNextButton reveals
        // both.
        writeLine("<div class=\"quiz-explanation\" id=\"explanation\" style=\"display: none;\"></div>");
        // Right-to-left books get the left-pointing arrow.
        String arrow = book.defaultStyle.isRightToLeft() ? "arrow-rtl" : "arrow-ltr";
        writeLine("<div class=\"quiz-next-button " + arrow + "\" id=\"next-button\" style=\"display: none;\" onclick=\"goToNextQuizQuestion()\"></div>");
        // Closes the content div.
        writeLine("</div>");
    }

    /**
     * The score, the message of the score band it falls in (bands give question counts, or
     * percentages when a band goes past the number of questions), and the buttons to try again,
     * go on to the next quiz or back to the contents.
     */
    final public void writeScorePage(Quiz quiz) {
        int count = quiz.questions.size();
        int score = quiz.countCorrect();
        openBody("quiz-score");
        writeLine(openBlockTag("", "content"));
        // The optional before and after messages frame the score line and the band message.
        String before = quiz.settings.getString("score-page-message-before", "");
        if (StringUtils.isNotBlank(before)) {
            writeLine(renderBlock("quiz-score-before", null, cleanText(before)));
        }
        writeLine(renderBlock("quiz-score", null, translate2("Game_Score_Label") + ": "
                + book.localizeDigits(page, score + " / " + count)));
        // Bands are treated as percentages as soon as any band's high end exceeds the number of
        // questions.
        boolean percentages = false;
        for (Object o : quiz.results) {
            percentages |= ((ScoreBand) o).high > count;
        }
        // Example: 10 questions, a band 80..100 and a score of 7 give value 70. Integer division
        // truncates, so 2 of 3 gives 66, and with no questions the raw score is kept.
        int value = percentages && count > 0 ? score * 100 / count : score;
        for (Object o : quiz.results) {
            ScoreBand band = (ScoreBand) o;
            // Bands are checked in list order with inclusive bounds. The first one that matches
            // and has a non-blank message is written, and matching bands without a message are
            // passed over.
            if (value >= band.low && value <= band.high && StringUtils.isNotBlank(band.message)) {
                writeLine(renderBlock("quiz-score-message", null, cleanText(band.message)));
                break;
            }
        }
        String after = quiz.settings.getString("score-page-message-after", "");
        if (StringUtils.isNotBlank(after)) {
            writeLine(renderBlock("quiz-score-after", null, cleanText(after)));
        }
        // The try-again button is labelled with the Button_Start text.
        StringBuilder buttons = new StringBuilder(buttonMarkup("Q-TRY-AGAIN", translate2("Button_Start")));
        BookDocument next = book.nextSection(page);
        // The next-quiz button appears only when the book's next section is itself a quiz.
        if (BookDocument.isQuiz(next)) {
            buttons.append(buttonMarkup("Q-NEXT-QUIZ", translate2("Button_Next")));
        }
        // The contents button always comes last.
        buttons.append(buttonMarkup("Q-CONTENTS", translate2("Menu_Contents")));
        writeLine(renderBlock("quiz-button-block", null, buttons.toString()));
        writeLine("</div>");
    }
}
