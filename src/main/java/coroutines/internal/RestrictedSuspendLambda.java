/*
 * Restricted suspending frame that also acts as a function object with a fixed arity given at
 * construction.
 */
package coroutines.internal;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

/**
 * Base class for restricted suspend lambdas.
 */
public abstract class RestrictedSuspendLambda
	extends RestrictedContinuationImpl
	implements FunctionBase<Object>
{
	private final int arity;

	public RestrictedSuspendLambda(int arity, Continuation<Object> completion) {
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
		// With a null completion it renders as a lambda via Reflection; otherwise it uses the
		// frame description from BaseContinuationImpl.
		if (getCompletion() == null) {
			result = Reflection.renderLambdaToString((FunctionBase<?>)this);
			Intrinsics.checkNotNullExpressionValue(result, "renderLambdaToString(this)");
		} else {
			result = super.toString();
		}
		return result;
	}
}
