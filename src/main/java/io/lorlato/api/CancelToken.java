package io.lorlato.api;

/**
 * Cooperative cancellation handed in by the library's caller. Long-running work polls it and
 * stops once it reports cancellation; a caller typically passes a lambda.
 */
@FunctionalInterface
public interface CancelToken {

    boolean isCancelled();

    /** Whether work in progress should stop now; by default the same as {@link #isCancelled()}. */
    default boolean shouldStop() {
        return isCancelled();
    }

    /** A token that is never cancelled. */
    static CancelToken none() {
        return () -> false;
    }
}
