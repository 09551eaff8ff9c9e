package app.selection;

public final class CurrentSelection {
    public CurrentSelection(String s) {
    }
}
