package flow.state;

/**
 * The downstream a flow operator collects into.
 */
public interface Transformer {
}
