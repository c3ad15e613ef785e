package de.eq3.cbcs.vertx.contract;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conditions of the "deploy by contract": a condition is fulfilled once, and
 * everything that waits for it is then run.
 */
public class Condition {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(Condition.class);

	private static final Set<String> fulfilledConditions = new HashSet<>();

	private static final Map<String, List<Runnable>> waiting = new HashMap<>();

	private Condition() {
	}

	/**
	 * Signals the condition named by the {@link EnsuresCondition} annotation
	 * of the calling method.
	 *
	 * @param caller
	 *            the object whose method calls this
	 */
	public static void fulfilled(Object caller) {
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		for (Class<?> c = caller.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
				if (ensures != null && method.getName().equals(methodName)) {
					fulfilled(ensures.value());
					return;
				}
			}
		}
		throw new IllegalStateException(methodName + " is not annotated with @EnsuresCondition");
	}

	/**
	 * Signals the condition.
	 *
	 * @param name
	 *            the name of the condition
	 */
	public static void fulfilled(String name) {
		List<Runnable> actions;
		synchronized (Condition.class) {
			if (!fulfilledConditions.add(name)) {
				return;
			}
			actions = waiting.remove(name);
		}
		logger.info("SYSTEM: Condition '{}' fulfilled, releasing {} waiting", name, actions == null ? 0 : actions.size());
		if (actions != null) {
			actions.forEach(Runnable::run);
		}
	}

	/**
	 * Runs the action once the condition is fulfilled: now, if it is already.
	 *
	 * @param name
	 *            the name of the condition
	 * @param action
	 *            the action
	 */
	public static void whenFulfilled(String name, Runnable action) {
		synchronized (Condition.class) {
			if (!fulfilledConditions.contains(name)) {
				waiting.computeIfAbsent(name, k -> new ArrayList<>()).add(action);
				return;
			}
		}
		action.run();
	}

	/**
	 * Forgets all conditions and waiting actions (for a new start).
	 */
	public static synchronized void reset() {
		fulfilledConditions.clear();
		waiting.clear();
	}
}
