package ch.hamilton.arcair.bleplugin.model;

/**
 * A delegate that is used by the {@link TransferPc} class to signal specific TransferPc events.
 */
public interface TransferPcDelegate extends HamiltonDeviceDelegate {
	/**
	 * Informs the delegate that a <code>data packet</code> previously sent by this app has come to
	 * an end, regardless of whether it succeeded or failed.
	 * <p/>
	 * The next data packet may be sent in response to this call.
	 *
	 * @param pc    the TransferPc for which this packet was sent
	 * @param error The error that occurred while sending the packet, or null if it was sent
	 *              successfully.
	 */
	void transferPcDataSentToPc(TransferPc pc, Error error);

	/**
	 * Informs the delegate that a <code>data packet</code> was received from the PC of a
	 * {@link TransferPc}.
	 *
	 * @param pc   the TransferPc from which this packet was received
	 * @param data the data received from the PC
	 */
	void transferPcDataReceivedFromPc(TransferPc pc, byte[] data);
}
