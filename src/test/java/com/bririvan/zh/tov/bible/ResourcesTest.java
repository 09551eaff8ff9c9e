/*
 * Checks that the app's resources match how the code uses them, under Robolectric. One test
 * inflates each layout that has its own XML file under src/main/res/layout, with the app theme
 * applied, and fails naming the layout that threw. The other scans the Java and Kotlin sources for
 * literal resource ids, in hex or decimal. Each id must name an existing resource whose type
 * matches the type byte inside the id.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The resources the code looks up: each app layout inflates, each numeric id resolves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Both paths are relative to the working directory, so both tests read the module's source
     * tree from there.
     */
    private static final Path RES = Paths.get("src/main/res");
    private static final Path JAVA = Paths.get("src/main/java");
    /** Type byte (0x7fTT0000) of each resource type the code names by number, as public.xml fixes them. */
    private static final Map<Integer, String> TYPES = Map.of(0x08, "drawable", 0x0a, "id", 0x0d, "layout",
            0x10, "mipmap", 0x12, "raw", 0x13, "string");
    /**
     * Matches 0x7f plus six hex digits, or a ten-digit decimal that starts with 21; decimal
     * matches outside the 0x7f range are dropped after decoding.
     */
    private static final Pattern NUMBER = Pattern.compile("\\b(0x7f[0-9a-fA-F]{6}|21[0-9]{8})\\b");

    @Test
    public void everyAppLayoutInflatesWithTheAppTheme() throws Exception {
        // The theme wrapper lets theme attributes used by the layouts resolve during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> inflated = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            File xml = RES.resolve("layout/" + field.getName() + ".xml").toFile();
            if (!xml.exists()) continue;   // a library's layout
            int id = field.getInt(null);
            try {
                // Inflating against a throwaway parent with attachToRoot false lets the root's
                // layout params resolve without adding the view anywhere.
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + field.getName() + " does not inflate", e);
            }
            inflated.add(field.getName());
        }
        // Without this, a loop that skipped every layout would still pass, so the two named
        // layouts must be among those inflated.
        assertTrue(inflated.toString(), inflated.contains("activity_main") && inflated.contains("fragment_calculator"));
    }

    @Test
    public void everyNumericIdInTheCodeResolvesToItsType() throws IOException {
        Map<Integer, String> numbers = new TreeMap<>();
        try (Stream<Path> files = Files.walk(JAVA)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt")).toList()) {
                // Text from // to the end of each line is removed before matching, so ids that
                // appear in line comments are not checked.
                Matcher m = NUMBER.matcher(Files.readString(file).replaceAll("//[^\n]*", ""));
                while (m.find()) {
                    // Long.decode reads both forms, so 2131558401 and 0x7f0d0001 give the same
                    // value and land under one key.
                    long value = Long.decode(m.group(1));
                    // The TreeMap keeps ids sorted and one file name per id; a later file with the
                    // same id replaces the earlier name.
                    if (value >= 0x7f000000L && value <= 0x7fffffffL) numbers.put((int) value, file.getFileName().toString());
                }
            }
        }
        // A scan that matched nothing would otherwise check nothing and pass.
        assertTrue(numbers.size() > 100);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Map.Entry<Integer, String> e : numbers.entrySet()) {
            int id = e.getKey();
            String where = "0x" + Integer.toHexString(id) + " (" + id + ") in " + e.getValue();
            String type;
            try {
                type = resources.getResourceTypeName(id);
            } catch (Resources.NotFoundException nf) {
                throw new AssertionError("no resource " + where);
            }
            // The type byte picks the expected name: 0x7f0d0001 shifted right by 16 and masked to
            // 0xff gives 0x0d, so it must be a layout. A byte not in TYPES gives null and fails.
            assertEquals(where, TYPES.get((id >> 16) & 0xff), type);
        }
    }
}
