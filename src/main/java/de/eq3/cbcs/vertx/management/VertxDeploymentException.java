package de.eq3.cbcs.vertx.management;

/**
 * Thrown when a deployment could not be performed.
 */
public class VertxDeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	private final VertxManagerState state;

	public VertxDeploymentException(String message, VertxManagerState state) {
		super(message);
		this.state = state;
	}

	/**
	 * @return the state of the manager when the deployment failed
	 */
	public VertxManagerState getState() {
		return state;
	}
}
