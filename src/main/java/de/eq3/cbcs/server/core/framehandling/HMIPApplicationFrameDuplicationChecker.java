/*
 * Keeps a per-device history of received HmIP application frames to spot repeats within 90
 * seconds. isFrameDuplicated first drops expired entries from the front of a device's list, then
 * reports a duplicate when an entry matches; otherwise it appends the frame.
 * removePossibleAnswerFromHistory takes out one response entry for a sequence number, so a retried
 * request's answer is accepted again. All state lives in one lazily created instance that is
 * shared through getInstance.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HMIPApplicationFrameDuplicationChecker {

	private static final long DUPLICATION_TIMEOUT = 90 * 1000l;
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationFrameDuplicationChecker.class);

	private static HMIPApplicationFrameDuplicationChecker instance = null;
	public static HMIPApplicationFrameDuplicationChecker getInstance() {
		
		if (instance == null) {
			instance = new HMIPApplicationFrameDuplicationChecker();
		}
		
		return instance;
	}
	
	/**
	 * Keyed by device ID. Each list holds entries in insertion order, and pruning only from the
	 * front relies on callers passing non-decreasing timestamps.
	 */
	private Map<String, ArrayList<FrameHistoryEntry>> frameHistory = new HashMap<>();
	
	public boolean isFrameDuplicated(String deviceId, ApplicationHeader header,  IHomeMaticIPFrame frame, long timestamp) {
		// Masking keeps the low eight bits, giving 0 to 255. For example, -1 becomes 255 and so
		// matches the same number stored in the history.
		int applicationSequenceNumber = header.getApplicationSequencenumber() & 0xFF;
		HomeMaticIPFrameType frameType = frame.getFrameType();
		
		// Answer frames always count as responses. Status frames count as responses only when they
		// carry a piggybacked application ACK. All other types count as non-responses.
		boolean response = (frameType == HomeMaticIPFrameType.HMIP_APP_ANSWER);
		if(frameType == HomeMaticIPFrameType.HMIP_APP_STATUS) {
			response = ((StatusFrame)frame).isPiggybackAppACK();
		}
		ArrayList<FrameHistoryEntry> deviceFrameHistory;
		if(frameHistory.containsKey(deviceId)) {
			deviceFrameHistory = frameHistory.get(deviceId);
		} else {
			deviceFrameHistory = new ArrayList<FrameHistoryEntry>();
			frameHistory.put(deviceId, deviceFrameHistory);
		}
		
		// remove old Frames from History
		if(deviceFrameHistory.size() > 0) {	
			FrameHistoryEntry firstEntry = deviceFrameHistory.get(0);
			// An entry is expired when its timestamp plus 90,000 ms is strictly less than the new
			// timestamp. An entry at 10,000 is removed for a frame at 100,001 but kept for a frame
			// at 100,000.
			while(firstEntry != null && firstEntry.getTimestamp() + DUPLICATION_TIMEOUT < timestamp) {
				deviceFrameHistory.remove(firstEntry);
				if (deviceFrameHistory.size() > 0) {
					firstEntry = deviceFrameHistory.get(0);
				} else {
					break;
				}
			}
		}
		
		// check for duplicate
		for(FrameHistoryEntry frameHistoryEntry : deviceFrameHistory) {
			// The first match ends the check. A duplicate is not recorded, so the window keeps
			// counting from the first copy.
			if (frameHistoryEntry.isDuplicate(applicationSequenceNumber, frameType, response)) {
				logger.trace("Frame with appSequenceNumber: " + applicationSequenceNumber + ", frameType: " + frameType.toString() + " and response: " + response + " is duplicate to a frame from " + new SimpleDateFormat("HH:mm:ss").format(new Date(frameHistoryEntry.getTimestamp())));
				return true;
			}
		}
		
		// not duplicate then add to History
		deviceFrameHistory.add(new FrameHistoryEntry(applicationSequenceNumber, frameType, response, timestamp));
		return false;
	}
	
	/**
	 * Called when a suspended Transaction is retried.
	 * Removes the first response entry with the request's application sequence number
	 * from the device's history, so a repeated answer is not detected as duplicate.
	 */
	public void removePossibleAnswerFromHistory(String accessPointId, String deviceId, ApplicationHeader requestHeader) {
		
		// An unknown device, or one with no matching response entry, leaves the history unchanged.
		if(frameHistory.containsKey(deviceId)) {			
			ArrayList<FrameHistoryEntry> deviceFrameHistory = frameHistory.get(deviceId);
	
			int applicationSequenceNumber = requestHeader.getApplicationSequencenumber() & 0xFF;
			FrameHistoryEntry entryToRemove = null;
			
			for (FrameHistoryEntry frameHistoryEntry : deviceFrameHistory) {
	
				// Only the first response entry with this sequence number is removed. Non-response
				// entries with the same number stay in the history.
				if (frameHistoryEntry.getSequenceNumber() == applicationSequenceNumber && frameHistoryEntry.isResponse()) {
					entryToRemove = frameHistoryEntry;
					logger.debug("AP {}: Remove possible respone from history of suspended frame {}", accessPointId, requestHeader.toString());
					break;		
				}
			}
			
			if (entryToRemove != null) {
				deviceFrameHistory.remove(entryToRemove);
			}
		}
		
		return;
	}
}
