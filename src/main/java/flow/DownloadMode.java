package flow;

/**
 * A flow that collects its upstream again after a failure, while its retry predicate allows.
 */
public interface DownloadMode extends Flow {
}
