/*
 * Adds a coroutine context and a lazily built, cached intercepted continuation to the base frame.
 * intercepted() asks the context's interceptor once and caches the result, falling back to this
 * frame. releaseIntercepted, which resumeWith runs after the frame completes, hands that
 * continuation back to the interceptor and replaces it with a completed marker.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.jvm.internal.CompletedContinuation;

/**
 * Base class for all coroutines implementations.
 */
public abstract class ContinuationImpl
	extends BaseContinuationImpl
{

	private final CoroutineContext context;
	private transient Continuation<Object> intercepted;

	public ContinuationImpl(Continuation<Object> completion) {
		// Takes the completion's context. A null completion leaves the context null, and
		// getContext then fails its not-null check.
		this(completion, completion != null ? completion.getContext() : null);
	}

	public ContinuationImpl(Continuation<Object> completion,
							CoroutineContext context) {
		super(completion);
		this.context = context;
	}

	@Override
	public CoroutineContext getContext() {
		CoroutineContext t = context;
		Intrinsics.checkNotNull(t);
		return t;
	}

	@Override
	protected void releaseIntercepted() {
		Continuation<Object> intercepted = this.intercepted;
		// When no interceptor wrapped the frame, the cached value is this, and there is nothing to
		// give back.
		if (intercepted != null && intercepted != this) {
			CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
			Intrinsics.checkNotNull(element);
			((ContinuationInterceptor) element).releaseInterceptedContinuation(intercepted);
		}
		// The marker is non-null, so after release intercepted() returns it instead of asking the
		// interceptor again.
		this.intercepted = CompletedContinuation.INSTANCE;
	}

	public final Continuation<Object> intercepted() {
		Continuation<Object> phaseIIIb = intercepted;
		if (phaseIIIb == null) {
			ContinuationInterceptor interceptor = getContext().get(ContinuationInterceptor.Key);
			if (interceptor == null || (phaseIIIb = interceptor.interceptContinuation(this)) == null) {
				phaseIIIb = this;
			}
			intercepted = phaseIIIb;
		}
		return phaseIIIb;
	}
}
