package de.eq3.cbcs.util;

import de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory;

/**
 * Hands out loggers. The loggers delegate to the configured factory, which
 * may be set after they were handed out (AbstractServer sets it from the
 * "Log.Factory" property); until then the SLF4J factory is used.
 */
public class EQ3LoggerFactory {

	/**
	 * Factory of concrete loggers.
	 */
	public interface ILoggerFactory {
		IEQ3Logger getLogger(String name);
	}

	/**
	 * volatile, so a factory set by setLoggerFactory is seen by all threads without locking.
	 */
	private static volatile ILoggerFactory factory = new Slf4jLoggerFactory();

	private EQ3LoggerFactory() {
	}

	/**
	 * Sets the factory that creates the concrete loggers.
	 *
	 * @param loggerFactory
	 *            the factory
	 */
	public static void setLoggerFactory(ILoggerFactory loggerFactory) {
		factory = loggerFactory;
	}

	/**
	 * Gets a logger for a class.
	 *
	 * @param clazz
	 *            the class
	 * @return the logger
	 */
	public static IEQ3Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * Gets a logger by name.
	 *
	 * @param name
	 *            the logger name
	 * @return the logger
	 */
	public static IEQ3Logger getLogger(String name) {
		return (IEQ3Logger) java.lang.reflect.Proxy.newProxyInstance(IEQ3Logger.class.getClassLoader(),
				new Class<?>[] { IEQ3Logger.class }, new java.lang.reflect.InvocationHandler() {
					private ILoggerFactory usedFactory;
					private IEQ3Logger delegate;

					@Override
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
							throws Throwable {
						IEQ3Logger target;
						synchronized (this) {
							// This is a reference comparison. The delegate is made on the first
							// call and remade whenever the factory changes, so loggers already
							// held in static fields switch to the new factory. The lock keeps
							// usedFactory and delegate a matching pair.
							if (usedFactory != factory) {
								usedFactory = factory;
								delegate = factory.getLogger(name);
							}
							target = delegate;
						}
						// toString, equals and hashCode are answered by the handler, not by the
						// concrete logger.
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						return method.invoke(target, args);
					}
				});
	}
}
