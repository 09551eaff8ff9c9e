package app.coroutines;

/**
 * plus of two contexts: the elements of added replace those of base with the same key, and a
 * ContinuationInterceptor always ends up last, so it is found first.
 */
final class Contexts {

    private Contexts() {}

    static CoroutineContext plus(CoroutineContext base, CoroutineContext added) {
        if (added == EmptyContext.INSTANCE) {
            return base;
        }
        return (CoroutineContext) added.fold(base, (acc, value) -> {
            Element element = (Element) value;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(element.getKey());
            if (removed == EmptyContext.INSTANCE) {
                return element;
            }
            Element interceptor = removed.get(ContinuationKey.INSTANCE);
            if (interceptor == null) {
                return new CombinedContext(removed, element);
            }
            CoroutineContext left = removed.minusKey(ContinuationKey.INSTANCE);
            if (left == EmptyContext.INSTANCE) {
                return new CombinedContext(element, interceptor);
            }
            return new CombinedContext(new CombinedContext(left, element), interceptor);
        });
    }
}
