package de.eq3.cbcs.vertx.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns the Vert.x instance and deploys the staged verticles by class name.
 * With "deploy by contract", a verticle annotated with
 * {@link WaitForCondition} is deployed once its condition is fulfilled,
 * without holding up the others.
 */
public class VertxManager {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(VertxManager.class);

	/** Deploy verticles annotated with WaitForCondition by contract. */
	public static final boolean DEPLOY_BY_CONTRACT = true;

	/** Deploy as worker (in the worker thread pool). */
	public static final boolean THREADPOOL = true;

	/** Seconds to wait for one deployment or undeployment. */
	private static final long TIMEOUT_SECONDS = 30;

	private final Vertx vertx;

	private final boolean deployByContract;

	private final ClassLoader classLoader;

	private volatile VertxManagerState state = VertxManagerState.INITIALIZED;

	private final List<Object[]> staged = new ArrayList<>();

	private final List<String> stagedUndeployments = new ArrayList<>();

	private final Map<String, String> deploymentIds = new HashMap<>();

	public VertxManager(boolean deployByContract, boolean osgiCompatible, VertxOptions options) {
		this.deployByContract = deployByContract;
		this.classLoader = osgiCompatible ? VertxManager.class.getClassLoader()
				: Thread.currentThread().getContextClassLoader();
		Condition.reset();
		vertx = Vertx.vertx(options);
	}

	/**
	 * @return the Vert.x instance
	 */
	public Vertx getVertxInstance() {
		return vertx;
	}

	/**
	 * @return the state
	 */
	public VertxManagerState getState() {
		return state;
	}

	/**
	 * Stages a verticle with one instance for deployment.
	 */
	public void stage(String className) {
		stage(className, 1, new JsonObject(), false);
	}

	/**
	 * Stages a verticle for deployment.
	 */
	public void stage(String className, int instances, boolean worker) {
		stage(className, instances, new JsonObject(), worker);
	}

	/**
	 * Stages a verticle with a configuration for deployment.
	 */
	public synchronized void stage(String className, int instances, JsonObject config, boolean worker) {
		staged.add(new Object[] { className,
				new DeploymentOptions().setInstances(instances).setConfig(config).setWorker(worker) });
	}

	/**
	 * Deploys the staged verticles in their order, each waiting for the one
	 * before. Verticles that wait for a condition are deployed when it is
	 * fulfilled.
	 *
	 * @return the state after the deployments
	 */
	public VertxManagerState performDeployments() {
		List<Object[]> toDeploy;
		synchronized (this) {
			if (state != VertxManagerState.INITIALIZED && state != VertxManagerState.DEPLOYMENT_FINISHED) {
				return state;
			}
			state = VertxManagerState.PERFORMING_DEPLOYMENT;
			toDeploy = new ArrayList<>(staged);
			staged.clear();
		}
		for (Object[] entry : toDeploy) {
			if (state != VertxManagerState.PERFORMING_DEPLOYMENT) {
				return state;
			}
			String className = (String) entry[0];
			DeploymentOptions options = (DeploymentOptions) entry[1];
			Class<?> verticleClass;
			try {
				verticleClass = classLoader.loadClass(className);
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				logger.error("SYSTEM: Deployment of {} failed: class not found", className);
				continue;
			}
			WaitForCondition contract = verticleClass.getAnnotation(WaitForCondition.class);
			if (deployByContract && contract != null) {
				logger.info("SYSTEM: {} waits for condition '{}'", className, contract.value());
				Condition.whenFulfilled(contract.value(), () -> {
					if (state == VertxManagerState.PERFORMING_DEPLOYMENT
							|| state == VertxManagerState.DEPLOYMENT_FINISHED) {
						deploy(className, verticleClass, options);
					}
				});
			} else {
				deploy(className, verticleClass, options).join();
			}
		}
		synchronized (this) {
			if (state == VertxManagerState.PERFORMING_DEPLOYMENT) {
				state = VertxManagerState.DEPLOYMENT_FINISHED;
			}
			return state;
		}
	}

	private CompletableFuture<Void> deploy(String className, Class<?> verticleClass, DeploymentOptions options) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		vertx.deployVerticle(() -> {
			try {
				return (Verticle) verticleClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, options, result -> {
			if (result.succeeded()) {
				synchronized (this) {
					deploymentIds.put(className, result.result());
				}
				logger.info("SYSTEM: Deployed {}", className);
			} else {
				logger.error("SYSTEM: Deployment of " + className + " failed", result.cause());
			}
			done.complete(null);
		});
		return done;
	}

	/**
	 * Starts the shutdown: running and waiting deployments are ended.
	 */
	public synchronized void initShutdown() {
		state = VertxManagerState.SHUTDOWN_INITIATED;
	}

	/**
	 * Stages a deployed verticle for undeployment.
	 *
	 * @param className
	 *            the class name it was deployed with
	 * @param finalUndeployment
	 *            true, if it is undeployed for the shutdown
	 */
	public synchronized void stageForUndeployment(String className, boolean finalUndeployment) {
		if (finalUndeployment) {
			state = VertxManagerState.SHUTDOWN_INITIATED;
		}
		stagedUndeployments.add(className);
	}

	/**
	 * Undeploys the staged verticles in their order, in the background. The
	 * state becomes UNDEPLOYMENT_SUCCESSFUL or UNDEPLOYMENT_FAILED.
	 */
	public synchronized void performStagedUndeployments() {
		List<String> toUndeploy = new ArrayList<>(stagedUndeployments);
		stagedUndeployments.clear();
		state = VertxManagerState.PERFORMING_FINAL_UNDEPLOYMENT;
		new Thread(() -> {
			boolean success = true;
			for (String className : toUndeploy) {
				String id;
				synchronized (this) {
					id = deploymentIds.remove(className);
				}
				if (id == null) {
					continue;
				}
				CompletableFuture<Boolean> done = new CompletableFuture<>();
				vertx.undeploy(id, result -> done.complete(result.succeeded()));
				try {
					success &= done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
					logger.debug("SYSTEM: Undeployed {}", className);
				} catch (Exception e) {
					logger.error("SYSTEM: Undeployment of " + className + " failed", e);
					success = false;
				}
			}
			state = success ? VertxManagerState.UNDEPLOYMENT_SUCCESSFUL : VertxManagerState.UNDEPLOYMENT_FAILED;
		}, "vertx-undeployment").start();
	}

	/**
	 * Closes Vert.x.
	 */
	public void shutdown() {
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(result -> closed.complete(null));
		try {
			closed.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.warn("SYSTEM: Vert.x did not close in time", e);
		}
	}
}
