/*
 * Stages three verticles for deployment by contract: one that waits for a condition, one whose
 * class does not exist and a plain one. Only the plain one is deployed at first, and the waiting
 * one follows once the condition is fulfilled. Once shutdown has started, both are undeployed.
 */
package de.eq3.cbcs.vertx.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.VertxOptions;

import org.junit.Test;

public class VertxManagerTest {

	@WaitForCondition("test.condition")
	public static class WaitingVerticle extends AbstractVerticle {
	}

	public static class PlainVerticle extends AbstractVerticle {
	}

	@Test
	public void verticleWaitingForConditionDeploysOnlyAfterItIsFulfilled() throws Exception {
		VertxManager manager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT, false, new VertxOptions());
		manager.stage(WaitingVerticle.class.getName());
		// This class cannot be loaded, yet the others must still deploy and the state must still
		// reach DEPLOYMENT_FINISHED.
		manager.stage("de.eq3.no.such.Verticle");
		manager.stage(PlainVerticle.class.getName());

		assertEquals(VertxManagerState.DEPLOYMENT_FINISHED, manager.performDeployments());
		assertEquals(1, manager.getVertxInstance().deploymentIDs().size());

		Condition.fulfilled("test.condition");
		// The deployment after fulfilment is asynchronous, so the loop waits up to 5 s (50 × 100
		// ms) for the second deployment id.
		for (int i = 0; i < 50 && manager.getVertxInstance().deploymentIDs().size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, manager.getVertxInstance().deploymentIDs().size());

		manager.initShutdown();
		manager.stageForUndeployment(PlainVerticle.class.getName(), true);
		manager.stageForUndeployment(WaitingVerticle.class.getName(), true);
		manager.performStagedUndeployments();
		// Waits for both the state and the empty id set, since either can lag behind the other.
		for (int i = 0; i < 50 && (manager.getState() != VertxManagerState.UNDEPLOYMENT_SUCCESSFUL
				|| !manager.getVertxInstance().deploymentIDs().isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertEquals(VertxManagerState.UNDEPLOYMENT_SUCCESSFUL, manager.getState());
		assertTrue(manager.getVertxInstance().deploymentIDs().isEmpty());
		manager.shutdown();
	}
}
