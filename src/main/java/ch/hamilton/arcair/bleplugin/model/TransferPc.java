/*
 * Drives a Bluetooth LE link to a transfer PC. After service discovery it finds one service and
 * its TX and RX characteristics, then turns on RX notifications, and it reports a successful
 * connection only once that notification descriptor write completes. sendData picks a write type
 * from the TX properties and marks the shared operationState as writing; the delegate learns the
 * result from onCharacteristicWrite, or from disconnected if the link drops first. Each RX
 * notification is either a four-byte disconnect command, which tears the link down, or data passed
 * to the delegate.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.ErrorCodes;
import ch.hamilton.arcair.bleplugin.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * TransferPc represents a Hamilton device of the kind 'ARC-AIR Transfer-PC'.
 * <p/>
 * Let a {@link TransferPc} object exchange data with a 'Transfer PC' over Bluetooth LE.
 */
public class TransferPc extends HamiltonDevice {
	// Constants
	private static final String TAG = TransferPc.class.getSimpleName();
	private static final String TransferPcServiceUuidString = "0000AD19-0000-1000-8000-00805f9b34fb";
	/**
	 * The same string builds TRANSFER_PC_SERVICE_UUID, so scanning and discovery always match the
	 * same service.
	 */
	public static final ScanFilter TransferPcScanFilter =
			new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(TransferPcServiceUuidString)).build();
	public static final UUID TRANSFER_PC_SERVICE_UUID = UUID.fromString(TransferPcServiceUuidString);
	private static final UUID TRANSFER_PC_TX_CHARACTERISTIC_UUID =
			UUID.fromString("AD19FFF2-4703-C3A0-824E-165A8A27EC01");
	private static final UUID TRANSFER_PC_RX_CHARACTERISTIC_UUID =
			UUID.fromString("AD19FFF1-4703-C3A0-824E-165A8A27EC01");
	/**
	 * Checked only against RX notifications of exactly four bytes, read little-endian; both sides
	 * are masked to unsigned 32 bits before comparing.
	 */
	private static final Integer DisconnectCommandValue =
			71082309;// 'Disconnect Request Command Value'


	// Instance variables
	private final PcScanData scanData;

	private TransferPcDelegate delegate;
	private BluetoothGattService transferService;
	private BluetoothGattCharacteristic txCharacteristic;
	private BluetoothGattCharacteristic rxCharacteristic;
	/**
	 * Set true only in onDescriptorWrite, so isConnected stays false until notifications are on,
	 * even with gatt and all handles present.
	 */
	private boolean rxCharacteristicNotificationsEnabled = false;


	// Lifetime
	/**
	 * Create a new TransferPc object.
	 */
	public TransferPc(Context context, BluetoothDevice device, Handler handler, TransferPcDelegate delegate) {
		super(context, device, handler);
		Helper.assertNotNull(delegate);
		this.delegate = delegate;
		this.scanData = new PcScanData(device.getAddress());
	}

	@Override
	protected TransferPcDelegate getDelegate() {
		return this.delegate;
	}

	@Override
	public PcScanData getScanData() {
		return this.scanData;
	}


	// BluetoothDevice
	@Override
	public boolean isConnected() {
		// Every handle plus the notification flag is required, so a link still in discovery or
		// notification setup counts as not connected.
		return (null != gatt) && (null != transferService) && (null != txCharacteristic) && (null != rxCharacteristic) &&
				rxCharacteristicNotificationsEnabled;
	}

	@Override
	protected void disconnected(boolean wasConnected) {
		transferService = null;
		txCharacteristic = null;
		rxCharacteristic = null;
		rxCharacteristicNotificationsEnabled = false;

		// Only a pending write needs an answer: the state returns to ready before the delegate is
		// told, so the delegate may call sendData again from that callback.
		switch (operationState) {
			case OperationStateWriting:
				operationState = OperationState.OperationStateReady;
				signalDataSent(new Error(ErrorCodes.ERROR_CODE_DISCONNECTED));
				break;

			default:
				break;
		}
		super.disconnected(wasConnected);
	}


	// Sending data
	public void sendData(byte[] data) {
		if (!isReady()) {
			signalDataSent(new Error(ErrorCodes.ERROR_CODE_DEVICE_NOT_READY));
		} else {
			// Write-without-response wins when both bits are set; e.g. properties with WRITE and
			// WRITE_NO_RESPONSE give WRITE_TYPE_NO_RESPONSE, WRITE alone gives WRITE_TYPE_DEFAULT,
			// and neither leaves 0.
			int writeType =
					0 != (txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ?
							BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE :
							0 != (txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) ?
									BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT :
									0;

			if (0 == writeType) {
				signalDataSent(new Error(ErrorCodes.ERROR_CODE_PC_WRITING_NOT_SUPPORTED));
			} else {
				// The state is set before the write is issued, so the completion callback finds it
				// writing; a false return from writeCharacteristic means the write was not
				// started, so the state is rolled back here.
				operationState = OperationState.OperationStateWriting;
				txCharacteristic.setWriteType(writeType);
				txCharacteristic.setValue(data);
				if (!gatt.writeCharacteristic(txCharacteristic)) {
					operationState = OperationState.OperationStateReady;
					signalDataSent(new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED));
				}
			}
		}
	}

	// Private signaling helpers
	private void signalDataReceived(byte[] data) {
		delegate.transferPcDataReceivedFromPc(this, data);
	}

	private void signalDataSent(Error error) {
		delegate.transferPcDataSentToPc(this, error);
	}

	// BluetoothGattCallback
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);

		// Discover the transfer service
		for (BluetoothGattService service : gatt.getServices()) {
			if (service.getUuid().equals(TRANSFER_PC_SERVICE_UUID)) {
				transferService = service;
				break;
			}
		}
		// Each failure path signals ConnectFailed, then closes and drops gatt, which keeps
		// isConnected false.
		if (null == transferService) {
			signalConnectionStateChanged(ConnectionState.ConnectFailed);
			gatt.close();
			this.gatt = null;
			return;
		}

		// Try to discover the TX and RX characteristic
		for (BluetoothGattCharacteristic characteristic : transferService.getCharacteristics()) {
			if (characteristic.getUuid().equals(TRANSFER_PC_TX_CHARACTERISTIC_UUID)) {
				txCharacteristic = characteristic;
				if (null != rxCharacteristic) {
					break;
				}
			} else if (characteristic.getUuid().equals(TRANSFER_PC_RX_CHARACTERISTIC_UUID)) {
				rxCharacteristic = characteristic;
				if (null != txCharacteristic) {
					break;
				}
			}
		}
		if ((null == txCharacteristic) || (null == rxCharacteristic)) {
			signalConnectionStateChanged(ConnectionState.ConnectFailed);
			gatt.close();
			this.gatt = null;
			return;
		}

		// Enable notifications for the RX characteristic.
		// The delegate will only be informed about the 'connected successfully' event in
		// onDescriptorWrite().
		rxCharacteristicNotificationsEnabled = false;
		// If enabling notifications cannot start, no descriptor write will complete the
		// connection, so it fails here.
		if (!startNotificationsForCharacteristic(rxCharacteristic)) {
			// Another unsuccessful result
			signalConnectionStateChanged(ConnectionState.ConnectFailed);
			gatt.close();
			this.gatt = null;
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);

		Helper.assertNotNull(transferService);
		Helper.assertNotNull(txCharacteristic);
		Helper.assertNotNull(rxCharacteristic);

		// Only the notification descriptor of the RX characteristic finishes the connection; any
		// other descriptor write is logged and ignored.
		if (descriptor.getUuid().equals(HamiltonDevice.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID) &&
				descriptor.getCharacteristic().getUuid().equals(rxCharacteristic.getUuid())) {
			// Notifications have now been set up - the TransferPc is ready to be used
			rxCharacteristicNotificationsEnabled = true;
			signalConnectionStateChanged(ConnectionState.ConnectedSuccessfully);
		} else {
			Log.e(TAG, "descriptor written of unknown characteristic");
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);

		Helper.assertNotNull(transferService);
		Helper.assertNotNull(txCharacteristic);
		Helper.assertNotNull(rxCharacteristic);

		if (characteristic.getUuid().equals(TRANSFER_PC_RX_CHARACTERISTIC_UUID)) {
			Helper.assertTrue(rxCharacteristicNotificationsEnabled);

			// Check whether we received a disconnect command or data
			byte[] data = characteristic.getValue();
			final long uint32Mask = 0xff_ff_ff_ffL;
			// A payload of any length other than four, or four bytes with another value, goes to
			// the delegate as data. So four bytes equal to the command can never arrive as data.
			if ((data.length == 4) && ((ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() & uint32Mask) ==
					(DisconnectCommandValue & uint32Mask))) {
				// Clears the connection, closes the gatt and signals DisconnectedSuccessfully.
				disconnected(true);
			} else {
				signalDataReceived(data);
			}
		} else {
			Log.e(TAG, "characteristic changed of unknown characteristic");
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);

		Helper.assertNotNull(transferService);
		Helper.assertNotNull(txCharacteristic);
		Helper.assertNotNull(rxCharacteristic);
		Helper.assertTrue(rxCharacteristicNotificationsEnabled);
		// A write callback for any other characteristic returns early and leaves operationState
		// unchanged.
		if (!characteristic.getUuid().equals(TRANSFER_PC_TX_CHARACTERISTIC_UUID)) {
			Log.e(TAG, "unknown characteristic writte");
			return;
		}
		// The state goes back to ready on success and on failure alike; the status only decides
		// whether the delegate gets an error or null.
		operationState = OperationState.OperationStateReady;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			signalDataSent(new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED));
		} else {
			signalDataSent(null);
		}
	}
}
