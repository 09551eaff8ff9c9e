package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ContentsFragment;
import app.ui.PdfViewerFragment;

/** PDF documents: a contents item opens the shipped PDF in the pdf.js viewer. */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentJobTest {

    @Test
    public void aContentsItemOpensThePdfInThePdfJsViewer() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
        // Only the viewer may read files from file URLs; the app's other pages may not.
        assertFalse(contents.webView.getSettings().getAllowFileAccessFromFileURLs());
        ContentsLinks.clickItem(contents, "Reading Guide");
        PdfViewerFragment pdf = (PdfViewerFragment) AppStartTest.top(main);
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=../../documents/reading-guide.pdf",
                shadowOf(pdf.webView).getLastLoadedUrl());
        assertEquals("reading-guide", main.titleView.getText().toString());
        assertTrue(pdf.webView.getSettings().getAllowFileAccessFromFileURLs());
        // The viewer page and the document it opens are shipped.
        main.getAssets().open("pdfjs/web/viewer.html").close();
        main.getAssets().open("documents/reading-guide.pdf").close();
    }
}
