/*
 * Drives a chain of suspendable frames, where each frame holds the continuation to resume when it
 * finishes. resumeWith runs a frame's invokeSuspend and returns if the frame suspends again.
 * Otherwise it passes the value, or the wrapped exception, to the caller frame, looping up the
 * chain instead of recursing. Subclasses supply invokeSuspend and may override create2 and
 * releaseIntercepted.
 */
package coroutines.internal;

import java.io.Serializable;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

/**
 * Base class for all coroutines implementations.
 */
public abstract class BaseContinuationImpl
	implements Continuation<Object>, CoroutineStackFrame, Serializable
{

	private final Continuation<Object> completion;

	public BaseContinuationImpl(Continuation<Object> completion) {
		this.completion = completion;
	}

	/**
	 * The default throws, so only subclasses that override it can be created from a value and a
	 * completion. A null completion fails the not-null check before the throw.
	 */
	public Continuation<Unit> create2(Object value, Continuation<?> completion) {
		Intrinsics.checkNotNullParameter(completion, "completion");
		throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
	}

	protected abstract Object invokeSuspend(Object result);

	protected void releaseIntercepted() {
		// does nothing here, overridden in ContinuationImpl
	}

	public final Continuation<Object> getCompletion() {
		return completion;
	}

	@Override
	public CoroutineStackFrame getCallerFrame() {
		Continuation<Object> lCompl = completion;
		return lCompl instanceof CoroutineStackFrame ? (CoroutineStackFrame)lCompl : null;
	}

	@Override
	public final void resumeWith(Object result) {
		BaseContinuationImpl current = this;
		do {
			// This loop unrolls recursion in current.resumeWith(param)
			DebugProbesKt.probeCoroutineResumed(current);
			BaseContinuationImpl param = current;
			Continuation<Object> completion = param.completion;
			Intrinsics.checkNotNull(completion);
			try {
				// COROUTINE_SUSPENDED means the frame will be resumed later, so the loop returns
				// without touching the completion. A thrown exception becomes a failure Result and
				// travels up like a value.
				Object outcome = param.invokeSuspend(result);
				if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
					return;
				}
				result = outcome;
			}
			catch (Throwable exception) {
				Result.Companion rcom = Result.Companion;
				result = ResultKt.createFailure(exception);
			}
			// Each finished frame releases its intercepted continuation before control moves to
			// its caller.
			param.releaseIntercepted();
			if (completion instanceof BaseContinuationImpl) {
				// unrolling recursion via loop
				current = (BaseContinuationImpl) completion;
			} else {
				// top-level completion reached -- invoke and return
				completion.resumeWith(result);
				return;
			}
		}
		while (true);
	}

	public StackTraceElement getStackTraceElement() {
		return StackTraceUtil.createStackTraceElement(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Continuation at ");
		// Falls back to the class name when no stack trace element is available.
		Object stackTraceElement = getStackTraceElement();
		if (stackTraceElement == null)
			stackTraceElement = getClass().getName();
		sb.append(stackTraceElement);
		return sb.toString();
	}
}
