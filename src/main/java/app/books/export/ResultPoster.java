package app.books.export;

import java.util.Collections;

/**
 * Runs on the UI thread. Kind 0: a language list request failed; that list (listKind 0 suggested,
 * 1 all) counts as loaded and empty, and the message is shown.
 */
public final class ResultPoster implements Runnable {
    public final LanguagePickerFragment fragment;
    public final int listKind;
    public final String message;
    public final int kind;

    public ResultPoster(LanguagePickerFragment fragment, int listKind, String message, int kind) {
        this.fragment = fragment;
        this.listKind = listKind;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            default:
                if (this.listKind == 0) {
                    this.fragment.suggestedLoaded = true;
                    this.fragment.fillItems(this.fragment.languageItems, Collections.emptyList());
                } else {
                    this.fragment.allLoaded = true;
                    this.fragment.fillItems(this.fragment.bibleItems, Collections.emptyList());
                }
                this.fragment.loadData();
                this.fragment.showDialogOnUi("YouVersion", this.message);
                return;
        }
    }
}
