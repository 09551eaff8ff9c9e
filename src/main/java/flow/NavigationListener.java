package flow;

/**
 * A flow whose collect wraps the collector in a safe collector before collecting.
 */
public interface NavigationListener extends Flow {
}
