/*
 * Frame base for suspension restricted to an empty context. The constructor rejects a completion
 * whose context is not EmptyCoroutineContext.INSTANCE, and getContext always returns that
 * instance.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Base class for continuations with restricted suspension.
 */
public abstract class RestrictedContinuationImpl extends BaseContinuationImpl {

	public RestrictedContinuationImpl(Continuation<Object> completion) {
		super(completion);
		if (completion != null) {
			// The context is compared by identity, and a null completion skips the check.
			if ((completion.getContext() == EmptyCoroutineContext.INSTANCE) == false) {
				throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext"
						.toString());
			}
		}
	}

	/**
	 * @return [EmptyCoroutineContext].
	 */
	@Override
	public CoroutineContext getContext() {
		return EmptyCoroutineContext.INSTANCE;
	}
}
