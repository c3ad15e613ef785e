/*
 * Builds Transaction objects for device management: each static method assembles a list of task
 * objects and wraps it with a TransactionPriority, the caller ID, a request ID and the affected
 * devices. Task types include radio frame sends, link-partner table changes, object-model updates,
 * persistence commands and notifications. Most frame-building methods call the access point's
 * getApplicationSequenceNumber once for each frame they create. Configuration and link methods
 * queue a start, set-by-index and commit sequence of frames, then persistence and pending-change
 * notification tasks after them. The largest method, createDirectExecutionTransaction, converts
 * logical state values with each parameter's type converter and packs them into direct-execution
 * frames grouped by their direct-execution code. The class holds no mutable state of its own
 * beyond its constants and logger.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import static de.eq3.cbcs.util.core.ByteArrayUtils.getBytes;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorFactoryResetCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDefaultIpCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.AddLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.CancelOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.DevicePersistenceCommand;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.RemoveLinkPartnerCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendFrameOnOtauIntervalCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.hmipcommand.SendRoutingTableRequestFrameCommand;
import de.eq3.cbcs.hmipcommand.SetIPAddressCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionData;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionDataType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.protocol.hmip.application.RequestStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds only static methods. Apart from fillSetIPAddressTransaction, each public method returns a
 * newly built Transaction; the two OTAU send methods return null instead when the frame is null.
 */
public class TransactionTaskFactory {

	private static final int KEY_VALUE_PAIR_NUMBER = 9;
	/**
	 * Flag bit OR-ed into the byte of LOGIC data index 0 in createDirectExecutionTransaction; with
	 * the value bit at bit 6, a true value gives 0xC0 and a false one 0x80.
	 */
	private static final byte ACCESS_CONTROLLER = (byte) 0x80;
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionTaskFactory.class);

	/**
	 * Single-task transaction that fetches inclusion data for the request and the new address; its
	 * priority comes from the listener mode carried in the request itself.
	 */
	public static Transaction createInclusionRequestTransaction(DeviceInclusionRequestFrame request,
			final byte[] newAddress, String callerID) {

		final ArrayList<Object> taskList = new ArrayList<>();
		taskList.add(new GetInclusionDataCommand(request, newAddress));

		return new Transaction(taskList, TransactionPriority.getByListenerMode(request.getListenerMode()), callerID);
	}

	public static Transaction createLocalKeyInclusionAcceptTransaction(final DeviceInclusionRequestFrame request,
			final byte[] newAddress, final byte[] jdLocalKey, final int sequenceNumber, IDevice device,
			String callerID) {

		// An operation mode byte that ListenerMode cannot map falls back to PERMANENT_LISTENER, so
		// an unknown value still yields a priority instead of aborting the inclusion.
		ListenerMode sendMode;
		try {
			sendMode = ListenerMode.getByValue(request.getOperationMode());
		} catch (InvalidEnumValueException e) {
			sendMode = ListenerMode.PERMANENT_LISTENER;
			logger.trace("The mode for sending the inclusion accept is unknown, use default", e);
		}

		// The affected-devices list holds just the device being included.
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);

		// When the MAC-layer source differs from the IP source, the MAC source is passed to
		// AddLinkPartnerCommand as the extra address, the same slot
		// createInclusionAcceptTransaction fills with routerAddress; otherwise the two-argument
		// form is used. The link-partner task is queued before the accept task.
		ArrayList<Object> taskList = new ArrayList<Object>();

		// enter a new link partner before the inclusion is done
		if(!Arrays.equals(request.getHeader().getSource(), request.getHeader().getIpSource())){
			taskList.add(new AddLinkPartnerCommand(newAddress, request.getOperationMode(), request.getHeader().getSource()));
		}else{
			taskList.add(new AddLinkPartnerCommand(newAddress, request.getOperationMode()));
		}
		
		taskList.add(new SendInclusionAcceptWithLocalKey(request, newAddress, jdLocalKey, sequenceNumber));
		
		// Passes -1 as the request ID, as the other inclusion, route and reallocation transactions
		// here do.
		return new Transaction(taskList, TransactionPriority.getByListenerMode(sendMode), callerID, -1, devices);
	}

	/**
	 * Same task layout as the local-key variant, but the accept frame arrives already built and
	 * the extra link-partner address comes in as routerAddress; the frame is sent with the
	 * listener mode resolved from operationMode.
	 */
	public static Transaction createInclusionAcceptTransaction(byte[] jdAdr, byte operationMode,
			DeviceInclusionAcceptFrame deviceInclusionAcceptFrame, IDevice device, String callerID, 
			byte [] routerAddress) throws InvalidParameterLengthException {

		// Same fallback as in the local-key variant: an unmappable operationMode is treated as
		// PERMANENT_LISTENER for both the send and the priority.
		ListenerMode sendMode;
		try {
			sendMode = ListenerMode.getByValue(operationMode);
		} catch (InvalidEnumValueException e) {
			sendMode = ListenerMode.PERMANENT_LISTENER;
			logger.trace("The mode for sending the inclusion accept is unknown, use default", e);
		}

		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);

		// A non-null routerAddress is stored with the new link partner; a null one selects the
		// two-argument AddLinkPartnerCommand.
		ArrayList<Object> taskList = new ArrayList<Object>();

		// enter a new link partner before the inclusion is done
		if(routerAddress != null){
			taskList.add(new AddLinkPartnerCommand(jdAdr, operationMode, routerAddress));
		}else{
			taskList.add(new AddLinkPartnerCommand(jdAdr, operationMode));
		}
		
		taskList.add(new SendFrameCommand(deviceInclusionAcceptFrame, sendMode));
		
		return new Transaction(taskList, TransactionPriority.getByListenerMode(sendMode), callerID, -1, devices);
	}

	/**
	 * Builds one route response frame addressed to MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS,
	 * listing the device's address as IP destination and nextHop as next hop, and sends it with
	 * PERMANENT_LISTENER mode and priority.
	 */
	public static Transaction createUnsolicitedRouteResponseTransaction(IDevice device, byte operationMode,
			String callerID, byte [] nextHop) throws InvalidParameterLengthException {

		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);

		ArrayList<Object> taskList = new ArrayList<Object>();
		RouteManagementHeader header = new RouteManagementHeader(new byte[3], MacHeader.MULTICAST_ADDRESS_ALL_ROUTERS,
				RouteManagementCommandType.ROUTE_RESPONSE);
		RouteResponseFrame unsolicitedRouteResponse = new RouteResponseFrame(header);
		RouteResponse unsolicitedResponse = new RouteResponse();

		unsolicitedResponse.setIpDestinationAddress(
				new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, getBytes(device.getAddress())));
		// A null nextHop is encoded as a three-byte zero address rather than omitted, so the
		// response always carries a next-hop field.
		if(nextHop != null){
			unsolicitedResponse.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, nextHop));
		}else{
			unsolicitedResponse.setNextHopAddress(new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS, new byte[3]));
		}
			
		unsolicitedResponse.setOperationMode(operationMode);
		unsolicitedResponse.setDistance((byte) 7);
		unsolicitedResponse.setOperationModeValid(true);
		unsolicitedRouteResponse.getRouteResponses().add(unsolicitedResponse);

		taskList.add(new SendFrameCommand(unsolicitedRouteResponse, ListenerMode.PERMANENT_LISTENER, false));
		return new Transaction(taskList, TransactionPriority.PERMANENT_LISTENER, callerID, -1, devices);
	}

	/**
	 * Re-registers the device as a link partner from its address and listener mode value and, if
	 * needPersistence is set, also queues a save of the device record.
	 */
	public static Transaction createReallocateDeviceTransaction(IAccessPoint accessPoint, IDevice device,
			String callerID, boolean needPersistence) {
		byte[] address = getBytes(device.getAddress());
		byte operationMode = device.getListenerMode().getValue();

		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		ArrayList<Object> taskList = new ArrayList<Object>();
		taskList.add(new AddLinkPartnerCommand(address, operationMode));

		// With needPersistence false the transaction holds only the link-partner task.
		if (needPersistence) {
			final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		}

		return new Transaction(taskList, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, -1, devices);
	}

	/**
	 * Overload that derives the priority from the device's listener mode and delegates to the full
	 * variant.
	 */
	public static Transaction createDirectExecutionTransaction(IDevice device, HMIPAccessPoint accessPoint, byte channel,
			Map<String, Object> parameters, String callerID, int requestID, String targetAddress)
			throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException,
			InvalidEnumValueException, MissingNonOptionalParameterException {
		return createDirectExecutionTransaction(device, accessPoint, channel, parameters, callerID, requestID,
				targetAddress, TransactionPriority.getByListenerMode(device.getListenerMode()));
	}

	/**
	 * Turns a map of logical state values for one channel into direct-execution frames. Each value
	 * is converted by its StateParameter's type converter and handled by direct-execution code: 0,
	 * 1 and 3 become standalone LOCK, UNLOCK and EXECUTION_STOP frames, 2 gathers level and timing
	 * for one execution-start frame, 6 gathers identify settings, and all other codes are packed
	 * into the sorted map and emitted as data frames grouped by code. Lookup, conversion or enum
	 * failures throw before any Transaction is returned.
	 */
	public static Transaction createDirectExecutionTransaction(IDevice device, HMIPAccessPoint accessPoint, byte channel,
			Map<String, Object> parameters, String callerID, int requestID, String targetAddress,
			TransactionPriority priority) throws ParameterNotFoundException, ConversionException,
			InvalidParameterLengthException, InvalidEnumValueException, MissingNonOptionalParameterException {
		ArrayList<Object> taskList = new ArrayList<Object>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		// A non-null targetAddress replaces the device address as frame destination, and every
		// (targetAddress == null) flag passed below then becomes false.
		byte[] deviceAddress = getBytes(device.getAddress());
		if (targetAddress != null)
			deviceAddress = getBytes(targetAddress);

		// Integer : commandId (byte), DATA Type (byte), DataType occurrence (byte)
		TreeMap<Integer, byte[]> sortedDirectExecutionData = new TreeMap<Integer, byte[]>();
		// These hold values gathered across loop iterations for codes 2 and 6; null means the
		// matching parameter was not in the map.
		Byte level = null;
		DirectExecutionTime timeSpan = null;
		DirectExecutionTime onTime = null;
		Byte identificationMode = null;
		Byte identifyTargetlevel = null;
		DirectExecutionTime identifyDuration = null;

		for (String parameterName : parameters.keySet()) {

			// Throws ParameterNotFoundException if the channel has no state description or no
			// parameter of this name, so no transaction is built.
			StateParameter stateParameter = getStateParameter(device, parameterName, channel);

			Object parameterValue = parameters.get(parameterName);
			ITypeConverter converter = stateParameter.getTypeConverter();
			// Conversion runs for every parameter, including lock, unlock and stop whose value is
			// then not used, so a bad value still raises ConversionException.
			byte[] physicalValue = converter.convertLogicalToPhysical(parameterValue);

			// Lock, unlock and stop frames are appended at once, in the iteration order of the
			// parameters map, ahead of every frame built after the loop.
			if (stateParameter.getDirectExecutionCode() == 0) {
				taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createDirectExecutionCommand(new byte[3],
						deviceAddress, (targetAddress == null), false, accessPoint.getApplicationSequenceNumber(),
						channel, DirectExecutionActionType.LOCK), device.getListenerMode(), (targetAddress == null)));
				continue;

			} else if (stateParameter.getDirectExecutionCode() == 1) {
				taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createDirectExecutionCommand(new byte[3],
						deviceAddress, (targetAddress == null), false, accessPoint.getApplicationSequenceNumber(),
						channel, DirectExecutionActionType.UNLOCK), device.getListenerMode(), (targetAddress == null)));
				continue;

			} else if (stateParameter.getDirectExecutionCode() == 2) {
				// Data index 0 takes byte 3 of the converted value as the level, so the converter
				// output must have at least four bytes; indexes 1 and 2 become time span and on
				// time, and any other index is ignored.
				switch (stateParameter.getDataIndex()) {
				case 0:
					level = physicalValue[3];
					break;

				case 1:
					timeSpan = new DirectExecutionTime(physicalValue);
					break;
				case 2:
					onTime = new DirectExecutionTime(physicalValue);
					break;
				default:
					break;
				}
				continue;

			} else if (stateParameter.getDirectExecutionCode() == 3) {
				taskList.add(new SendFrameCommand(
						HomeMaticIPFrameFactory.createDirectExecutionCommand(new byte[3], deviceAddress,
								(targetAddress == null), false, accessPoint.getApplicationSequenceNumber(), channel,
								DirectExecutionActionType.EXECUTION_STOP),
						device.getListenerMode(), (targetAddress == null)));
				continue;
			} else if (stateParameter.getDirectExecutionCode() == 6) {
				// Data indexes 0 to 7 are OR-ed into one identification mode byte, e.g. 0x01 then
				// 0x04 give 0x05; index 8 is the target level and 9 the duration. Any other index
				// matches no case and is dropped.
				switch (stateParameter.getDataIndex()) {
				case (byte) 0x0:
				case (byte) 0x1:
				case (byte) 0x2:
				case (byte) 0x3:
				case (byte) 0x4:
				case (byte) 0x5:
				case (byte) 0x6:
				case (byte) 0x7:
					if (identificationMode == null) {
						identificationMode = physicalValue[3];
					} else {
						identificationMode = (byte) (identificationMode | physicalValue[3]);
					}
					break;
				case (byte) 0x8:
					identifyTargetlevel = physicalValue[3];
					break;
				case (byte) 0x9:
					identifyDuration = new DirectExecutionTime(physicalValue);
					break;
				}
				continue;
			}

			// Packs code, data type and occurrence into one int so the TreeMap orders entries by
			// code first, then data type, then occurrence; e.g. code 5, data type 2, occurrence 1
			// give 0x050201. Entries with equal keys are merged below.
			Integer mapKey = ((stateParameter.getDirectExecutionCode() << 16)
					| (stateParameter.getDataType() << 8)
					| stateParameter.getDataTypeOccurrence());
			// An unknown data type byte throws InvalidEnumValueException here.
			DirectExecutionDataType dataType = DirectExecutionDataType.getByValue(stateParameter.getDataType());
			byte dataIndex = stateParameter.getDataIndex();

			// logic is treated different, because two bits for each datapoint
			// followed by the value
			switch (dataType) {
			// Each LOGIC data index owns two bits of one byte, the higher set as a marker and the
			// lower carrying the last bit of the value: index 0 uses bits 7-6, 1 bits 5-4, 2 bits
			// 3-2, others bits 1-0. With index 0 true and index 2 false, the merge below yields
			// 0xC0 | 0x08 = 0xC8.
			case LOGIC:
				switch (dataIndex) {
				case 0:
					physicalValue = new byte[] {
							(byte) (ACCESS_CONTROLLER
									| ((physicalValue[physicalValue.length - 1] & (byte) 0x01) << (byte) 0x06)) };
					break;
				case 1:
					physicalValue = new byte[] {
							(byte) ((byte) 0x20 | ((physicalValue[physicalValue.length - 1] & (byte) 0x01) << 4)) };
					break;
				case 2:
					physicalValue = new byte[] {
							(byte) ((byte) 0x08 | ((physicalValue[physicalValue.length - 1] & (byte) 0x01) << 2)) };
					break;
				default:
					physicalValue = new byte[] {
							(byte) ((byte) 0x02 | (byte) (physicalValue[physicalValue.length - 1] & (byte) 0x01)) };
					break;
				}

				// For a LOGIC entry with occurrence n, one-byte zero placeholders are inserted for
				// occurrences 0 to n-1 that are still absent, so the completeness check after the
				// loop accepts them; a later real value for such an occurrence is OR-ed onto the
				// zero byte.
				if (stateParameter.getDataTypeOccurrence() != 0) {
					for (byte i = 0; i < stateParameter.getDataTypeOccurrence(); i++) {
						Integer otherOccurrenceMapKey = (mapKey & ~0x000000ff) | i;
						if (!sortedDirectExecutionData.containsKey(otherOccurrenceMapKey)) {
							sortedDirectExecutionData.put(otherOccurrenceMapKey, new byte[1]);
						}
					}
				}
				break;
			// Index 0 moves the low two bits of the last byte to bits 7-6 and index 1 keeps the
			// low six bits, so both halves OR into one byte, e.g. 0x02 and 0x15 give 0x80 | 0x15 =
			// 0x95.
			case TEMPERATURE_SET_POINT:
				// bit 6-7 on 6 bit
				if (dataIndex == 0) {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 1] << 6) };
				} else {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 1] & (byte) 0x3f) };
				}
				break;

			// Same two-bit and six-bit split as TEMPERATURE_SET_POINT.
			case DIFFERENTIAL_TEMPERATURE:
				// bit 6-7 on 6 bit
				if (dataIndex == 0) {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 1] << 6) };
				} else {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 1] & (byte) 0x3f) };
				}
				break;

			// Two-byte result: index 0 puts the last input byte's low bits into bits 7-6 of the
			// first byte and leaves the second byte zero; index 1 fills the low six bits of the
			// first byte from the second-to-last input byte and the whole second byte from the
			// last, so merging both gives one 16-bit value.
			case DURATION:
				// bit 6-7 on 6 bit and 8-15on 16 bit
				if (dataIndex == 0) {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 1] << 6), 0 };
				} else {
					physicalValue = new byte[] { (byte) (physicalValue[physicalValue.length - 2] & (byte) 0x3f),
							physicalValue[physicalValue.length - 1] };
				}
				break;

			// Seven-byte layout read from input bytes 0 to 3: index 0 fills positions 0 and 1, the
			// high nibble of 4 and position 5; index 1 fills positions 2 and 3, the low nibble of
			// 4 and position 6. The two halves never overlap when OR-merged, and the input must
			// have at least four bytes.
			case PERIOD:
				// bit 20-23 on 4 bit and 16-19 on 4 bit and 8-15 on 16 bit
				if (dataIndex == 0) {
					physicalValue = new byte[] { physicalValue[0], physicalValue[1], 0, 0,
							(byte) (physicalValue[2] << 4), physicalValue[3], 0 };
				} else {
					physicalValue = new byte[] { 0, 0, physicalValue[0], physicalValue[1],
							(byte) (physicalValue[2] & 0x0f), 0, physicalValue[3] };
				}
				break;

			// The fixed-width types keep only trailing bytes of the converter output: two for
			// UNSIGNED_INTEGER_16BIT, one for ENUMERATION and LEVEL, three for ADDRESS and
			// FLAG_REGISTER_24. A data type with no case here keeps the full output.
			case UNSIGNED_INTEGER_16BIT:
				physicalValue = new byte[] { physicalValue[physicalValue.length - 2],
						physicalValue[physicalValue.length - 1] };
				break;

			case ENUMERATION:
				physicalValue = new byte[] { physicalValue[physicalValue.length - 1] };
				break;

			case ADDRESS:
				physicalValue = new byte[] { physicalValue[physicalValue.length - 3],
						physicalValue[physicalValue.length - 2], physicalValue[physicalValue.length - 1] };
				break;

			case LEVEL:
				physicalValue = new byte[] { physicalValue[physicalValue.length - 1] };
				break;

			case FLAG_REGISTER_24:
				physicalValue = new byte[] { physicalValue[physicalValue.length - 3],
						physicalValue[physicalValue.length - 2], physicalValue[physicalValue.length - 1] };
				break;
			}

			// A key seen before is merged bytewise with OR over the old array's length, which is
			// how split fields such as LOGIC bits or the two PERIOD halves combine into one entry.
			byte[] oldData = sortedDirectExecutionData.get(mapKey);
			if (oldData != null) {
				for (int i = 0; i < oldData.length; i++) {
					// Assumption: all value lengths are equal
					physicalValue[i] |= oldData[i];
				}
			}
			sortedDirectExecutionData.put(mapKey, physicalValue);
		}

		// The execution-start frame is built only when a level was supplied; a time span or on
		// time given without a level is not sent.
		if (level != null) {
			DirectExecutionCommandFrame frame = HomeMaticIPFrameFactory
					.createDirectExecutionExecutionStartCommand(new byte[3], deviceAddress, (targetAddress == null),
							false, accessPoint.getApplicationSequenceNumber(), channel, level);
			if (timeSpan != null) {
				frame.setTimeSpan(timeSpan);
			}
			// Setting an on time always leaves a time span on the frame, using a fixed default
			// span when none was given.
			if (onTime != null) {
				if (timeSpan == null) {
					frame.setTimeSpan(new DirectExecutionTime((byte) 0, 5));
				}
				frame.setOnTime(onTime);
			}

			taskList.add(new SendFrameCommand(frame, device.getListenerMode(), (targetAddress == null)));
		}

		// The identify frame is built only if at least one of indexes 0-7 was given; a missing
		// target level becomes 0 and the duration, if any, is attached as on time.
		if (identificationMode != null) {
			if (identifyTargetlevel == null)
				identifyTargetlevel = 0;
			DirectExecutionCommandFrame frame = HomeMaticIPFrameFactory.createDirectExecutionIdentifyCommand(new byte[3],
					deviceAddress, (targetAddress == null), false, accessPoint.getApplicationSequenceNumber(), channel,
					identificationMode, identifyTargetlevel);
			if (identifyDuration != null) {
				frame.setOnTime(identifyDuration);
			}
			taskList.add(new SendFrameCommand(frame, device.getListenerMode(), (targetAddress == null)));

		}

		// Walks the sorted keys and opens a new frame whenever the code in bits 16-23 changes, so
		// all data of one code share a frame and are added in ascending data type and occurrence
		// order.
		DirectExecutionCommandFrame frame = null;
		for (Integer commandAndDataType : sortedDirectExecutionData.keySet()) {
			// Unpacks the key built in the loop, e.g. 0x050201 back to code 5, data type 2,
			// occurrence 1.
			byte command = (byte) ((commandAndDataType) >> 16);
			byte dataTypeValue = (byte) (((commandAndDataType) >> 8) & 0xff);
			byte dataTypeOccurrence = (byte) ((commandAndDataType) & 0xff);

			// Occurrences must be contiguous from 0: an entry with occurrence 2 needs entries 0
			// and 1. A gap throws MissingNonOptionalParameterException with the name of the first
			// state parameter matching the missing code, data type and occurrence.
			if (dataTypeOccurrence != 0) {
				for (byte i = 0; i < dataTypeOccurrence; i++) {
					Integer otherOccurrenceMapKey = (commandAndDataType & ~0x000000ff) | i;
					if (!sortedDirectExecutionData.containsKey(otherOccurrenceMapKey)) {
						String parameterName = "";
						StateDescription stateDescription = device.getChannel(channel).getChannelDescription()
								.getChannelTypeDescription().getStateDescription();
						for (StateParameter parameter : stateDescription.getParameters()) {
							if (parameter.getDataType() == dataTypeValue
									&& parameter.getDirectExecutionCode() == command
									&& parameter.getDataTypeOccurrence() == i) {
								parameterName = parameter.getName();
								break;
							}
						}
						throw new MissingNonOptionalParameterException(parameterName);
					}
				}
			}
			// A code with no DirectExecutionActionType throws InvalidEnumValueException, which
			// propagates to the caller.
			DirectExecutionActionType action = DirectExecutionActionType.getByValue(command);

			// A change of code finishes the current frame, which is queued here with the
			// two-argument SendFrameCommand; the last frame after the loop is queued with the
			// targetAddress flag as well.
			if (frame == null || frame.getActionType().getValue() != command) {
				if (frame != null) {
					taskList.add(new SendFrameCommand(frame, device.getListenerMode()));
				}

				frame = HomeMaticIPFrameFactory.createDirectExecutionCommand(new byte[3], deviceAddress,
						(targetAddress == null), false, accessPoint.getApplicationSequenceNumber(), channel, action);
				frame.setDeviceSpecificData(new ArrayList<DirectExecutionData>());
			}
			DirectExecutionDataType dataType = DirectExecutionDataType.getByValue(dataTypeValue);
			frame.getDeviceSpecificData()
					.add(new DirectExecutionData(dataType, sortedDirectExecutionData.get(commandAndDataType)));
		}
		if (frame != null) {
			taskList.add(new SendFrameCommand(frame, device.getListenerMode(), (targetAddress == null)));
		}
		// Task order is: lock, unlock and stop frames, then execution start, then identify, then
		// the grouped data frames; the caller's requestID and priority are kept.
		return new Transaction(taskList, priority, callerID, requestID, devices);
	}

	/**
	 * One status request frame for channelIndex, sent with the device's listener mode, which also
	 * sets the priority.
	 */
	public static Transaction createRequestStatusTransaction(IDevice device, ShareableHMIPAccessPoint accessPoint,
			String callerId, int requestId, int channelIndex) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		RequestStatusFrame frame = HomeMaticIPFrameFactory.createStausRequestFrame(new byte[3], deviceAddress, false,
				accessPoint.getApplicationSequenceNumber(), channelIndex);
		ListenerMode listenerMode = device.getListenerMode();
		taskList.add(new SendFrameCommand(frame, listenerMode));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerId,
				requestId, devices);
	}

	/**
	 * Sends one service frame for each key in the device's service parameter lists that matches a
	 * ServiceType ack value; unmatched keys send nothing but are still counted.
	 */
	public static Transaction createRequestServiceParameterTransaction(IDevice device, HMIPAccessPoint accessPoint,
			String callerID, int requestID) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
		SortedMap<Integer, HashMap<String, ConfigurationParameter>> serviceParameterSets = serviceDescription
				.getParameterLists();
		int counter = 0;

		for (Integer serviceTypeValue : serviceParameterSets.keySet()) {
			ServiceType requestServiceType = ServiceType.INVALID_OR_UNKNOWN;
			// Linear search comparing the low byte of the key with each getAckValue; no match
			// leaves INVALID_OR_UNKNOWN.
			for (ServiceType serviceType : ServiceType.values()) {
				if (serviceTypeValue.byteValue() == serviceType.getAckValue()) {
					requestServiceType = serviceType;
					break;
				}
			}
			if (requestServiceType != ServiceType.INVALID_OR_UNKNOWN) {
				boolean stayAwake = false;
				// stayAwake is true for every key except the last in the map, counted over all
				// keys: three keys give true, true, false, and if the last key has no ServiceType
				// no frame goes out with false.
				if ((counter + 1) < serviceParameterSets.size()) {
					stayAwake = true;
				}
				ServiceFrame frame = HomeMaticIPFrameFactory.createServiceFrame(new byte[3], deviceAddress, stayAwake,
						accessPoint.getApplicationSequenceNumber(), requestServiceType, new byte[] {});
				ListenerMode listenerMode = device.getListenerMode();
				// Only the first key uses the device's listener mode and later frames use
				// PERMANENT_LISTENER; if the first key has no ServiceType, no frame uses the
				// device's mode.
				if (counter != 0) {
					listenerMode = ListenerMode.PERMANENT_LISTENER;
				}
				taskList.add(new SendFrameCommand(frame, listenerMode));
			}
			counter++;
		}
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Sends one routing table request to the device through SendRoutingTableRequestFrameCommand,
	 * prioritised by the device's listener mode.
	 */
	public static Transaction createRequestRoutingTableTransaction(IDevice device, HMIPAccessPoint accessPoint,
			String callerID, int requestID) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		RoutingTableRequestFrame frame = new RoutingTableRequestFrame(new RouteManagementHeader(new byte[3],
				deviceAddress, RouteManagementCommandType.ROUTING_TABLE_REQUEST));
		taskList.add(new SendRoutingTableRequestFrameCommand(frame, device.getListenerMode()));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Writes one configuration list of a channel: a start frame against
	 * getDeviceConfigurationLinkPartner, the entries of newListData in frames of at most nine, a
	 * commit frame, then tasks that persist newParameters, update cyclic timeouts and notify about
	 * pending configuration. listNumber is unboxed with byteValue, so it must not be null.
	 */
	public static Transaction createDeviceConfigurationTransaction(Vertx vertx, IDevice device,
			ShareableHMIPAccessPoint accessPoint, byte channel, Integer listNumber,
			Map<Byte, ConfigurationData> newListData, Map<String, Object> newParameters, String callerID,
			int requestID) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		LinkPartnerAddress linkPartnerAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
		byte linkPartnerChannel = 0;
		byte linkPartnerOperationMode = 0;
		final int maxConfigurationDataLengthPerFrame = 9;
		byte[] deviceAddress = getBytes(device.getAddress());
		ListenerMode nextListenerMode = device.getListenerMode();
		taskList.add(new SendFrameCommand(
				HomeMaticIPFrameFactory.createStartParameterSetting(new byte[3], deviceAddress, true,
						accessPoint.getApplicationSequenceNumber(), channel, linkPartnerAddress, linkPartnerChannel,
						listNumber.byteValue(), linkPartnerOperationMode),
				nextListenerMode));
		// Only the start frame uses the device's own listener mode; every later frame here goes
		// out as PERMANENT_LISTENER.
		nextListenerMode = ListenerMode.PERMANENT_LISTENER;

		// Keys are copied into an array in the map's iteration order so entries can be read in
		// chunks: 20 entries give frames of 9, 9 and 2, and an empty map sends only start and
		// commit.
		Object[] indexValues = newListData.keySet().toArray();
		for (int j = 0; j < newListData.size(); j += maxConfigurationDataLengthPerFrame) {
			int nextSize = newListData.size() - j;
			if (nextSize > maxConfigurationDataLengthPerFrame) {
				nextSize = maxConfigurationDataLengthPerFrame;
			}
			ConfigurationData[] listConfigData = new ConfigurationData[nextSize];

			for (int i = 0; i < nextSize; i++) {
				listConfigData[i] = newListData.get(indexValues[i + j]);
			}
			taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createSetParameterByIndex(new byte[3],
					deviceAddress, true, accessPoint.getApplicationSequenceNumber(), channel, listConfigData),
					nextListenerMode));
		}
		taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCommitParameterSetting(new byte[3],
				deviceAddress, true, accessPoint.getApplicationSequenceNumber(), channel), nextListenerMode));
		// Persistence, cyclic-timeout update and pending-change notification are queued after the
		// commit frame.
		final PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(), channel,
				newParameters);
		taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		taskList.add(new CyclicTimeoutUpdateCommand(vertx, device.getID(), channel, newParameters));
		taskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Single configuration data request for one list starting at startParameterID; unlike the
	 * other methods, the caller supplies the application sequence number.
	 */
	public static Transaction createRequestConfigurationTransaction(IDevice device, byte applicationSequenceNumber,
			byte channelIndex, LinkPartnerAddress linkPartner, byte linkPartnerChannel, byte parameterList,
			byte startParameterID, String callerID, int requestID) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		taskList.add(new SendFrameCommand(
				HomeMaticIPFrameFactory.createConfigurationDataRequest(new byte[3], deviceAddress, true,
						applicationSequenceNumber, channelIndex, linkPartner, linkPartnerChannel, parameterList,
						startParameterID),
				device.getListenerMode()));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Like createDeviceConfigurationTransaction but for a link: every start frame carries the link
	 * partner's address, channel and operation mode, and each list in newConfiguration gets its
	 * own start, chunked set and commit sequence before one persistence and notification step.
	 */
	public static Transaction createLinkConfigurationTransaction(Vertx vertx, IDevice device,
			ShareableHMIPAccessPoint accessPoint, byte channel, LinkPartner linkPartner, byte linkPartnerChannel,
			Map<Integer, Map<Byte, ConfigurationData>> newConfiguration, Map<String, Object> newParameters,
			String callerID, int requestID) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		LinkPartnerAddress linkPartnerAddress = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
		linkPartnerAddress.setAddress(getBytes(linkPartner.getAddress()));
		// The partner's mode comes from the access point's device map. A PERMANENT_LISTENER_WIRED
		// partner is announced as PERMANENT_LISTENER when channel 0 of the configured device has
		// no SUPPORTING_WIRED_OPERATION_MODE parameter; an unknown partner is sent as 0 and
		// logged.
		IDevice linkPartnerDevice = accessPoint.getDevice(linkPartner.getAddress());
		byte linkPartnerOperationMode = 0;
		if (linkPartnerDevice != null) {
			if (linkPartnerDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED
					&& device.getChannel(0).getConfigurationParameter("SUPPORTING_WIRED_OPERATION_MODE") == null) {
				linkPartnerOperationMode = ListenerMode.PERMANENT_LISTENER.getValue();
			} else {
				linkPartnerOperationMode = linkPartnerDevice.getListenerMode().getValue();
			}
		} else {
			logger.warn("AP {}: Missing link partner {}, could not determine listener mode for configuration",
					accessPoint.getID(), linkPartner.getAddress());
		}
		final int maxConfigurationDataLengthPerFrame = 9;
		byte[] deviceAddress = getBytes(device.getAddress());
		int unaddedConfigurationLists = newConfiguration.size();
		// Only the first start frame, of the first list, uses the device's listener mode;
		// everything after it, later lists included, is sent as PERMANENT_LISTENER.
		ListenerMode nextListenerMode = device.getListenerMode();
		for (Integer listNumber : newConfiguration.keySet()) {
			unaddedConfigurationLists--;
			taskList.add(
					new SendFrameCommand(
							HomeMaticIPFrameFactory.createStartParameterSetting(new byte[3], deviceAddress, true,
									accessPoint.getApplicationSequenceNumber(), channel, linkPartnerAddress,
									linkPartnerChannel, listNumber.byteValue(), linkPartnerOperationMode),
							nextListenerMode));
			nextListenerMode = ListenerMode.PERMANENT_LISTENER;

			Map<Byte, ConfigurationData> newListData = newConfiguration.get(listNumber);
			Object[] indexValues = newListData.keySet().toArray();
			// Same nine-per-frame chunking as the device configuration, e.g. 10 entries give
			// frames of 9 and 1.
			for (int j = 0; j < newListData.size(); j += maxConfigurationDataLengthPerFrame) {
				int nextSize = newListData.size() - j;
				if (nextSize > maxConfigurationDataLengthPerFrame) {
					nextSize = maxConfigurationDataLengthPerFrame;
				}
				ConfigurationData[] listConfigData = new ConfigurationData[nextSize];

				for (int i = 0; i < nextSize; i++) {
					listConfigData[i] = newListData.get(indexValues[i + j]);
				}
				taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createSetParameterByIndex(new byte[3],
						deviceAddress, true, accessPoint.getApplicationSequenceNumber(), channel, listConfigData),
						nextListenerMode));
			}
			taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCommitParameterSetting(new byte[3],
					deviceAddress, true, accessPoint.getApplicationSequenceNumber(), channel), nextListenerMode));
		}
		final PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, device.getID(), channel,
				linkPartner.getLinkPartnerID(), linkPartnerChannel, newParameters);
		taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		taskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, device));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Links a channel of firstDevice to a channel of secondDevice: a create-link frame to
	 * firstDevice, then the object-model update, persistence of the link and a pending-change
	 * notification. Only firstDevice is listed as affected and its listener mode sets the
	 * priority.
	 */
	public static Transaction createCreateLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice firstDevice, int firstDeviceChannelIndex, IDevice secondDevice, int secondDeviceChannelIndex,
			String callerID, int requestID, LinkState linkState) throws InvalidParameterLengthException {

		ArrayList<Object> firstTaskList = new ArrayList<>();
		ArrayList<IDevice> firstDevices = new ArrayList<>();
		firstDevices.add(firstDevice);

		byte[] firstDeviceAddress = getBytes(firstDevice.getAddress());
		byte[] secondDeviceAddress = getBytes(secondDevice.getAddress());
		LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS,
				secondDeviceAddress);
		byte unusedChannel = 0;
		// secondDevice's mode follows the same wired rule as the link configuration:
		// PERMANENT_LISTENER_WIRED becomes PERMANENT_LISTENER unless channel 0 of firstDevice has
		// SUPPORTING_WIRED_OPERATION_MODE.
		byte secondDeviceOperationMode = 0;
		if (secondDevice != null) {
			if (secondDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED
					&& firstDevice.getChannel(0).getConfigurationParameter("SUPPORTING_WIRED_OPERATION_MODE") == null) {
				secondDeviceOperationMode = ListenerMode.PERMANENT_LISTENER.getValue();
			} else {
				secondDeviceOperationMode = secondDevice.getListenerMode().getValue();
			}
		}
		firstTaskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCreateLink(new byte[3], firstDeviceAddress,
				false, accessPoint.getApplicationSequenceNumber(), (byte) firstDeviceChannelIndex, firstLinkPartner,
				(byte) secondDeviceChannelIndex, unusedChannel, secondDeviceOperationMode),
				firstDevice.getListenerMode()));

		// TO_BE_ADDED_AND_CONFIGURED is stored on the new partner as TO_BE_CONFIGURED; any other
		// linkState leaves the LinkPartner's initial state.
		LinkPartner newLinkPartnerObject = new LinkPartner(secondDevice.getID(), secondDeviceChannelIndex,
				secondDevice.getAddress());
		if (linkState == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
			newLinkPartnerObject.setState(LinkState.TO_BE_CONFIGURED);
		}
		firstTaskList.add(
				new ObjectModelAddLinkPartnerCommand(firstDevice, firstDeviceChannelIndex, newLinkPartnerObject));

		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex,
				secondDevice.getID(), secondDeviceChannelIndex);
		firstTaskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		firstTaskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, firstDevice));
		return new Transaction(firstTaskList, TransactionPriority.getByListenerMode(firstDevice.getListenerMode()),
				callerID, requestID, firstDevices);
	}

	/**
	 * Removes a link: a remove-link frame to firstDevice, removal from the object model using a
	 * new LinkPartner built from the partner's ID, channel and address, then persistence and
	 * notification.
	 */
	public static Transaction createRemoveLinkTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice firstDevice, int firstDeviceChannelIndex, LinkPartner linkPartner, String callerID, int requestID)
					throws InvalidParameterLengthException {

		ArrayList<Object> firstTaskList = new ArrayList<>();
		ArrayList<IDevice> firstDevices = new ArrayList<>();
		firstDevices.add(firstDevice);

		byte[] firstDeviceAddress = getBytes(firstDevice.getAddress());
		byte[] secondDeviceAddress = getBytes(linkPartner.getAddress());
		LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS,
				secondDeviceAddress);
		byte unusedChannel = 0;

		firstTaskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createRemoveLink(new byte[3], firstDeviceAddress,
				false, accessPoint.getApplicationSequenceNumber(), (byte) firstDeviceChannelIndex, firstLinkPartner,
				(byte) linkPartner.getChannelIndex(), unusedChannel), firstDevice.getListenerMode()));

		firstTaskList
				.add(new ObjectModelRemoveLinkPartnerCommand(firstDevice, firstDeviceChannelIndex,
						new LinkPartner(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(),
								linkPartner.getAddress())));
		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK, firstDevice.getID(),
				firstDeviceChannelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
		firstTaskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		firstTaskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, firstDevice));
		return new Transaction(firstTaskList, TransactionPriority.getByListenerMode(firstDevice.getListenerMode()),
				callerID, requestID, firstDevices);
	}

	/**
	 * Links a channel of firstDevice to the access point itself, recorded under the partner ID
	 * CENTRAL_DEVICE with the access point's address.
	 */
	public static Transaction createCreateCentralDeviceLinkTransaction(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex,
			int centralDeviceChannelIndex, String callerID, int requestID, LinkState linkState)
					throws InvalidParameterLengthException {

		ArrayList<Object> firstTaskList = new ArrayList<>();
		ArrayList<IDevice> firstDevices = new ArrayList<>();
		firstDevices.add(firstDevice);

		byte[] firstDeviceAddress = getBytes(firstDevice.getAddress());
		byte[] centralDeviceAddress = getBytes(accessPoint.getAddress());
		LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS,
				centralDeviceAddress);
		byte unusedChannel = 0;
		// The announced mode is PERMANENT_LISTENER unless firstDevice is wired, and bit 7 is then
		// set; the compound |= narrows back to a byte, so only that bit is added, e.g. 0x01
		// becomes 0x81.
		byte operationMode = ListenerMode.PERMANENT_LISTENER.getValue();
		if (firstDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
			operationMode = ListenerMode.PERMANENT_LISTENER_WIRED.getValue();
		}
		// has to be processed as an access controller
		operationMode |= 0xFFFFFF80;
		firstTaskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createCreateLink(new byte[3], firstDeviceAddress,
				false, accessPoint.getApplicationSequenceNumber(), (byte) firstDeviceChannelIndex, firstLinkPartner,
				(byte) centralDeviceChannelIndex, unusedChannel, operationMode), firstDevice.getListenerMode()));

		LinkPartner newLinkPartnerObject = new LinkPartner("CENTRAL_DEVICE", centralDeviceChannelIndex,
				accessPoint.getAddress());
		if (linkState == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
			newLinkPartnerObject.setState(LinkState.TO_BE_CONFIGURED);
		}
		firstTaskList.add(
				new ObjectModelAddLinkPartnerCommand(firstDevice, firstDeviceChannelIndex, newLinkPartnerObject));

		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex,
				"CENTRAL_DEVICE", centralDeviceChannelIndex);
		firstTaskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		firstTaskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, firstDevice));
		return new Transaction(firstTaskList, TransactionPriority.getByListenerMode(firstDevice.getListenerMode()),
				callerID, requestID, firstDevices);
	}

	/**
	 * Reverses the central link: a remove-link frame naming the access point address, then removal
	 * of the CENTRAL_DEVICE partner from the object model and persistence.
	 */
	public static Transaction createRemoveCentralDeviceLinkTransaction(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint, IDevice firstDevice, int firstDeviceChannelIndex,
			int centralDeviceChannelIndex, String callerID, int requestID) throws InvalidParameterLengthException {

		ArrayList<Object> firstTaskList = new ArrayList<>();
		ArrayList<IDevice> firstDevices = new ArrayList<>();
		firstDevices.add(firstDevice);

		byte[] firstDeviceAddress = getBytes(firstDevice.getAddress());
		byte[] centralDeviceAddress = getBytes(accessPoint.getAddress());
		LinkPartnerAddress firstLinkPartner = new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS,
				centralDeviceAddress);
		byte unusedChannel = 0;

		firstTaskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createRemoveLink(new byte[3], firstDeviceAddress,
				false, accessPoint.getApplicationSequenceNumber(), (byte) firstDeviceChannelIndex, firstLinkPartner,
				(byte) centralDeviceChannelIndex, unusedChannel), firstDevice.getListenerMode()));

		firstTaskList.add(new ObjectModelRemoveLinkPartnerCommand(firstDevice, firstDeviceChannelIndex,
				new LinkPartner("CENTRAL_DEVICE", centralDeviceChannelIndex, accessPoint.getAddress())));
		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK, firstDevice.getID(),
				firstDeviceChannelIndex, "CENTRAL_DEVICE", centralDeviceChannelIndex);
		firstTaskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		firstTaskList.add(new NotifyDeviceConfigurationPendingChangedCommand(vertx, firstDevice));
		return new Transaction(firstTaskList, TransactionPriority.getByListenerMode(firstDevice.getListenerMode()),
				callerID, requestID, firstDevices);
	}

	/**
	 * Requests the link-partner list of one channel from startIndex on, in a single frame.
	 */
	public static Transaction createRequestLinksTransaction(ShareableHMIPAccessPoint accessPoint, IDevice device,
			int channelIndex, String callerID, int requestID, byte startIndex) {

		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		taskList.add(new SendFrameCommand(
				HomeMaticIPFrameFactory.createRequestLinkPartnerList(new byte[3], deviceAddress, false,
						accessPoint.getApplicationSequenceNumber(), (byte) channelIndex, startIndex),
				device.getListenerMode()));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * With sendExclusionRequest the device gets an exclusion request in its own listener mode
	 * followed by an exclusion conclude sent as PERMANENT_LISTENER; without it only the
	 * object-model entry is deleted. Both paths then delete the persisted device and drop its
	 * address from the link-partner table.
	 */
	public static Transaction createExcludeTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint,
			IDevice device, boolean sendExclusionRequest, String callerID, int requestID)
					throws InvalidParameterLengthException {
		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		devices.add(device);
		byte[] deviceAddress = getBytes(device.getAddress());
		if (sendExclusionRequest) {
			taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createDeviceExclusionRequest(new byte[3],
					deviceAddress, MacSecurityControl.MAC_SECURITY_ENABLED), device.getListenerMode()));
			taskList.add(new SendFrameCommand(HomeMaticIPFrameFactory.createDeviceExclusionConclude(new byte[3],
					deviceAddress, MacSecurityControl.MAC_SECURITY_ENABLED), ListenerMode.PERMANENT_LISTENER, false));
		} else {
			taskList.add(new ObjectModelDeleteDeviceCommand(device, vertx));
		}
		final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
		taskList.add(new DevicePersistenceCommand(commandDTO.toJson().getMap()));
		taskList.add(new RemoveLinkPartnerCommand(getBytes(device.getAddress())));
		return new Transaction(taskList, TransactionPriority.getByListenerMode(device.getListenerMode()), callerID,
				requestID, devices);
	}

	/**
	 * Only drops the address from the link-partner table; the affected-devices list is empty
	 * because no IDevice is given.
	 */
	public static Transaction createRemoveLinkPartnerTransaction(String deviceAddressString, String callerID,
			int requestID) {
		ArrayList<Object> taskList = new ArrayList<>();
		ArrayList<IDevice> devices = new ArrayList<>();
		byte[] deviceAddress = getBytes(deviceAddressString);
		taskList.add(new RemoveLinkPartnerCommand(deviceAddress));
		return new Transaction(taskList, TransactionPriority.PERMANENT_LISTENER, callerID, requestID, devices);
	}

	/**
	 * adds task for ip address change and returns time for monitoring timeout in milliseconds.
	 */
	public static long fillSetIPAddressTransaction(int ipAddress, List<Object> taskList) {

		// The timeout counts 5000 ms for the one SetIPAddressCommand queued, so callers always get
		// 5000.
		long timeout = 0;
		taskList.add(new SetIPAddressCommand(ipAddress));
		timeout += 5000;
		return timeout;
	}

	/**
	 * Creates a background transaction that sends the given OTAU frame.
	 * 
	 * @return the new transaction, or null if the frame is null
	 */
	public static Transaction createNewOTAUTransaction(IAccessPoint accessPoint, OTAUFrame frame, String callerID,
			int requestID, List<IDevice> devices) {
		ArrayList<Object> taskList = new ArrayList<>();
		if (frame == null) {
			logger.error("otau frame was null");
			return null;
		}
		// The header is cast to ApplicationHeader, so a frame with another header type throws
		// ClassCastException; its response-requested flag is passed to the send command.
		taskList.add(new SendFrameCommand(frame, frame.getListenerMode(),
				((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested()));

		return new Transaction(taskList, TransactionPriority.BACKGROUND, callerID, requestID, devices);
	}

	/**
	 * Queues the frame through SendFrameOnOtauIntervalCommand with startNewOtauInterval; a null
	 * frame yields null, and the Transaction gets a null device list.
	 */
	public static Transaction createNewOTAUOnIntervallTransaction(IAccessPoint accessPoint, OTAUFrame frame,
			String callerID, int requestID, boolean startNewOtauInterval) {
		ArrayList<Object> taskList = new ArrayList<>();
		if (frame == null) {
			logger.error("otau frame was null");
			return null;
		}
		taskList.add(new SendFrameOnOtauIntervalCommand(startNewOtauInterval, frame, frame.getListenerMode(),
				((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested()));

		return new Transaction(taskList, TransactionPriority.BACKGROUND, callerID, requestID, null);
	}

	/**
	 * One CancelOtauIntervalCommand at BACKGROUND priority, with a null device list.
	 */
	public static Transaction createCancelOTAUIntervallTransaction(IAccessPoint accessPoint, String callerID,
			int requestID) {
		ArrayList<Object> taskList = new ArrayList<>();
		taskList.add(new CancelOtauIntervalCommand());

		return new Transaction(taskList, TransactionPriority.BACKGROUND, callerID, requestID, null);
	}

	/**
	 * Resolves a state parameter of the given channel by name, throwing ParameterNotFoundException
	 * when the channel type has no state description or no parameter of that name.
	 */
	private static StateParameter getStateParameter(IDevice device, String parameterName, int channelIndex)
			throws ParameterNotFoundException {
		StateDescription stateDescription = device.getChannel(channelIndex).getChannelDescription()
				.getChannelTypeDescription().getStateDescription();
		if (stateDescription == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		StateParameter stateParameter = stateDescription.getParameter(parameterName);
		if (stateParameter == null) {
			throw new ParameterNotFoundException(parameterName);
		}
		return stateParameter;
	}

	/**
	 * Each coprocessor transaction carries one command and an empty device list; factory reset and
	 * duty cycle use AS_SOON_AS_POSSIBLE priority.
	 */
	public static Transaction createAccessPointCoprocessorFactoryResetTransaction(IAccessPoint accessPoint,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>(1);
		tasks.add(new AccessPointCoprocessorFactoryResetCommand());
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, requestID,
				new ArrayList<>(0));
	}

	public static Transaction createAccessPointCoprocessorGetDutyCycleTransaction(IAccessPoint accessPoint,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>(1);
		tasks.add(new AccessPointCoprocessorGetDutyCycleCommand());
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, requestID,
				new ArrayList<>(0));
	}

	/**
	 * Unlike factory reset and duty cycle, queued with PERMANENT_LISTENER priority.
	 */
	public static Transaction createAccessPointCoprocessorGetCarrierSenseTransaction(IAccessPoint accessPoint,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>(1);
		tasks.add(new AccessPointCoprocessorGetCarrierSenseCommand());
		return new Transaction(tasks, TransactionPriority.PERMANENT_LISTENER, callerID, requestID, new ArrayList<>(0));
	}

	public static Transaction createAccessPointCoprocessorGetDefaultIpTransaction(IAccessPoint accessPoint,
			String callerID, int requestID) {
		ArrayList<Object> tasks = new ArrayList<>(1);
		tasks.add(new AccessPointCoprocessorGetDefaultIpCommand());
		return new Transaction(tasks, TransactionPriority.PERMANENT_LISTENER, callerID, requestID, new ArrayList<>(0));
	}

	/**
	 * Queues one AddLinkPartnerCommand for each device in the access point's device map, from its
	 * address and listener mode value; an empty map gives a transaction with no tasks.
	 */
	public static Transaction createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(
			ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		final Collection<HMIPDevice> devices = accessPoint.getDeviceMap().values();
		final ArrayList<Object> tasks = new ArrayList<>(devices.size());
		for (final HMIPDevice device : devices) {
			final byte[] deviceAddress = getBytes(device.getAddress());
			tasks.add(new AddLinkPartnerCommand(deviceAddress, device.getListenerMode().getValue()));
		}
		return new Transaction(tasks, TransactionPriority.AS_SOON_AS_POSSIBLE, callerID, requestID, new ArrayList<>(0));
	}

}
