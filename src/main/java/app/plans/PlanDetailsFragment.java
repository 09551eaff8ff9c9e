/*
 * Shows one reading plan as a web page beneath an optional header image and a tab strip, and turns
 * taps on that page into plan actions. onCreate resolves the plan and the starting day from the
 * arguments, and onWebViewReady adds the image and tabs, picks the first mode and renders.
 * renderHtml builds one of three pages with a fresh PlanWriter, chosen by mode: details (0), day
 * schedule (1) or configuration (2). Links on the page come back through onPageLoaded, whose last
 * path segment picks the action. The fields mode and selectedDay are the state shared between
 * these steps and read by every render.
 */
package app.plans;

import com.bririvan.zh.tov.bible.R;
import app.ui.MessageInfo;

import app.plan.PlanList;
import app.plan.PlanSetup;
import app.plan.PlanStage;
import app.plan.PlanStatus;
import app.plan.PlanWriter;
import app.plan.Schedule;
import app.plan.ScheduleEntry;
import app.plan.Section;

import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.main.LocalDataStore;

import app.ui.WebPageFragment;
import app.reader.ScrollRunnable;

import app.captions.LanguageList;
import app.captions.ReadingState;
import app.captions.TranslationList;

import app.feed.CallbackAdapter;
import app.feed.TextFormat;

import app.network.AppUtils;

import app.util3.StringUtils;
import app.util3.Translator;

import app.io.BaseHtmlWriter;

import app.reader2.ReaderSession;

import app.settings2.ReaderSettings;

import app.ui5.TapImageView;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Tab changes go to a TabSelectionListener built with this fragment, and style changes re-render
 * through onBarStyleApplied.
 */
public class PlanDetailsFragment extends WebPageFragment {

    /**
     * Set in onAttach from the host activity; the setup links cast it to BaseReaderActivity2 to
     * open the setup screen.
     */
    public PlanListener listener;

    public TabLayout tabLayout;
    /**
     * Looked up in onCreate from the "plan-id" argument; every render and link handler reads it.
     */
    public PlanSetup plan;
    /**
     * Page to render: 0 details, 1 day schedule, 2 configuration. It also serves as the tab index,
     * because the three tabs are added in that order.
     */
    public int mode = 0;
    /**
     * A schedule day number (ScheduleEntry.day), not a section index; onCreate converts a section
     * day into this form.
     */
    public int selectedDay = 1;

    /**
     * Tied to the main looper so the delayed scroll posted from onPageLoaded runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public PlanDetailsFragment() {
    }

    @Override
    public final void onBarStyleApplied() {
        // Each guard is needed because a style change can arrive before the view, the tabs or the
        // web view exist.
        if (getView() != null) {
            getView().setBackgroundColor(getBackgroundColor());
        }
        if (container != null) {
            container.setBackgroundColor(getBackgroundColor());
        }
        if (tabLayout != null) {
            applyTabColors();
        }
        if (hasWebView()) {
            webView.setBackgroundColor(getBackgroundColor());
            // The page is rebuilt, not only recoloured, because its HTML is generated from the
            // current settings, such as the item touch colour.
            renderHtml();
        }
    }

    @Override
    public final String getStyleSelector() {
        return "body.plan-details";
    }

    @Override
    public final int getExtraBottomPadding() {
        return 81;
    }

    @Override
    public final Rect getContentPadding() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public final void onWebViewReady() {
        // The header image is added only when the plan has option text. The option is matched to
        // the current font's language code, or to "" when no font is set.
        if (plan.hasOptionText()) {
            String fontSource;
            if (getSettings().getCurrentFont() != null) {
                fontSource = getSettings().getCurrentFont().language.getCode();
            } else {
                fontSource = "";
            }
            ReadingState option = plan.findOption(fontSource);
            // A missing option, or one with a blank path, falls back to the primary option. If
            // that path is blank too, no image is added.
            if ((option == null) || !StringUtils.isNotBlank(option.path)) {
                option = plan.getPrimaryOption();
            }
            if (StringUtils.isNotBlank(option.path)) {
                String path = option.path;
                try {
                    TapImageView imageView = createImageView(getPageCache().getResourceHelper().loadAssetDrawable(path));
                    // Index 0 puts the image above everything already in the container.
                    container.addView(imageView, 0);
                } catch (IOException | RuntimeException ex) {
                    Log.e("Plans", "Failed to load image: " + ex.getMessage());
                } catch (OutOfMemoryError e) {
                    Log.e("Plans", "Out of memory error loading image '" + path + "'");
                }
            }
        }

        TabLayout tabs = new TabLayout(getActivity());
        // Inserted at index 1, so the tabs sit right after the first child, which is the image
        // when one was added.
        container.addView(tabs, 1);
        tabs.setSelectedTabIndicatorHeight(dpToPx(4));
        tabs.setVisibility(View.VISIBLE);
        tabLayout = tabs;

        int defaultColor = Color.DKGRAY;
        String iconStyle = "ui.plans.tabs.icon";
        // Icon tint comes from the "ui.plans.tabs.icon" style colour, dark gray when unset.
        // applyTabColors later replaces it with a tint list.
        int color = AppUtils.parseColorOrDefault(defaultColor, getSettings().getStyleValue(iconStyle, "color"));
        TabLayout.Tab tab1 = tabs.newTab();
        tab1.setIcon(AppUtils.getTintedDrawable(getActivity(), R.drawable.document_info, color));
        tabs.addTab(tab1);
        TabLayout.Tab tab2 = tabs.newTab();
        tab2.setIcon(AppUtils.getTintedDrawable(getActivity(), R.drawable.calendar_arrow, color));
        tabs.addTab(tab2);
        // The settings tab exists only for a started plan, so mode 2 can be reached only then.
        if (plan.isStarted()) {
            TabLayout.Tab tab3 = tabLayout.newTab();
            tab3.setIcon(AppUtils.getTintedDrawable(getActivity(), R.drawable.settings, AppUtils.parseColorOrDefault(defaultColor, getSettings().getStyleValue(iconStyle, "color"))));
            tabLayout.addTab(tab3);
        }

        // A started plan opens on the schedule tab (1), any other plan on the details tab (0).
        mode = (plan.isStarted()) ? 1 : 0;
        TabLayout.Tab selectedTab = tabLayout.getTabAt(mode);
        tabLayout.selectTab(selectedTab);

        // The listener is added after the initial selectTab, so that first selection does not
        // reach it; the render below covers it.
        tabs.addOnTabSelectedListener(new TabSelectionListener(this));
        applyTabColors();

        // Reset before the first render so the page loads into a fresh web view.
        webView.reset();
        renderHtml();
    }

    @Override
    public final void onPageLoaded(String href) {
        // Only the last path segment counts. The prefixes and names tested below match the ids
        // that renderHtml writes into its pages.
        String lastPath = StringUtils.lastPathSegment(href);
        // "D-n" comes from a day box tap when onClickDay navigates to the box id. The day is
        // clamped to the entry count: "D-12" in a 10-entry schedule selects day 10. A non-numeric
        // suffix makes parseInt throw.
        if (lastPath.startsWith("D-")) {
            String number = lastPath.substring(2);
            selectedDay = Integer.parseInt(number);
            selectedDay = Math.min(selectedDay, plan.buildSchedule().entries.size());
            ScheduleEntry entry = plan.buildSchedule().findEntryByDay(selectedDay);
            if (entry != null) {
                DataManager engine = getPageCache();
                // This writer only produces the item markup for the tapped day, which is swapped
                // into the page already shown, so there is no full reload.
                PlanWriter writer = new PlanWriter(engine.library, 0);
                engine.setAssetBaseUrl(writer);
                // The buffer is cleared so only the markup from writeItems is sent to the page.
                writer.output.setLength(0);
                writer.writeItems(entry);
                String html = writer.output.toString();

                // Backslashes are escaped first so the ones added for quotes and line breaks are
                // not doubled; the result fits in a single-quoted JavaScript literal. For example,
                // a line break followed by it's becomes \nit\'s.
                html = html.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
                String html2 = "replaceHtmlInsideContainer('" + html + "');";
                // replaceHtmlInsideContainer is defined only in the mode 1 page script. It fills
                // the div with id "container", and onClickDay has already moved the selected
                // styling.
                webView.runScript(html2);
            }
        } else if (lastPath.startsWith("R-")) {
            // "R-n" passes index n to a ScrollRunnable with argument 2. It is posted after 100 ms
            // rather than run directly.
            String number = lastPath.substring(2);
            int index = Integer.parseInt(number);
            ScrollRunnable jumpRunnable = new ScrollRunnable(this, index, 2);
            handler.postDelayed(jumpRunnable, 100);

        } else if (lastPath.equals("PLAN-start")) {
            // The writer is built here only to resolve the locale. applyStage records the START
            // stage on the plan, and then the activity opens the setup screen for it.
            PlanList repo = getBookContext().getHighlights();
            DataManager engine = getPageCache();
            PlanWriter writer = new PlanWriter(engine.library, 0);
            engine.setAssetBaseUrl(writer);
            Locale locale = writer.resolveLocale();
            repo.applyStage(plan, locale, PlanStage.START);
            ((BaseReaderActivity2) listener).openPlanSetup(plan);

        } else if (lastPath.equals("PLAN-continue")) {
            // Continue jumps to the day of the first incomplete section. If there is no such
            // section, or it has no schedule entry, selectedDay stays as it was.
            Section section = plan.findIncompleteSection();
            if (section != null) {
                ScheduleEntry entry = plan.buildSchedule().findEntryFor(section);
                if (entry != null) {
                    selectedDay = entry.day;
                }
            }
            // selectedDay is set before tab index 1 is selected, so whatever handles the tab
            // change sees the new day.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tabLayout.selectTab(tab);

        } else if (lastPath.equals("PLAN-setup-reminders")) {
            // Same flow as PLAN-start but with the REMINDERS stage.
            PlanList repo = getBookContext().getHighlights();
            DataManager engine = getPageCache();
            PlanWriter writer = new PlanWriter(engine.library, 0);
            engine.setAssetBaseUrl(writer);
            Locale locale = writer.resolveLocale();
            repo.applyStage(plan, locale, PlanStage.REMINDERS);
            ((BaseReaderActivity2) listener).openPlanSetup(plan);

        } else if (lastPath.equals("PLAN-setup-dates")) {
            // Same flow as PLAN-start but with the DATES stage.
            PlanList repo = getBookContext().getHighlights();
            DataManager engine = getPageCache();
            PlanWriter writer = new PlanWriter(engine.library, 0);
            engine.setAssetBaseUrl(writer);
            Locale locale = writer.resolveLocale();
            repo.applyStage(plan, locale, PlanStage.DATES);
            ((BaseReaderActivity2) listener).openPlanSetup(plan);

        } else if (lastPath.equals("PLAN-stop")) {
            // Stopping asks first. The local listener hides the field of the same name and passes
            // the answer to this fragment with code 20.
            String title = Translator.INSTANCE.translate("Plans_Stop_Plan_Confirm_Title");
            String text = Translator.INSTANCE.translate("Plans_Stop_Plan_Confirm_Message");
            CallbackAdapter listener = new CallbackAdapter(20, this);
            MessageInfo prompt = new MessageInfo(title, text);
            prompt.useDefaultButtons();
            prompt.listener = listener;
            postBarAction(prompt);
        }
    }

    /**
     * Fits the image to the viewport width and caps its height at 40% of the screen. For example,
     * with a 1080-pixel viewport and a 2000-pixel screen (cap 800), a 1000×500 image scales to
     * height 540 and stays full width with margin 4. A 600×1200 image would scale to 2160, so it
     * becomes 800 high and 400 wide, with margins of (1080−400)/2 = 340 that centre it.
     */
    public final TapImageView createImageView(BitmapDrawable bitmap) {
        TapImageView imageView = new TapImageView(getActivity());

        int imageWidth = bitmap.getIntrinsicWidth();
        int imageHeight = bitmap.getIntrinsicHeight();
        int contentWidth = getViewportWidth();
        // Image takes at most 40% of the screen height
        int maxHeight = (int) (AppUtils.getScreenHeight(getActivity()) * 40 / 100.0);
        double ratio = (double) imageHeight / (double) imageWidth;
        int scaledHeight = (int) (contentWidth * ratio);
        int h, w;
        if (scaledHeight > maxHeight) {
            h = maxHeight;
            // The width is derived from the capped height using the same ratio, which keeps the
            // aspect.
            w = (int) (h / ratio);
        } else {
            w = ViewGroup.LayoutParams.MATCH_PARENT;
            h = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        Rect imageRect = new Rect();
        // The Rect only carries the size. MATCH_PARENT (−1) gives width −1 and WRAP_CONTENT (−2)
        // gives height −2, so the check below can tell the full-width case apart.
        imageRect.set(0, 0, w, h);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(imageRect.width(), imageRect.height());
        int margin = (imageRect.width() == ViewGroup.LayoutParams.MATCH_PARENT) ? 4 : (getViewportWidth() - imageRect.width()) / 2;
        params.setMargins(margin, dpToPx(4), margin, 8);
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        // FIT_XY fills the computed box. Because w/h keeps the image's ratio, or adjustViewBounds
        // does in the full-width case, nothing is distorted.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(bitmap);
        imageView.requestLayout();

        return imageView;
    }

    /**
     * Rebuilds the whole page for the current mode with a new PlanWriter and loads it. For any
     * mode other than 0, 1 or 2, page stays empty and an empty page is loaded.
     */
    public final void renderHtml() {
        // The plan's book file is parsed on first use, so schedule and text data are loaded before
        // writing.
        if (!plan.open) {
            DataManager engine = getPageCache();
            engine.parseBookFile(plan);
        }

        DataManager engine = getPageCache();
        PlanWriter writer = new PlanWriter(engine.library, 0);
        engine.setAssetBaseUrl(writer);
        webView.clear();

        String page = "";
        Translator translator = Translator.INSTANCE;
        if (mode == 0) {
            PlanSetup planSetup = plan;
            writer.writePlanPage("plan-details");
            writer.writeLine("<div id=\"plan-page\">");
            writer.writePlanImage(planSetup);

            TranslationList titleList = planSetup.values;
            TranslationList descriptionList = planSetup.extraValues;
            if (titleList.hasText()) {
                ReaderSession context = writer.host;
                // Picks the title translation for the current font's language, or for "" when
                // there is no font; getTextOrDefault supplies a fallback text.
                String fontSource = (context.readerSettings.getCurrentFont() != null) ? context.readerSettings.getCurrentFont().language.getCode() : "";
                String title = planSetup.values.getTextOrDefault(fontSource);
                String titleBlock = writer.renderBlock("plan-title", null, title);
                writer.writeLine(titleBlock);
            }

            // Num. days block
            String template = translator.format("Plans_Number_Days", planSetup.getDayCount());
            String daysBlock = writer.renderBlock("plan-days", null, template);
            writer.writeLine(daysBlock);

            // Description block
            if (descriptionList.hasText()) {
                ReaderSession context = writer.host;
                String fontSource = (context.readerSettings.getCurrentFont() != null) ? context.readerSettings.getCurrentFont().language.getCode() : "";
                String description = descriptionList.getTextOrDefault(fontSource);
                String descriptionBlock = writer.renderBlock("plan-description", null, description);
                writer.writeLine(descriptionBlock);
            }

            // State and date block
            Date date1 = planSetup.startDate;
            Locale locale = writer.resolveLocale();
            if (locale == null) {
                locale = Locale.US;
            }
            // The writer's locale is used, or US when it resolves to null. The spaces become
            // &nbsp; so the date never breaks across lines.
            DateFormat format = new SimpleDateFormat("dd MMMM yyyy", locale);
            String dateText = (date1 != null) ? format.format(date1) : "";
            dateText = dateText.replace(" ", "&nbsp;");
            // Only ordinals 1 and 2 write a line, using the started and completed message keys.
            // Any other state shows no date line.
            switch (planSetup.state.ordinal()) {
                case 1:
                    template = translator.format("Plans_Date_Started", dateText);
                    String stateBlock = writer.renderBlock("plan-state-and-date", null, template);
                    writer.writeLine(stateBlock);
                    break;
                case 2:
                    template = translator.format("Plans_Date_Completed", dateText);
                    stateBlock = writer.renderBlock("plan-state-and-date", null, template);
                    writer.writeLine(stateBlock);
                    break;
            }

            // A plan that is not started gets a start button, relabelled "start again" when its
            // state is COMPLETED. A started plan gets continue instead. The button ids are the
            // PLAN-start and PLAN-continue links handled in onPageLoaded.
            if (!planSetup.isStarted()) {
                writer.writeLine(writer.openBlockTag("plan-button-block", null));
                String start = "Plans_Button_Start_Plan";
                if (planSetup.state == PlanStatus.COMPLETED) {
                    start = "Plans_Button_Start_Again";
                }
                String start_text = translator.translate(start);
                String button = writer.renderBlock("plan-button", "PLAN-start", start_text);
                writer.writeLine(button);
                writer.writeLine("</div>");
            } else {
                // Continue reading
                writer.writeLine(writer.openBlockTag("plan-button-block", null));
                String continue_reading = "Plans_Button_Continue_Reading";
                String continue_text = translator.translate(continue_reading);
                String button = writer.renderBlock("plan-button", "PLAN-continue", continue_text);
                writer.writeLine(button);
                writer.writeLine("</div>");
            }

            writer.writeLine("</div>");
            writer.writeLine("<script>");
            writer.writeButtonScript();
            writer.writeLine("</script>");
            writer.closeBody();
            writer.closeHtml();
            page = writer.output.toString();

        } else if (mode == 1) {
            PlanSetup planSetup = plan;
            int day = selectedDay;
            // The entry for the selected day supplies the items listed under the scroller.
            ScheduleEntry entry = planSetup.buildSchedule().findEntryByDay(day);
            boolean isStarted = planSetup.isStarted();
            writer.writePlanPage("plan-day");
            writer.writeLine("<div id=\"plan-page\">");
            writer.writePlanImage(planSetup);

            // Write division of scrollable week buttons
            writer.writeLine(writer.openBlockTag("plan-days-scroller", "scroller"));

            Schedule schedule = planSetup.buildSchedule();
            Calendar calendar = Calendar.getInstance();
            ReaderSettings settings = writer.host.readerSettings;
            Locale locale = writer.resolveLocale();
            // The scroller always shows at least this many boxes; the loop after the entries pads
            // short plans.
            int scrollerSize = 8;
            // Write scroller day boxes
            for (Object scheduleItem : schedule.entries) {
                ScheduleEntry it = (ScheduleEntry) scheduleItem;
                String className = "plan-day-box";
                if (it.section == null) {
                    className = "plan-day-box plan-day-box-empty";
                }
                if (it.day == day) {
                    className = className + " selected plan-day-box-selected";
                } else if (it.section != null) {
                    className = className + " plan-day-box-unselected";
                }
                if ((it.section != null) && it.section.isComplete()) {
                    className = TextFormat.concat(className, " plan-day-box-completed");
                } else {
                    className = TextFormat.concat(className, " plan-day-box-uncompleted");
                }

                String weekdayHtml;
                String numberHtml;
                String monthHtml;
                // Dated entries show weekday, day of month and month. Undated entries show the
                // translated "Day" label with the day number and no month.
                if (it.date != null) {
                    calendar.setTime(it.date);
                    int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 indexes WEEKDAY_KEYS from 0.
                    String weekdayKey = PlanList.WEEKDAY_KEYS[weekday - 1];

                    weekdayHtml = null;
                    boolean translated = false;
                    LanguageList translations = translator.bundle;
                    String languageCode = "";
                    if (translations != null) {
                        languageCode = (String) translations.cache;
                    }
                    // The translated weekday is used only when the bundle has non-blank text for
                    // this key in its current language, read from the bundle's cache field.
                    if ((translations != null) && (StringUtils.isNotBlank(weekdayKey))) {
                        TranslationList list = translator.bundle.getTranslations(weekdayKey);
                        String text = null;
                        if (list != null) {
                            text = list.getTextFor(languageCode);
                        }
                        if (StringUtils.isNotBlank(text)) {
                            String translation = translator.translate(weekdayKey);
                            weekdayHtml = translation;
                            translated = true;
                        }
                    }
                    // Otherwise the abbreviated name comes from the locale, or from US when the
                    // locale is null, and any trailing punctuation the format adds is stripped.
                    if (!translated) {
                        // Use SimpleDateFormat
                        Locale loc = locale;
                        if (loc == null) {
                            loc = Locale.US;
                        }
                        String pattern = "EEE";
                        SimpleDateFormat formatter = new SimpleDateFormat(pattern, loc);
                        Date date = calendar.getTime();
                        weekdayHtml = formatter.format(date);
                        weekdayHtml = StringUtils.stripTrailingPunctuation(weekdayHtml);
                    }
                    weekdayHtml = writer.renderBlock("plan-day-box-weekday", null, weekdayHtml);

                    int number = calendar.get(Calendar.DAY_OF_MONTH);
                    numberHtml = writer.renderBlock("plan-day-box-number", null, Integer.toString(number));

                    // Calendar.MONTH is zero-based, so it indexes MONTH_KEYS directly.
                    int month = calendar.get(Calendar.MONTH);
                    String monthKey = PlanList.MONTH_KEYS[month];

                    String monthName = null;
                    translated = false;
                    translations = translator.bundle;
                    languageCode = "";
                    if (translations != null) {
                        languageCode = (String) translations.cache;
                    }
                    // Same translation-or-locale fallback as the weekday, but for the month
                    // abbreviation, which is then shown in upper case.
                    if ((translations != null) && StringUtils.isNotBlank(monthKey)) {
                        TranslationList list = translator.bundle.getTranslations(monthKey);
                        String text = null;
                        if (list != null) {
                            text = list.getTextFor(languageCode);
                        }
                        if (StringUtils.isNotBlank(text)) {
                            String translation = translator.translate(monthKey);
                            monthName = translation;
                            translated = true;
                        }
                    }
                    if (!translated) {
                        // Use SimpleDateFormat
                        Locale loc = locale;
                        if (loc == null) {
                            loc = Locale.US;
                        }
                        String pattern = "MMM";
                        SimpleDateFormat formatter = new SimpleDateFormat(pattern, loc);
                        Date date = calendar.getTime();
                        monthName = formatter.format(date);
                        monthName = StringUtils.stripTrailingPunctuation(monthName);
                    }
                    monthName = monthName.toUpperCase();
                    monthHtml = writer.renderBlock("plan-day-box-month", null, monthName);
                } else {
                    String dayText = translator.translate("Plans_Day");
                    weekdayHtml = writer.renderBlock("plan-day-box-weekday", null, dayText);
                    numberHtml = Integer.toString(it.day);
                    numberHtml = writer.renderBlock("plan-day-box-number", null, numberHtml);
                    monthHtml = "";
                }
                String html = "<div class=\"plan-day-box-content\">" + weekdayHtml + numberHtml + monthHtml + "</div>";
                // The "D-n" id is what onClickDay reads and what onPageLoaded parses after
                // navigation.
                writer.output.append("<div class=\"" + className + "\" id=\"D-" + it.day + "\">" + html + "</div>");
            }
            // Pad the scroller with blank boxes
            if (planSetup.getDayCount() < scrollerSize) {
                int emptyCount = scrollerSize - planSetup.getDayCount();
                for (int i = 0; i < emptyCount; i++) {
                    writer.output.append("<div class=\"plan-day-box blank\">");
                    writer.output.append("<div class=\"plan-day-box-content\">");
                    writer.output.append("&nbsp;");
                    writer.output.append("</div>");
                    writer.output.append("</div>");
                }
            }
            writer.writeLine("</div>");
            writer.writeLine(BaseHtmlWriter.LINE_SEPARATOR);

            // Write day items
            writer.writeLine(writer.openBlockTag("plan-items", "container"));
            writer.writeItems(entry);
            writer.writeLine("</div>"); // plan-items

            // Close plan-page division
            writer.writeLine("</div>");
            writer.writeLine(BaseHtmlWriter.LINE_SEPARATOR);
            writer.writeLine("<script>");

            // onClickDay()
            writer.writeLine("function onClickDay(e) {");
            writer.writeLine("    var target = e.target;");
            // Climbs from the tapped element to the nearest ancestor that has an id, because taps
            // usually land on the inner weekday, number or month elements.
            writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            writer.writeLine("    if (target.id.indexOf('D-') != 0) { return; }");
            writer.writeLine("    var dayId = target.id.substring(2);");
            // In format 1, the selection classes move in the page and navigation goes to "D-n",
            // which onPageLoaded turns into an in-place item swap. Other formats navigate to a
            // per-day page named from the plan title and day.
            if (writer.format == 1) {
                // Move the selection to the tapped day
                writer.writeLine("    const prevDay = document.querySelector('.plan-day-box-selected');");
                writer.writeLine("    prevDay.classList.remove('plan-day-box-selected');");
                writer.writeLine("    prevDay.classList.remove('selected');");
                writer.writeLine("    prevDay.classList.add('plan-day-box-unselected');");

                writer.writeLine("    const dayDiv  = document.getElementById('D-' + dayId);");
                writer.writeLine("    dayDiv.classList.remove('plan-day-box-unselected');");
                writer.writeLine("    dayDiv.classList.add('selected');");
                writer.writeLine("    dayDiv.classList.add('plan-day-box-selected');");
                writer.writeLine("    window.location.href = target.id;");
            } else {
                writer.writeLine("    window.location.href = \"plan-" + planSetup.title + "-\" + dayId + \".html\";");
            }
            writer.writeLine("}");
            writer.writeLine("");
            // onClickItem()
            writer.writeLine("function onClickItem(e) {");
            // The touch colour is looked up by the current preset name and painted on the tapped
            // item before navigating to the item's id.
            String presetName = settings.getPresetName();
            String selector = "PlanItemTouchColor";
            String touchColor = settings.fontRegistry.getString(selector, presetName);
            writer.writeLine("    var target = e.target;");
            writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            writer.writeLine("    target.style.backgroundColor = '" + touchColor + "';");
            writer.writeLine("    window.location.href = target.id;");
            writer.writeLine("}");
            writer.writeLine("");
            // Empties the container, then moves the parsed nodes out of a temporary div one by
            // one.
            writer.writeLine("function replaceHtmlInsideContainer(htmlString) {");
            writer.writeLine("    const containerDiv = document.getElementById('container');");
            writer.writeLine("    containerDiv.innerHTML = '';");
            writer.writeLine("    const tempDiv = document.createElement('div');");
            writer.writeLine("    tempDiv.innerHTML = htmlString;");
            writer.writeLine("    while (tempDiv.firstChild) {");
            writer.writeLine("        containerDiv.appendChild(tempDiv.firstChild);");
            writer.writeLine("    }");
            writer.writeLine("    tempDiv.remove();");
            writer.writeLine("}");
            writer.writeLine("");
            // window.onload
            writer.writeLine("window.onload = function () {");
            // Scroll the scroller to the selected day
            writer.writeLine("    var el = document.getElementById(\"scroller\");");
            writer.writeLine("    var elRect = el.getBoundingClientRect();");
            writer.writeLine("    var elDay = document.getElementById(\"D-" + day + "\");");
            writer.writeLine("    var elDayRect = elDay.getBoundingClientRect();");
            writer.writeLine("    if ((elRect.width > 0) && (elDayRect.right > elRect.width)) {");
            writer.writeLine("        el.scrollLeft = elDayRect.right - elRect.left - (elRect.width / 2);");
            writer.writeLine("    }");
            writer.writeLine("");
            // Match onClick to day boxes
            writer.writeLine("    els = document.getElementsByTagName('div');");
            writer.writeLine("");
            writer.writeLine("    for (var i = 0; i < els.length; i++) {");
            // indexOf matches any class containing "plan-day-box", so empty and blank boxes get
            // the handler too.
            writer.writeLine("        if (els[i].className.indexOf('plan-day-box') >= 0) {");
            writer.writeLine("            els[i].addEventListener('click', onClickDay, false);");
            writer.writeLine("        }");
            writer.writeLine("    }");
            writer.writeLine("");
            // Match onClick to plan items
            if (isStarted) {
                writer.writeLine("    els = document.getElementsByTagName('div');");
                writer.writeLine("");
                writer.writeLine("    for (var i = 0; i < els.length; i++) {");
                writer.writeLine("        if (els[i].className.indexOf('plan-item') >= 0) {");
                writer.writeLine("            els[i].addEventListener('click', onClickItem, false);");
                writer.writeLine("        }");
                writer.writeLine("    }");
            }
            writer.writeLine("}");
            // Done
            writer.writeLine("</script>");
            writer.closeBody();
            writer.closeHtml();
            page = writer.output.toString();

        } else if (mode == 2) {
            // The configuration page has three info lines, each with a button linking to
            // PLAN-setup-reminders, PLAN-setup-dates or PLAN-stop.
            writer.writePlanPage("plan-config");

            // Reminders
            String info_text = translator.translate("Plans_Config_Setup_Reminders_Info");
            // The space before a colon becomes &nbsp; so the colon cannot wrap onto a line by
            // itself.
            info_text = info_text.replace(" :", "&nbsp;:");
            writer.writeLine(writer.renderBlock("plan-config-info", null, info_text));
            String reminders_text = translator.translate("Plans_Config_Setup_Reminders_Button");
            writer.writeLine(writer.renderBlock("plan-button plan-config-button", "PLAN-setup-reminders", reminders_text));

            // Start date
            String dates_text = translator.translate("Plans_Config_Change_Dates_Info");
            dates_text = dates_text.replace(" :", "&nbsp;:");
            writer.writeLine(writer.renderBlock("plan-config-info", null, dates_text));
            String stopText = translator.translate("Plans_Config_Change_Dates_Button");
            writer.writeLine(writer.renderBlock("plan-button plan-config-button", "PLAN-setup-dates", stopText));

            // Stop
            String stop_info_text = translator.translate("Plans_Config_Stop_Plan_info");
            stop_info_text = stop_info_text.replace(" :", "&nbsp;:");
            writer.writeLine(writer.renderBlock("plan-config-info", null, stop_info_text));
            stopText = translator.translate("Plans_Button_Stop_Plan");
            writer.writeLine(writer.renderBlock("plan-button plan-config-button", "PLAN-stop", stopText));

            writer.writeLine(BaseHtmlWriter.LINE_SEPARATOR);
            writer.writeLine("<script>");
            writer.writeButtonScript();
            writer.writeLine("</script>");
            writer.closeBody();
            writer.closeHtml();
            page = writer.output.toString();
        }

        webView.loadHtml(page);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlanListener, or attaching fails with a
        // ClassCastException naming the activity. A context that is not an Activity leaves
        // listener null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (PlanListener) activity;
            } catch (ClassCastException ex) {
                String text = TextFormat.concat(activity, " must implement OnPlanListener");
                throw new ClassCastException(text);
            }
        }
    }

    @Override
    public final void onCreate(Bundle arguments) {
        super.onCreate(arguments);

        // Bundle.getInt returns 0 when "plan-day" is absent, so both that case and the −1 default
        // reach the fallback below.
        int day = -1;
        if (getArguments() != null) {
            String planId = getArguments().getString("plan-id");
            plan = getBookContext().getHighlights().findPlan(planId);
            day = getArguments().getInt("plan-day");
        }
        if (!plan.open) {
            DataManager engine = getPageCache();
            engine.parseBookFile(plan);
        }

        LocalDataStore store = new LocalDataStore(getContext(), getBookContext());
        store.restorePlans();

        // With no usable day, the first incomplete section's index is used, or 1 when every
        // section is complete.
        if (day < 1) {
            Section section = plan.findIncompleteSection();
            if (section != null) {
                day = section.index;
            } else {
                day = 1;
            }
        }

        if (plan != null) {
            // The section day is converted to its schedule day. It becomes 1 when the section has
            // no entry.
            Section section = plan.getDay(day);
            ScheduleEntry entry = plan.buildSchedule().findEntryFor(section);
            selectedDay = (entry != null) ? entry.day : 1;
        }
    }

    /**
     * Sets background and indicator colours from the theme, with a fixed light gray indicator in
     * the night theme. Icons and text use the same colour in all three states (unchecked, checked,
     * default), so selection does not change their tint. Black is the fallback when a style colour
     * is unset.
     */
    public final void applyTabColors() {

        int backgroundColor = getThemeColor(0, "ui.plans.tabs", "background-color");
        tabLayout.setBackgroundColor(backgroundColor);

        if (getBookContext().readerSettings.isNightTheme()) {
            tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            int tabIndicatorColor = getThemeColor(0, "ui.plans.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
        }

        // Styled using style properties
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}, {}};
        int defaultColor = Color.BLACK;
        int color = AppUtils.parseColorOrDefault(defaultColor, getSettings().getStyleValue("ui.plans.tabs.icon", "color"));
        int[] iconColors = {color, color, color};
        ColorStateList iconTintStateList = new ColorStateList(states, iconColors);
        tabLayout.setTabIconTint(iconTintStateList);
        defaultColor = Color.BLACK;
        color = AppUtils.parseColorOrDefault(defaultColor, getSettings().getStyleValue("ui.plans.tabs.text", "color"));
        int[] textColors = {color, color, color};
        ColorStateList textTintStateList = new ColorStateList(states, textColors);
        tabLayout.setTabTextColors(textTintStateList);
    }
}
