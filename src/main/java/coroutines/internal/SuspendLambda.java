/*
 * Suspend lambda frame with context and interception support, which reports the arity it was
 * constructed with.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

/**
 * Base class for suspend lambdas.
 */
public abstract class SuspendLambda
	extends ContinuationImpl
	implements FunctionBase<Object>
{
	private final int arity;

	public SuspendLambda(int arity, Continuation<Object> completion) {
		super(completion);
		this.arity = arity;
	}

	@Override
	public int getArity() {
		return arity;
	}

	@Override
	public String toString() {
		String result;
		// A lambda with no completion prints through Reflection's lambda rendering; once it has a
		// completion, it prints its continuation location instead.
		if (getCompletion() == null) {
			result = Reflection.renderLambdaToString((FunctionBase<?>)this);
			Intrinsics.checkNotNullExpressionValue(result, "renderLambdaToString(this)");
		} else {
			result = super.toString();
		}
		return result;
	}
}
