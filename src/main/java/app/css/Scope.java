/*
 * Three scope levels; only the CssRule constructors reference APP_LEVEL.
 */
package app.css;

public enum Scope {
    APP_LEVEL,
    BOOK_COLLECTION_LEVEL,
    BOOK_LEVEL
}
