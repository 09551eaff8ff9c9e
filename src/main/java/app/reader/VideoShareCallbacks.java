/*
 * Supplies the callbacks a video share needs by delegating to a ContentsFragment and its verse
 * image builder. Each getter for the reference, book, chapter and section calls prepare on the
 * builder before reading its field, so every value comes from a fresh prepare. When a saved file
 * is reported with a record count of 2, onFileSaved shares it as a video along with the
 * reference's share text.
 */
package app.reader;

import android.graphics.Bitmap;
import android.net.Uri;

import app.feed.ChapterShareManager;
import app.network.AppUtils;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui.MessageInfo;
import app.util3.Translator;
import app.verse.VerseImageBuilder;

public final class VideoShareCallbacks implements AudioView {
	public final ContentsFragment fragment;
	
	public VideoShareCallbacks(ContentsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void setProgress(int progress) { fragment.setOrientationOnUi(progress); }
	
	@Override
	public ScriptureReference getSession() {
		VerseImageBuilder helper = fragment.getVerseHelper();
		helper.prepare();
		return helper.parsedReference;
	}
	
	@Override
	public String getStringById(int strId) { return Translator.INSTANCE.translate("Share_Video"); }
	
	@Override
	public void showDialog(final MessageInfo message) { fragment.postBarAction(message); }
	
	@Override
	public void onFileSaved(Uri uri, String filePath, String fileName, int recordCount) {
		// Any other record count is ignored, so nothing is shared.
		if (recordCount == 2) {
			ContentsFragment outer = fragment;
			VerseImageBuilder helper = outer.getVerseHelper();
			helper.prepare();
			ScriptureReference reference = helper.parsedReference;
			ChapterShareManager shareMgr = new ChapterShareManager(outer.getActivity(), outer.getAppStore());
			outer.trackShareContent("image-video", reference);
			String content = outer.getBookContext().getShareText(reference);
			String subject = Translator.INSTANCE.translate("Share_Video");
			shareMgr.shareStream(subject, uri, content, "video/*", 906);
		}
	}
	
	@Override
	public void showDialogOnce(final MessageInfo message) { fragment.postBarActionDeferred(message); }
	
	@Override
	public boolean isNetworkAvailable() { return false; }
	
	@Override
	public boolean fileExists(String filePath) {
		Bitmap bmp = fragment.getVerseHelper().buildImage();
		return (bmp != null) ? AppUtils.saveBitmapToFile(filePath, bmp) : false;
	}
	
	@Override
	public void showMessage(String message) { fragment.showMessageOnUi(message); }
	
	@Override
	public BookModel getSettings() {
		VerseImageBuilder helper = fragment.getVerseHelper();
		helper.prepare();
		return helper.book;
	}
	
	@Override
	public void showToast(String message) { fragment.showError(message); }
	
	@Override
	public Section getProjectInfo() {
		VerseImageBuilder helper = fragment.getVerseHelper();
		helper.prepare();
		return helper.verse;
	}
	
	@Override
	public void hideProgress() { fragment.refreshActivityUi(); }
	
	@Override
	public BookDocument getPreferences() {
		VerseImageBuilder helper = fragment.getVerseHelper();
		helper.prepare();
		return helper.chapter;
	}
	
	@Override
	public String getString(String strId) { return Translator.INSTANCE.translate(strId); }
}
