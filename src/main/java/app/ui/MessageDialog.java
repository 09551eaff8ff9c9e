/*
 * Builds a full HTML page for a message dialog from its MessageInfo and loads it into the dialog's
 * web view. The page holds a title, the body lines, an optional progress bar, checkboxes and
 * buttons. Scripts in the page report user actions by navigating to pseudo-links such as
 * "button-<id>", "checkbox-checked-<n>" and "measure-height-<n>", which openLink decodes. Sizing
 * runs in two phases. First, onStart and onLayoutUpdated hide the window and set useDefaultHeight,
 * so getDialogHeight returns a 1dp placeholder. Then onViewReady triggers measureHeight in the
 * page, and its report sets measuredHeight, re-applies the window layout and fades the dialog in.
 */
package app.ui;

import app.captions.LanguageList;
import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.main.DataManager;
import app.network.AppUtils;
import app.notes.FeedRenderer;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.css.CssRule;
import app.css.Stylesheet;
import app.io.BaseHtmlWriter;
import app.util3.StringUtils;
import app.selection.CurrentSelection;
import app.fonts.FeatureFlags;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MessageDialog extends BaseDialogFragment
{
	/**
	 * Must be set before onLayoutUpdated, openLink or isCanceledOnTouchOutside run, since each of
	 * them reads it without a null check.
	 */
	public MessageInfo messageInfo;
	/**
	 * Pixel height taken from the page's measure-height report plus a 12dp margin; it stays 0
	 * until the first report arrives.
	 */
	public int measuredHeight = 0;
	/**
	 * True while the page is unmeasured; getDialogHeight then returns 1dp instead of the measured
	 * or 90% height.
	 */
	public boolean useDefaultHeight = true;

	// Base Class Overrides
	// --------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onLayoutUpdated()
	{
		// Keep the dialog hidden until its height has been measured
		useDefaultHeight = true;
		// With a zero duration, animateAlpha sets the alpha at once, so the rebuilt page is never
		// seen at its placeholder size.
		animateAlpha(0.0f, 0);

		MessageInfo msgInfo = messageInfo;
		AppApplication application = getAppApplication();
		DataManager dataMgr = (application != null ? application.getSpeechHelper() : null);

		FeedRenderer renderer = new FeedRenderer(dataMgr.getLibrary(), false);
		// The renderer's source is the app's settings object; it is cast to ReaderSession below to
		// reach readerSettings.
		SettingsProvider settings = (SettingsProvider) renderer.source;

		dataMgr.setAssetBaseUrl(renderer);

		// Remember what the title, text body,
		// checkboxes, and buttons are.
		String title = msgInfo.title;
		String body = msgInfo.body;
		// MessageInfo keeps these as Serializable and Object. The casts expect the ArrayList,
		// EnumSet and ProgressMode values that its two-argument constructor stores.
		ArrayList<String> checkboxes = (ArrayList<String>) msgInfo.checkboxes;
		EnumSet<DialogButton> buttons = (EnumSet<DialogButton>) msgInfo.buttons;
		ProgressMode progressMode = (ProgressMode) msgInfo.progress;

		CurrentSelection currentFont = ((ReaderSession) settings).readerSettings.getCurrentFont();
		// With no current font the layout is left-to-right; isRTL picks the checkbox icon side and
		// the button order further down.
		boolean isRTL = (currentFont != null && currentFont.direction.isRightToLeft());

		renderer.begin();
		renderer.openHead();
		renderer.writeCharset();
		renderer.writeViewport();

		// Write the CSS
		renderer.writeLine("<style type=\"text/css\">");
		ReaderSettings readerSettings = ((ReaderSession) settings).readerSettings;
		CurrentSelection curFont = ((ReaderSession) settings).readerSettings.getCurrentFont();
		// Same direction test as isRTL; this copy drives only the CSS choices.
		boolean rightToLeft = (curFont != null ? curFont.direction.isRightToLeft() : false);

		// Font faces go first inside the style block, so the font-family values set below can
		// refer to them.
		renderer.writeFontFaces(readerSettings.speechSettings, "", renderer.output);
		Stylesheet stylesheet = new Stylesheet(readerSettings.styleSheet);
		LanguageList languageList = readerSettings.fontRegistry;
		String styleSelector = readerSettings.getPresetName();
		CurrentSelection font = readerSettings.getCurrentFont();

		// With no current font, the message rules keep their stylesheet values unchanged.
		if (font != null)
		{
			String textAlign = (rightToLeft ? "right" : "left");
			int fontSize = font.percent;

			CssRule pCssRule = stylesheet.findRule("body.message");
			if (pCssRule != null)
			{
				pCssRule.setDeclaration("font-family", font.getFontFamily());
				pCssRule.setDeclaration("text-align", textAlign);
				// The body text follows the reading direction and is scaled by the font's percent
				// setting.
				BaseHtmlWriter.scaleFontSize(pCssRule, fontSize);
			}

			// Buttons take the font family and scaling but keep their own alignment.
			pCssRule = stylesheet.findRule("button.message-button");
			if (pCssRule != null)
			{
				pCssRule.setDeclaration("font-family", font.getFontFamily());

				BaseHtmlWriter.scaleFontSize(pCssRule, fontSize);
			}
		}

		// These fixed rules come before the stylesheet rules, so stylesheet rules of equal
		// specificity written later override them.
		renderer.writeLine("html, body { height: 100%; }");

		renderer.writeLine("div.message-header { height: 20px; }");

		// Write a float for the buttons.
		if (rightToLeft)
		{
			renderer.writeLine("div.message-buttons { float: left; }");
		}
		else
		{
			renderer.writeLine("div.message-buttons { float: right; }");
		}

		// The :after element with display table and clear both makes the footer enclose its
		// floated buttons, so the footer has a real height.
		renderer.writeLine("div.message-footer:after { content: ''; display: table; clear: both; }");

		renderer.writeLine("div.message-progress { padding-left: 20px; padding-right: 20px; padding-top: 20px; padding-bottom: 20px;}");

		// CSS rules from the stylesheet
		int ruleCount = stylesheet.size();
		for (int ruleIndex = 0; ruleIndex < ruleCount; ruleIndex++)
		{
			CssRule pCssRule = (CssRule) stylesheet.get(ruleIndex);

			// Exclude blank selectors and rules for the main UI;
			// only keep rules for a message
			if (!StringUtils.isBlank(pCssRule.selector) && !pCssRule.isUi() && (pCssRule.selector.indexOf("message") >= 0))
			{
				// Each rule is rendered into a freshly cleared scratch buffer and then written as
				// one line.
				String cssLine = pCssRule.render(languageList, styleSelector, 1, renderer.clearScratch());
				renderer.writeLine(cssLine);
			}
		}

		// These lines come after every other rule, and !important overrides the earlier "height:
		// 100%". Page height therefore follows the content, which measureHeight depends on.
		renderer.writeLine("html, body { height: auto !important; min-height: 0 !important; }");
		// A static footer sits in the normal flow, so its height counts in the measured height
		// instead of being pinned to the bottom.
		renderer.writeLine("div.message-footer { position: static !important; bottom: auto !important; clear: both; overflow: auto; min-height: 40px !important; padding-top: 12px; }");

		// </style>
		renderer.writeLine("</style>");

		// </head>
		renderer.closeHead();

		// <body>
		renderer.openBody("message");

		// The second argument is the element id. It must stay "message-body" because measureHeight
		// looks the element up by that id.
		renderer.writeLine(renderer.openBlockTag("message-body", "message-body"));
		// An empty spacer, 20px tall per the header rule above.
		renderer.writeLine(renderer.renderBlock("message-header", null, ""));

		if (StringUtils.isNotBlank(title))
		{
			renderer.writeLine(renderer.renderBlock("message-title", null, title));
		}

		if (StringUtils.isNotBlank(body))
		{
			// Each body line becomes its own message-text block. A blank line gets &nbsp; so it
			// keeps a line's height instead of collapsing.
			List<String> bodyLines = (List<String>) StringUtils.splitLines(body);

			for (String line : bodyLines)
			{
				String sLine = line;

				if (StringUtils.isBlank(line))
				{
					sLine = "&nbsp;";
				}

				renderer.writeLine(renderer.renderBlock("message-text", null, sLine));
			}
		}

		if (progressMode != ProgressMode.NONE)
		{
			// message-progress block
			renderer.writeLine(renderer.openBlockTag("message-progress", null));

			// The id "progress" is what updateProgress and updateIndeterminateProgress look up to
			// swap the image source.
			renderer.writeLine("<img id=\"progress\" width=\"100%\" height=\"4\" src=\"progress_000.png\"/>");

			// </div>
			renderer.writeLine("</div>");
		}

		if (checkboxes != null)
		{
			int index = 0;

			for (String line : checkboxes)
			{
				// Checkboxes get ids "checkbox-0", "checkbox-1" and so on, in list order;
				// onClickCheckbox reads that number back out of the id.
				String id = "checkbox-" + index;

				// message-checkbox block with id "checkbox-<index>"
				renderer.writeLine(renderer.openBlockTag("message-checkbox", id));

				// message-checkbox-left or message-checkbox-right block
				renderer.writeLine(renderer.openBlockTag(isRTL ? "message-checkbox-right" : "message-checkbox-left", null));

				// <span><img id="checkbox-image-0" class="unchecked" src="..." /></span>
				String checked = "<span><img id=\"checkbox-image-"
					+ index
					+ "\" class=\"unchecked\" src=\""
					+ renderer.getCheckboxIcon(false)
					+ "\" /></span>";
				renderer.writeLine(checked);

				// </div> - checkbox-left/right
				renderer.writeLine("</div>");

				// message-checkbox-caption
				renderer.writeLine(renderer.renderBlock("message-checkbox-caption", null, line));

				// </div> - message-checkbox
				renderer.writeLine("</div>");

				index += 1;
			}
		}

		// </div> - message-body
		renderer.writeLine("</div>");

		// <div id=\"message-footer\" class=\"message-footer\">
		renderer.writeLine(renderer.openBlockTag("message-footer", "message-footer"));

		// <div class=\"message-buttons\">
		renderer.writeLine(renderer.openBlockTag("message-buttons", null));

		// Buttons follow a fixed order per direction rather than the set's iteration order. For
		// example, {OK, CANCEL} gives CANCEL then OK left-to-right, and OK then CANCEL
		// right-to-left. A null set leaves the button row empty.
		if (buttons != null)
		{
			if (isRTL)
			{
				if (buttons.contains(DialogButton.CLOSE))
				{
					renderer.renderButton(DialogButton.CLOSE);
				}

				if (buttons.contains(DialogButton.YES))
				{
					renderer.renderButton(DialogButton.YES);
				}

				if (buttons.contains(DialogButton.NO_THANKS))
				{
					renderer.renderButton(DialogButton.NO_THANKS);
				}

				if (buttons.contains(DialogButton.NO))
				{
					renderer.renderButton(DialogButton.NO);
				}

				if (buttons.contains(DialogButton.OK))
				{
					renderer.renderButton(DialogButton.OK);
				}

				if (buttons.contains(DialogButton.DELETE))
				{
					renderer.renderButton(DialogButton.DELETE);
				}

				if (buttons.contains(DialogButton.SIGN_OUT))
				{
					renderer.renderButton(DialogButton.SIGN_OUT);
				}

				if (buttons.contains(DialogButton.CANCEL))
				{
					renderer.renderButton(DialogButton.CANCEL);
				}
			}
			else
			{
				if (buttons.contains(DialogButton.CANCEL))
				{
					renderer.renderButton(DialogButton.CANCEL);
				}

				if (buttons.contains(DialogButton.OK))
				{
					renderer.renderButton(DialogButton.OK);
				}

				if (buttons.contains(DialogButton.NO))
				{
					renderer.renderButton(DialogButton.NO);
				}

				if (buttons.contains(DialogButton.NO_THANKS))
				{
					renderer.renderButton(DialogButton.NO_THANKS);
				}

				if (buttons.contains(DialogButton.YES))
				{
					renderer.renderButton(DialogButton.YES);
				}

				if (buttons.contains(DialogButton.CLOSE))
				{
					renderer.renderButton(DialogButton.CLOSE);
				}

				if (buttons.contains(DialogButton.DELETE))
				{
					renderer.renderButton(DialogButton.DELETE);
				}

				if (buttons.contains(DialogButton.SIGN_OUT))
				{
					renderer.renderButton(DialogButton.SIGN_OUT);
				}
			}
		}

		// </div>	<!-- message-buttons -->
		// </div>	<!-- message-footer -->
		renderer.writeLine("</div>");
		renderer.writeLine("</div>");

		// <script>
		renderer.writeLine("<script>");

		// function onClickButton(e) { ... }
		renderer.writeLine("function onClickButton(e) {");
		renderer.writeLine("    var target = e.target;");
		// A click can land on a child element, so the script climbs to the nearest element with an
		// id and reports "button-<id>". openLink maps that id through DialogButton.LOOKUP.
		renderer.writeLine("    while (target.id == '') { target = target.parentNode; }");
		renderer.writeLine("    window.location.href = 'button-' + target.id;");
		renderer.writeLine("}");
		renderer.writeLine("");

		// function onClickCheckbox(e) { ... }
		renderer.writeLine("function onClickCheckbox(e) {");
		renderer.writeLine("    var target = e.target;");
		renderer.writeLine("    while (target.id == '') { target = target.parentNode; }");
		// The first run of digits in the id. For example, "checkbox-2" and "checkbox-image-2" both
		// give "2", so a click on the image or on the outer div reports the same index.
		renderer.writeLine("    var chkIndex = target.id.match(/\\d+/)[0];");
		renderer.writeLine("");
		renderer.writeLine("    var checked = isCheckboxChecked(chkIndex);");
		// The image is toggled in the page first, and then the new state is reported, e.g.
		// "checkbox-checked-2".
		renderer.writeLine("    changeCheckbox(chkIndex, !checked);");
		renderer.writeLine("");
		renderer.writeLine("    if (!checked) {");
		renderer.writeLine("        window.location.href = 'checkbox-checked-' + chkIndex;");
		renderer.writeLine("    }");
		renderer.writeLine("    else {");
		renderer.writeLine("        window.location.href = 'checkbox-unchecked-' + chkIndex;");
		renderer.writeLine("    }");
		renderer.writeLine("}");
		renderer.writeLine("");
        renderer.writeLine("function measureHeight() {");
        renderer.writeLine("    var elBody   = document.getElementById('message-body');");
        renderer.writeLine("    var elFooter = document.getElementById('message-footer');");
        renderer.writeLine("    var bodyAndFooterHeight = elBody.offsetHeight + elFooter.offsetHeight;");
        renderer.writeLine("    var footerBottom = elFooter.getBoundingClientRect().bottom;");
        renderer.writeLine("    var documentHeight = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight);");
        // Takes the largest of three measures and rounds up. For example, a body of 180 plus a
        // footer of 52, a footer bottom of 230.4 and a document height of 232 give 232.
        renderer.writeLine("    var height = Math.ceil(Math.max(bodyAndFooterHeight, footerBottom, documentHeight));");
        renderer.writeLine("    window.location.href = 'measure-height-' + height;");
        renderer.writeLine("}");
        renderer.writeLine("");

		// function updateProgress(percent) { ... }
		renderer.writeLine("function updateProgress(percent) {");
		renderer.writeLine("    var el = document.getElementById('progress');");
		// For example, a percent of 7 loads progress_007.png.
		renderer.writeLine("    el.src = 'progress_' + padWithZeros(percent, 3) + '.png';");
		renderer.writeLine("}");
		renderer.writeLine("");

		// function updateIndeterminateProgress() { ... }
		if (progressMode == ProgressMode.INDETERMINATE)
		{
			renderer.writeLine("function updateIndeterminateProgress() {");
			renderer.writeLine("    var el = document.getElementById('progress');");
			// Frames run 0, 5, … 165. After 165 the counter becomes 170, which is above the
			// maximum, so it wraps to 0. That gives 34 frames in a cycle.
			renderer.writeLine("    el.src = 'progress_i' + padWithZeros(indProgress, 3) + '.png';");
			renderer.writeLine("    indProgress += 5;");
			renderer.writeLine("    if (indProgress > maxIndProgress) {");
			renderer.writeLine("        indProgress = 0;");
			renderer.writeLine("    }");
			renderer.writeLine("}");
			renderer.writeLine("");

			renderer.writeLine("function stopIndeterminateProgress() {");
			renderer.writeLine("    clearInterval(timerId);");
			renderer.writeLine("}");

			renderer.writeLine("");
		}

		// function padWithZeros(value, length) { ... }
		renderer.writeLine("function padWithZeros(value, length) {");
		// Always pads to three digits whatever length is passed: 7 becomes "007", 42 becomes "042"
		// and 165 stays "165".
		renderer.writeLine("    var result = '';");
		renderer.writeLine("    if (value < 10) {");
		renderer.writeLine("        result = '00' + value;");
		renderer.writeLine("    }");
		renderer.writeLine("    else if (value < 100) {");
		renderer.writeLine("        result = '0' + value;");
		renderer.writeLine("    }");
		renderer.writeLine("    else {");
		renderer.writeLine("        result = '' + value;");
		renderer.writeLine("    }");
		renderer.writeLine("    return result;");
		renderer.writeLine("}");
		renderer.writeLine("");

		// function isCheckboxChecked(index) { ... }
		renderer.writeLine("function isCheckboxChecked(index) {");
		renderer.writeLine("    var el = document.getElementById('checkbox-image-' + index);");
		// Any class name without "unchecked" counts as checked.
		renderer.writeLine("    return (el.className.indexOf('unchecked') < 0);");
		renderer.writeLine("}");
		renderer.writeLine("");

		// function changeCheckbox(index, value) { ... }
		renderer.writeLine("function changeCheckbox(index, value) {");
		renderer.writeLine("    var el = document.getElementById('checkbox-image-' + index);");
		renderer.writeLine("    if (value) {");
		renderer.writeLine("        el.className = 'checked';");
		// The icon paths are fixed into the script when the page is built.
		renderer.writeLine("        el.src = '" + renderer.getCheckboxIcon(true) + "';");
		renderer.writeLine("    }");
		renderer.writeLine("    else {");
		renderer.writeLine("        el.className = 'unchecked';");
		renderer.writeLine("        el.src = '" + renderer.getCheckboxIcon(false) + "';");
		renderer.writeLine("    }");
		renderer.writeLine("}");
		renderer.writeLine("");

		// Attach button press listeners
		renderer.writeLine("els = document.getElementsByTagName('button');");
		renderer.writeLine("");
		renderer.writeLine("for (var i = 0; i < els.length; i++) {");
		// The match is exact, so a button carrying any extra class gets no listener.
		renderer.writeLine("    if (els[i].className === 'message-button') {");
		renderer.writeLine("        els[i].addEventListener('click', onClickButton, false);");
		renderer.writeLine("    }");
		renderer.writeLine("}");
		renderer.writeLine("");

		// Attach checkbox click listeners
		renderer.writeLine("els = document.getElementsByTagName('div');");
		renderer.writeLine("");
		renderer.writeLine("for (var i = 0; i < els.length; i++) {");
		// Only the outer checkbox div gets the listener. Clicks on its icon or caption bubble up
		// to it.
		renderer.writeLine("    if (els[i].className === 'message-checkbox') {");
		renderer.writeLine("        els[i].addEventListener('click', onClickCheckbox, false);");
		renderer.writeLine("    }");
		renderer.writeLine("}");
		renderer.writeLine("");

		if (progressMode == ProgressMode.INDETERMINATE)
		{
			// These var declarations are hoisted, so updateIndeterminateProgress can refer to them
			// even though they are written later.
			renderer.writeLine("var indProgress = 0;");
			renderer.writeLine("var maxIndProgress = 165;");
			renderer.writeLine("var timerId;");
			renderer.writeLine("");

			renderer.writeLine("window.addEventListener('load', function() {");
			// Steps every 100 ms from page load, so one 34-frame cycle takes about 3.4 seconds.
			renderer.writeLine("    timerId = setInterval(updateIndeterminateProgress, 100);");
			renderer.writeLine("})");
		}

		renderer.writeLine("</script>");

		// </body>
		renderer.closeBody();

		// </html>
		renderer.closeHtml();

		String html = renderer.output.toString();

		// The web view is cleared before the new page is loaded, so nothing from a previous build
		// shows.
		webView.clear();
		webView.loadHtml(html);
	}

	@Override
	public final void onViewReady()
	{
		// Measures twice, at 50 ms and 250 ms, so a layout that is still settling at the first
		// pass gets a second report. Each report goes through openLink's measure-height branch.
		webView.runScript("setTimeout(measureHeight, 50); setTimeout(measureHeight, 250);");
	}

	@Override
	public final String getStyleSelector()
	{
		// Matches the body.message rule that onLayoutUpdated adjusts.
		return "body.message";
	}

	@Override
	public final int getGravity()
	{
		return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	}

	@Override
	public final int getDialogHeight()
	{
		int availableHeight = AppUtils.getAvailableHeight(getActivity());
		// Worked example: with 2000 px available, the default is 1800 px. While unmeasured, the
		// height is 1dp. A measured 300 px against a 112dp minimum (224 px at density 2) stays 300
		// px, while 2500 px is capped to 1800 px. If the flag is clear but nothing has been
		// measured, the result is 1800 px.
		int defaultHeight = (int)(availableHeight * 0.9);

		int height = defaultHeight;
		if (useDefaultHeight)
		{
			height = AppUtils.dpToPx(context, 1);
		}
		else if (measuredHeight > 0)
		{
			int minHeight = AppUtils.dpToPx(context, 80 + 32);
			height = Math.min(Math.max(measuredHeight, minHeight), defaultHeight);
		}
		return height;
	}

	@Override
	public final int getDialogWidth()
	{
		int availableWidth = AppUtils.getAvailableWidth(getActivity());
		// The width is 90% of the available width, truncated to int.
		return (int)(availableWidth * 0.90);

	}

	@Override
	public final void openLink(final String link)
	{

		// Only the last path segment is used, e.g. "button-<id>" or "measure-height-232".
		String part = StringUtils.lastPathSegment(link);

		if ( part.startsWith("button-") )
		{
			String id = part.substring("button-".length());
			// An id that is not in LOOKUP gives a null button, which is still passed to the
			// listener.
			DialogButton dialog = (id != null ? (DialogButton) DialogButton.LOOKUP.get(id) : null);

			// Let the listener know which button was pressed and close the dialog
			MessageDialogListener listener = (MessageDialogListener) messageInfo.listener;

			if (listener != null)
			{
				listener.onButtonClicked(dialog);
			}

			// The dialog closes on every button press, whether or not a listener is set.
			dismiss();
		}
		else if (part.startsWith("checkbox-"))
		{
			int chkIndex = StringUtils.parseDigitsInt(part);
			// "checkbox-unchecked-2" gives false and "checkbox-checked-2" gives true.
			boolean checked = part.indexOf("unchecked") < 0;

			// When this flag is on, the state the page already set in onClickCheckbox is applied
			// again from Java.
			boolean animate = ((FeatureFlags) ((ReaderSession) getAppStore()).readerSettings.speechSettings.name).enabled;
			if ( animate )
			{
				String script = "changeCheckbox(" + chkIndex + ", " + (checked ? "true" : "false") + ")";
				webView.runScript(script);
			}

			// Let the listener know the checkbox changed
			MessageDialogListener listener = (MessageDialogListener) messageInfo.listener;

			if ( listener != null )
			{
				// Only the new state is passed on, not the checkbox index.
				listener.onCheckboxChanged(checked);
			}
		}
        else if ( part.startsWith("measure-height-") )
        {
            int height  = StringUtils.parseDigitsInt(part);

            // For example, "measure-height-232" adds the 12dp margin to get 244dp, which is 488 px
            // at density 2.
            measuredHeight = AppUtils.dpToPx(context, height + 12);
            // Only a positive height clears the flag, re-runs the window layout so getDialogHeight
            // uses the measured branch, and fades the dialog in over 120 ms.
            if ( measuredHeight > 0 )
			{
                useDefaultHeight = false;
                applyWindowLayout();
                animateAlpha(1.0f, 120);
            }

            Log.i("Measure Height", height + " - " + measuredHeight);
        }
	}

	@Override
	public final boolean hasCloseButton()
	{
		// The dialog shows no separate close button; closing goes through the page's own buttons.
		return false;
	}

	@Override
	public final boolean isCanceledOnTouchOutside()
	{
		// Only allow dismissal via touch outside when no listener is waiting for a result.
		return !((MessageDialogListener) messageInfo.listener != null);
	}

    /**
     * Any running fade on the decor view is cancelled first, so a reset to 0 is not undone by an
     * earlier fade-in. Nothing happens when there is no dialog or window yet.
     */
    public final void animateAlpha(final float finalAlpha, final int duration)
    {
        Dialog dlg = getDialog();
        if ( dlg != null )
        {
            Window wnd = dlg.getWindow();
            if ( wnd != null )
            {
                View decor = wnd.getDecorView();
                decor.animate().cancel();

                if ( duration > 0 )
                {
                    decor.animate().alpha(finalAlpha).setDuration(duration).start();
                }
                else
                {
                    decor.setAlpha(finalAlpha);
                }
            }
        }
    }

	@Override
	public final void onStart()
	{
        // The alpha is reset before super.onStart, which is where DialogFragment shows the dialog,
        // so the window appears already transparent.
        useDefaultHeight = true;
        animateAlpha(0.0f, 0);
		super.onStart();

        Dialog dialog = getDialog();
		if (dialog != null)
		{
			Window window = dialog.getWindow();
			if (window != null)
			{
				// A transparent window background lets only the web page's own content paint.
				Drawable color = new ColorDrawable(Color.TRANSPARENT);
				window.setBackgroundDrawable(color);
			}
		}

    }
}
