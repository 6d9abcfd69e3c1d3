package coroutines.internal;

import java.lang.reflect.Field;

import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * The stack-trace element of a continuation frame, read from the debug metadata that the Kotlin
 * compiler puts on the frame's class (class, method, source file, and the line of the frame's
 * current label); null for a frame without metadata.
 */
final class StackTraceUtil {
	static StackTraceElement createStackTraceElement(BaseContinuationImpl frame) {
		DebugMetadata meta = frame.getClass().getAnnotation(DebugMetadata.class);
		if (meta == null)
			return null;
		int line = -1;
		try {
			Field label = frame.getClass().getDeclaredField("label");
			label.setAccessible(true);
			int index = (Integer) label.get(frame) - 1;
			if (index >= 0 && index < meta.l().length)
				line = meta.l()[index];
		} catch (Exception e) {
		}
		return new StackTraceElement(meta.c(), meta.m(), meta.f(), line);
	}
}
