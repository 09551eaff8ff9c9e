package app.util3;

public abstract class BookEntry {
    public String getUrl() { return null; }
    public void setUrl(String url) { }
    public String getTitle() { return null; }
    public String getImage() { return null; }
    public boolean hasUrl() { return false; }
}
