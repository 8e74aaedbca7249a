/*
 * Reduced completion-stage contract: convert to a future, or chain a stage-producing function.
 */
package java9.util.concurrent;

import java9.util.function.Function;

public interface CompletionStage<T> {
    public CompletableFuture<T> toCompletableFuture();

    public <U> CompletionStage<U> thenCompose(
            Function<? super T, ? extends CompletionStage<U>> fn);
}
