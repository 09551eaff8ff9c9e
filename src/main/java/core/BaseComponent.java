/*
 * Declares an abstract type that adds nothing to ImageUrlCallback but its own name.
 */
package core;

public abstract class BaseComponent extends ImageUrlCallback {

}
