package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * A link between two channels of the same device that the device has built
 * in, e.g. from its key to its switch.
 */
public class InternalLinkDescription {
	private final int sourceIndex;
	private final int targetIndex;
	private final List<ConfigurationParameter> deviantSourceParameters;
	private final List<ConfigurationParameter> deviantTargetParameters;


	/**
	 * @param sourceIndex
	 *            the index of the sending channel
	 * @param targetIndex
	 *            the index of the receiving channel
	 * @param deviantSourceParameters
	 *            the link parameters of the source that differ from the channel
	 *            type (may contain null for unknown parameters)
	 * @param deviantTargetParameters
	 *            the link parameters of the target that differ from the channel
	 *            type (may contain null for unknown parameters)
	 */
	public InternalLinkDescription(int sourceIndex, int targetIndex,
					List<ConfigurationParameter> deviantSourceParameters,
					List<ConfigurationParameter> deviantTargetParameters) {
		this.sourceIndex = sourceIndex;
		this.targetIndex = targetIndex;
		this.deviantSourceParameters = deviantSourceParameters;
		this.deviantTargetParameters = deviantTargetParameters;
	}


	/**
	 * @return the index of the sending channel
	 */
	public int getSourceIndex() {
		return sourceIndex;
	}


	/**
	 * @return the index of the receiving channel
	 */
	public int getTargetIndex() {
		return targetIndex;
	}


	/**
	 * @return the deviant link parameters of the source
	 */
	public List<ConfigurationParameter> getDeviantSourceParameters() {
		return deviantSourceParameters;
	}


	/**
	 * @return the deviant link parameters of the target
	 */
	public List<ConfigurationParameter> getDeviantTargetParameters() {
		return deviantTargetParameters;
	}
}
