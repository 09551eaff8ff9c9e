package app.users;

import app.captions.TranslationList;

/** An option of a dropdown field; without a value its label text is submitted. */
public final class FieldOption {
    public TranslationList label;
    public String value;
}
