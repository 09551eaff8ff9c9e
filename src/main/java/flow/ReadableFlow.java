/*
 * A marker subtype of Flow that adds no methods of its own.
 */
package flow;

public interface ReadableFlow extends Flow {
}
