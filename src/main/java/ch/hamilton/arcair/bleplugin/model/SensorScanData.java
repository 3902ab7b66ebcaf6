package ch.hamilton.arcair.bleplugin.model;

import android.os.SystemClock;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.Helper;

import java.util.List;

/**
 * Collects one sensor's advertisement data across packets in one of three formats: BLE 5.0
 * extended (one packet of at least 86 bytes), BLE 5.0 legacy (four function-coded blocks) or BLE
 * 4.0 legacy (Modbus register snapshots). What counts as complete depends on the format.
 */
public class SensorScanData extends ScanData {
	private static final String TAG = "SensorScanData";

    /**
     * Register addresses are matched against the unsigned 2-byte value at bytes 1-2 of a BLE 4.0
     * legacy packet.
     */
    protected static final int HAMILTON_SENSORS_MODBUS_MEASURING_POINT_REGISTER                 = 0x063F; //1599
    protected static final int HAMILTON_SENSORS_MODBUS_PMC_1_DESCRIPTION_REGISTER      = 0x081F; // 2079
    protected static final int HAMILTON_SENSORS_MODBUS_PMC_1_REGISTER                           = 0x0829; //2089
    protected static final int HAMILTON_SENSORS_MODBUS_PMC_6_REGISTER                           = 0x0969; //2409

    private boolean isArcWi3G = false;
    
    private boolean hasBle50ExtendedAdvData = false;
    private boolean hasBle50LegacyAdvData = false;
    private boolean hasBle40LegacyAdvData = false;
    
    private boolean measuringPointReceived = false;
    private boolean pmc1DescriptionReceived = false;
    private boolean pmc1Received = false;
    private boolean pmc6Received = false;

    // BLE 5.0 Legacy advertising blocks (4 blocks)
    private boolean ble50LegacyBlock1Received = false;
    private boolean ble50LegacyBlock2Received = false;
    private boolean ble50LegacyBlock3Received = false;
    private boolean ble50LegacyBlock4Received = false;


    public SensorScanData(String btAddress) {
        super(btAddress);
        this.communicationType = CommType.Ble;
        this.firstDiscovery = true; // On first discovery all legacy data has to be received
    }


    @Override
    public boolean getScanDataComplete() {
        // Extended data wins even if legacy flags are also set, because the checks run in this
        // order.
        if (hasBle50ExtendedAdvData) {
            // Extended advertising has all data in single packet
            return true;
        } else if (hasBle50LegacyAdvData) {
            // Verify all 4 data blocks were received
            if (firstDiscovery) {
                // The first discovery needs every block. After that, any single block counts as a
                // fresh update.
                return ble50LegacyBlock1Received
                    && ble50LegacyBlock2Received
                    && ble50LegacyBlock3Received
                    && ble50LegacyBlock4Received;
                
            } else {
                return ble50LegacyBlock1Received
                    || ble50LegacyBlock2Received
                    || ble50LegacyBlock3Received
                    || ble50LegacyBlock4Received;
            }
        } else if (hasBle40LegacyAdvData) {
            // BLE 4.0 Legacy advertising
            if (firstDiscovery) {
                return measuringPointReceived
                    && pmc1DescriptionReceived
                    && pmc1Received
                    && pmc6Received;
            } else {
                return measuringPointReceived
                    || pmc1DescriptionReceived
                    || pmc1Received
                    || pmc6Received;
            }
        } else {
            // No format has been recognised since the last reset.
            return false;
        }
    }

    @Override
    public void resetScanDataReception() {
        // The format flags are cleared too, so the next packet decides the format again. isArcWi3G
        // is not cleared.
        super.resetScanDataReception();

        // BLE 4.0 Legacy advertising
        measuringPointReceived = false;
        pmc1DescriptionReceived = false;
        pmc1Received = false;
        pmc6Received = false;

        // BLE 5.0 Legacy advertising blocks
        ble50LegacyBlock1Received = false;
        ble50LegacyBlock2Received = false;
        ble50LegacyBlock3Received = false;
        ble50LegacyBlock4Received = false;

        hasBle50ExtendedAdvData = false;
        hasBle50LegacyAdvData = false;
        hasBle40LegacyAdvData = false;
    }

    public void setAdvScanData(byte[] data) {
        Helper.assertNotNull(data);

        // This runs before format routing, so any packet of 3 or more bytes sets the flag. That
        // includes an extended packet, whose version byte is 1.
        checkFunctionCodeForArcWi3G(data);

        // Check data format and route to the appropriate handler
        if (isValidBle50ExtendedSensorAdvertiserData(data)) {
            // BLE 5.0 Extended advertising
            setBle50ExtendedAdvScanData(data);
        } else if (isValidBle50LegacySensorAdvertiserData(data)) {
            // BLE 5.0 Legacy advertising (4 blocks)
            setBle50LegacyAdvScanData(data);
        } else if (isValidBle40LegacySensorAdvertiserData(data)) {
            // BLE 4.0 Legacy advertising
            setBle40LegacyAdvScanData(data);
        } else {
            Log.w(TAG, "Received invalid advertising data");
        }
    }

    private void checkFunctionCodeForArcWi3G(byte[] data) {
        if (data.length < 3) {
            return;
        }
        //Function codes apply exclusively for ArcWi3G Devices
        if (data[0] > 0) {
            isArcWi3G = true;
        }
    }
    
    private void setBle50ExtendedAdvScanData(byte[] data) {
        Helper.assertNotNull(data);
        // Only reached after isValidBle50ExtendedSensorAdvertiserData accepted the packet, so both
        // asserts already hold.
        Helper.assertTrue(data.length >= 86);
        Helper.assertTrue(data[0] == 1); // Version check

        // The timestamp is refreshed before parsing, so a packet that later fails to parse still
        // counts as recent.
        lastAdvertisingDataReceivedTimestamp = SystemClock.elapsedRealtime();

        try {
            // Extract USID (12 bytes at offset 1)
            extractUSID(data);

            // Determine sensor type from reference number
            sensorType = Helper.getSensorTypeFromReferenceNumber(rawReferenceNumber, rawExtensionNumber);
            // Returns before hasBle50ExtendedAdvData is set, so the packet does not count as
            // complete. The USID fields have already been overwritten.
            if (sensorType == null) {
                Log.w(TAG, "No sensor type found for Reference Number: " + rawReferenceNumber + ", Extension Number: " + rawExtensionNumber);
                return;
            }

            // Extract measuring point (16 bytes at offset 14)
            extractMeasuringPoint(data,14);

            // Extended layout: status 30-33, warning counters 34-49, error counters 50-65, bitmask
            // 66-69, measurements from 70.
            extractPmcStatus(data,30);
            readAct(data, 34, warningAct);
            readAct(data, 50, errorAct);

            // The bitmask must be stored before extractMeasurements, which uses it to map 8-byte
            // slots to channels.
            extractPMCBitMask(data, 66);

            // Extract measurements (up to 6 × 8 bytes at offset 70)
            extractMeasurements(data, 70, 0, 6);

            hasBle50ExtendedAdvData = true;

        } catch (Exception e) {
            // A failed packet also clears a flag set by an earlier packet, so completeness falls
            // back to the legacy flags. Fields written before the exception keep their new values.
            hasBle50ExtendedAdvData = false;
            Log.e(TAG, "Invalid extended advertiser data could not be read: ", e);
        }
    }

    private void setBle50LegacyAdvScanData(byte[] data) {
        // Ignore legacy data if extended data was already received
        if (hasBle50ExtendedAdvData) {
            Log.d(TAG, "Ignoring BLE 5.0 legacy advertiser data - extended advertiser data takes priority");
            return;
        }

        // This is set before the block is parsed, so even a short or unknown block switches the
        // format to BLE 5.0 legacy and hides the BLE 4.0 flags in getScanDataComplete.
        hasBle50LegacyAdvData = true;

        lastAdvertisingDataReceivedTimestamp = SystemClock.elapsedRealtime();

        byte firstByte = data[0];
        // First byte layout: bits 0-3 hold the function code, bit 4 the flag and bits 5-7 the
        // block number. Example: 0x34 gives function 4, flag set, block 1. Only the function code
        // drives dispatch.
        int functionCode = firstByte & 0x0F;
        boolean continuationFlag = (firstByte & 0x10) != 0;
        int blockNumber = (firstByte & 0xE0) >> 5;

        Log.d(TAG, "BLE 5.0 Legacy - Function: 0x" + Integer.toHexString(functionCode) + ", Block: " + blockNumber + ", Encrypted: " + continuationFlag);

        try {
            switch (functionCode) {
                case 0x2:
                    // Function 2: USID + PMC Bitmap
                    handleBle50LegacyBlock1(data);
                    break;
                case 0x3:
                    // Function 3: Device ID
                    handleBle50LegacyBlock2(data);
                    break;
                case 0x4:
                    // Function 4: PMC status + first measurements
                    handleBle50LegacyBlock3(data);
                    break;
                case 0x5:
                    // Function 5: Remaining measurements
                    handleBle50LegacyBlock4(data);
                    break;
                default:
                    Log.w(TAG, "Unknown BLE 5.0 Legacy function code: 0x" + Integer.toHexString(functionCode));
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing BLE 5.0 Legacy block " + functionCode, e);
        }
    }

    /**
     * Handle Block 1: Function 0x2: USID + PMC Bitmap
     * Format: [0][USID 12B][PMC Bitmap 4B]
     */
    private void handleBle50LegacyBlock1(byte[] data) {
        // Unlike the extended path, a null sensorType does not stop this block from counting as
        // received.
        if (!isValidBlockLength(data, 20)) {
            return;
        }

        try {
            // Extract USID (12 bytes at offset 1)
            extractUSID(data);

            // Determine sensor type from reference number
            sensorType = Helper.getSensorTypeFromReferenceNumber(rawReferenceNumber, rawExtensionNumber);

            // Extract PMC Bitmap (4 bytes at offset 13)
            extractPMCBitMask(data,13);

            ble50LegacyBlock1Received = true;

        } catch (Exception e) {
            Log.e(TAG, "Invalid BLE 5.0 Legacy advertiser block 1 data could not be read: ", e);
        }
    }

    /**
     * Handle Block 2: Function 0x3: Device ID
     * Format: [0][Device ID (16 chars ASCII)][empty bytes]
     */
    private void handleBle50LegacyBlock2(byte[] data) {
        if (!isValidBlockLength(data, 20)) {
            return;
        }

        try {
            // Extract Device ID (16 bytes at offset 1)
            extractMeasuringPoint(data,1);

            ble50LegacyBlock2Received = true;

        } catch (Exception e) {
            Log.e(TAG, "Invalid BLE 5.0 Legacy advertiser block 2 data could not be read: ", e);
        }
    }

    /**
     * Handle Block 3: Function 0x4: PMC status and the first three measurements
     * Format: [0][PMC status 4B][Measurement1..3 (1B unit + 4B float each)]
     */
    private void handleBle50LegacyBlock3(byte[] data) {
        // Blocks 3 and 4 are dropped until block 1 has supplied a non-zero bitmask. Their values
        // are mapped to channels by counting set bits.
        if (!isValidBlockLength(data, 20) || !isPmcBitmaskReady()) {
            return;
        }

        try {
            //Measurement fields are updated via extractLegacyMeasurementsByIndex
            extractPmcStatus(data,1);
            // Status occupies bytes 1-4. Three 5-byte entries at 5, 10 and 15 fill the 20 bytes
            // exactly.
            extractLegacyMeasurementsByIndex(data,5, 0,3);
            ble50LegacyBlock3Received = true;

        } catch (Exception e) {
            Log.e(TAG, "Invalid BLE 5.0 Legacy advertiser block 3 data could not be read: ", e);
        }
    }

    /**
     * Handle Block 4: Function 0x5: Remaining measurements
     * Format: [0][4B][Measurement4..6 (1B unit + 4B float each)]
     */
    private void handleBle50LegacyBlock4(byte[] data) {
        if (!isValidBlockLength(data, 20) || !isPmcBitmaskReady()) {
            return;
        }

        try {
            //Measurement fields are updated via extractLegacyMeasurementsByIndex
            extractLegacyMeasurementsByIndex(data,5, 3,6);
            ble50LegacyBlock4Received = true;

        } catch (Exception e) {
            Log.e(TAG, "Invalid BLE 5.0 Legacy advertiser block 4 data could not be read: ", e);
        }
    }

    private void setBle40LegacyAdvScanData(byte[] data) {
        // Ignore legacy BLE 4.0 data if more advanced format was already received
        if (hasBle50ExtendedAdvData) {
            Log.d(TAG, "Ignoring legacy advertiser data - extended advertiser data takes priority");
            return;
        }
        hasBle40LegacyAdvData = true;
        lastAdvertisingDataReceivedTimestamp = SystemClock.elapsedRealtime();
        // Advertised snapshots always count toward completeness.
        setLegacyScanData(data, true);
    }

    private void setLegacyScanData(byte[] data, boolean register1Received) {
        if (data == null || data.length < 3) {
            Log.e(TAG, "Invalid legacy scan data received: data is null or too short");
            return;
        }
        // Unknown registers fall through to the default case and are ignored.
        int firstRegister = Helper.byteArrayToUShort(extractBytes(data,1,2));
        switch (firstRegister) {
            case HAMILTON_SENSORS_MODBUS_MEASURING_POINT_REGISTER:
                handleMeasuringPointRegister(data, register1Received);
                break;

            case HAMILTON_SENSORS_MODBUS_PMC_1_DESCRIPTION_REGISTER:
                handlePmc1DescriptionRegister(data, register1Received);
                break;

            case HAMILTON_SENSORS_MODBUS_PMC_1_REGISTER:
                handlePmcRegister(data, 1, register1Received);
                break;

            case HAMILTON_SENSORS_MODBUS_PMC_6_REGISTER:
                handlePmcRegister(data, 6, register1Received);
                break;
            default:
                break;
        }
    }
    
    private void handleMeasuringPointRegister(byte[] data, boolean register1Received) {
        // Register data is 16 bytes from offset 3, so 19 bytes is the minimum.
        Helper.assertTrue(data.length >= 19);
        
        String newMeasuringPoint =
                Helper.byteArrayFromModbusRegistersToAsciiString(extractBytes(data,3,16));
        
        // A different non-empty measuring point is taken to mean a different sensor. The reset
        // clears every reception flag, including the one for this register and the BLE 4.0 format
        // flag.
        if ((measuringPoint == null) || measuringPoint.isEmpty() || measuringPoint.equals(newMeasuringPoint)) {
            // Still same sensor
            measuringPoint = newMeasuringPoint;
            measuringPointReceived = register1Received;
        } else {
            // Another sensor was registered - forget old content
            measuringPoint = newMeasuringPoint;
            resetScanDataReception();
        }
    }
    
    private void handlePmc1DescriptionRegister(byte[] data, boolean register1Received) {
        Helper.assertTrue(data.length >= 19);
        
        String newSensorType =
                Helper.byteArrayFromModbusRegistersToAsciiString(extractBytes(data,3,16));
        
        // Same rule as the measuring point: a different non-empty type is taken to mean a
        // different sensor and triggers a reset.
        if ((sensorType == null) || sensorType.isEmpty()
                || sensorType.equals(newSensorType)) {
            sensorType = newSensorType;
            pmc1DescriptionReceived = register1Received;
        } else {
            // Another sensor was registered - forget old content
            sensorType = newSensorType;
            resetScanDataReception();
        }
    }
    
    private void handlePmcRegister(byte[] data, int sensorChannelNumber, boolean register1Received) {
        Helper.assertTrue(data.length >= 20);
        
        // Channel data is dropped until a sensor type is known, whether from the PMC 1 description
        // register or a USID.
        if (sensorType == null) {
            return;
        }
        
        // Layout: unit at byte 3; value 4-7, status 8-11, min 12-15 and max 16-19. Each 4-byte
        // field is passed through Helper.exchangeByteArrayPairwise before conversion. pmcStatus is
        // overwritten by whichever channel arrived last.
        pmcStatus = extractSwappedUInt(data,8);
        long pmcUnit = Helper.extendUnitByte(data[3]);
        float pmcValue = extractSwappedFloat(data,4);
        float pmcMinValue = extractSwappedFloat(data,12);
        float pmcMaxValue = extractSwappedFloat(data,16);
        updateMeasurementChannel(sensorChannelNumber, pmcValue, pmcUnit, pmcMinValue, pmcMaxValue);

        // The flag is assigned, not ORed, so a call with register1Received false clears an earlier
        // true.
        if (sensorChannelNumber == 1) {
            pmc1Received = register1Received;
        } else if (sensorChannelNumber == 6) {
            pmc6Received = register1Received;
        }
    }

    /**
     * Updates or adds measurement data for a specific sensor channel.
     * @param sensorChannelNumber The sensor channel number (1-6)
     * @param pmcValue The measurement value
     * @param pmcUnit The measurement unit code
     * @param pmcMinValue The minimum measurement value
     * @param pmcMaxValue The maximum measurement value
     */
    private void updateMeasurementChannel(int sensorChannelNumber, float pmcValue, long pmcUnit,
                                         float pmcMinValue, float pmcMaxValue) {
        // Keeps at most one Measurement per channel. An existing entry is updated in place, and
        // new channels are appended in the order first seen.
        if (measurements.isEmpty()) {
            Measurement m = new Measurement(sensorChannelNumber, pmcValue, pmcUnit, pmcMinValue, pmcMaxValue);
            measurements.add(m);
            return;
        }
        Measurement foundMeasurement = null;
        for (Measurement m : measurements) {
            if (m.channel == sensorChannelNumber) {
                foundMeasurement = m;
                break;
            }
        }
        if (foundMeasurement == null) {
            Measurement m = new Measurement(sensorChannelNumber, pmcValue, pmcUnit, pmcMinValue, pmcMaxValue);
            measurements.add(m);
        }
        else {
            foundMeasurement.value = pmcValue;
            foundMeasurement.unit = pmcUnit;
            foundMeasurement.min = pmcMinValue;
            foundMeasurement.max = pmcMaxValue;
        }
    }

    /**
     * Extracts USID (Unique Sensor ID) from data array and converts its parts to decimal strings.
     * Expects data to have: [0][USID 12 bytes][...]
     * @param data The data array containing the USID at offset 1
     */
    private void extractUSID(byte[] data) {
        // Extract Reference Number (5 bytes at offset 1)
        byte[] referenceNumberBytes = new byte[5];
        // The USID occupies bytes 1-12: reference number at 1-5, extension at 6-8, serial at 9-12.
        // Each part is stored as a decimal string.
        System.arraycopy(data, 1, referenceNumberBytes, 0, 5);
        rawReferenceNumber = Long.toString(Helper.byteArrayToUInt(referenceNumberBytes));

        // Extract Extension Number (3 bytes at offset 6)
        byte[] extensionNumberBytes = new byte[3];
        System.arraycopy(data, 6, extensionNumberBytes, 0, 3);
        rawExtensionNumber = Long.toString(Helper.byteArrayToUInt(extensionNumberBytes));

        // Extract Serial Number (4 bytes at offset 9)
        byte[] serialNumberBytes = new byte[4];
        System.arraycopy(data, 9, serialNumberBytes, 0, 4);
        rawSerialNumber = Long.toString(Helper.byteArrayToUInt(serialNumberBytes));

    }

    /**
     * Extracts PMC bitmask from data array.
     * Expects data to have PMC bitmask at the specified offset.
     * @param data The data array containing the PMC bitmask
     * @param offset The offset where the PMC bitmask starts
     */
    private void extractPMCBitMask(byte[] data, int offset) {
        availablePMCsBitMask = Helper.byteArrayToUInt(extractBytes(data,offset,4));
        // Only bits 0-5 are kept, and bit i means channel i+1. Example: 0xFFFFFFC5 becomes 0x05,
        // which is channels 1 and 3.
        availablePMCsBitMask = availablePMCsBitMask & 0x3F;  // channels starting at 1, 6 channels
    }

    /**
     * Extracts measuring point from data array.
     * Expects measuring point to be at the specified offset as 16 bytes.
     * @param data The data array containing the measuring point
     * @param offset The offset where the measuring point starts
     */
    private void extractMeasuringPoint(byte[] data, int offset) {
        measuringPoint = Helper.byteArrayToAsciiString(extractBytes(data, offset, 16));
        // String.trim drops padding characters up to and including space from both ends.
        measuringPoint = measuringPoint.trim();
    }

    /**
     * Extracts PMC status from data array.
     * Expects PMC status to be at the specified offset as 4 bytes.
     * @param data The data array containing the PMC status
     * @param offset The offset where the PMC status starts
     */
    private void extractPmcStatus(byte[] data, int offset) {
        pmcStatus = Helper.byteArrayToUInt(extractBytes(data, offset, 4));
    }

    /**
     * Parses PMC measurement data from legacy advertising blocks by mapping PMC indices to measurement indices.
     * Iterates through set bits in availablePMCsBitMask, finding "active" PMCs (bits set to 1),
     * and reads their data sequentially starting at the given offset in the data array.
     *
     * @param data The input array containing Unit (1 byte) + Value (4 bytes).
     * @param offset The starting index in 'data' where measurement values begin.
     * @param startIndex The nth PMC to start from (0-based).
     * @param endIndex The maximum number of entries to read (exclusive).
     */
    private void extractLegacyMeasurementsByIndex(byte[] data, int offset, int startIndex, int endIndex) {
        // foundSoFar counts every active channel seen, including skipped ones. pmcEntryCount
        // counts only the entries read in this call and sets their position in data.
        int pmcEntryCount = 0;
        int foundSoFar = 0;
        for (int i = 0; i < 6; i++) {
            // Check if the bit for this PMC is set
            if (((availablePMCsBitMask >> i) & 1) == 0) {
                continue;
            }
            // Skip active PMCs before startIndex
            if (foundSoFar < startIndex) {
                foundSoFar++;
                continue;
            }
            // Stop once endIndex entries were read
            if (pmcEntryCount >= endIndex) {
                break;
            }
            // With 20 bytes, entries fit at offsets 5, 10 and 15, and the fourth breaks because 15
            // < 20. So the length caps each block at three entries whatever endIndex is. Example:
            // mask 0b110111 gives channels 1-3 in block 3 and channels 5 and 6 in block 4.
            if ((data.length - 5) < offset + (pmcEntryCount * 5)) {
                // if there are too many measurements in the pmcBitmask we cannot read them all
                break;
            }

            // Calculate absolute PMC number (start with one)
            int pmcNumber = i + 1;

            Measurement measurement = SensorScanData.readLegacyPMCData(data, offset, pmcEntryCount, pmcNumber);

            // update measurements
            updateMeasurementChannel(pmcNumber, measurement.value, measurement.unit, measurement.min, measurement.max);
            pmcEntryCount++;
            foundSoFar++;
        }
    }

    /**
     * Parses PMC measurement data from the extended advertising data format.
     * Iterates through set bits in availablePMCsBitMask, finding "active" PMCs (bits set to 1),
     * and reads their data sequentially starting at the given offset in the data array.
     *
     * @param data The input array containing Value (4 bytes) + Unit (4 bytes).
     * @param offset The starting index in 'data' where measurement values begin.
     * @param startIndex The nth PMC to start from (0-based).
     * @param endIndex The nth PMC to stop at (exclusive).
     */
    private void extractMeasurements(byte[] data, int offset, int startIndex, int endIndex) {

        // The list is cleared first, so channels missing from this packet disappear. The legacy
        // path only updates entries.
        measurements.clear();

        int pmcEntryCount = 0;

        // Here startIndex and endIndex are bit positions, whereas in the legacy method startIndex
        // counts active channels.
        for (int i = startIndex; i < endIndex; i++) {
            // Check if the bit for this PMC is set
            if (((availablePMCsBitMask >> i) & 1) == 0) {
                continue;
            }

            // Set bits are packed into consecutive 8-byte slots. An 86-byte packet holds two: 78
            // >= 70 and 78 >= 78 pass, then 78 < 86 breaks.
            if ((data.length - 8) < offset + (pmcEntryCount * 8)) { //pmcEntryCount starts with 0
                // if there are too many measurements in the pmcBitmask we cannot read them all
                break;
            }

            // Calculate absolute PMC number (start with one)
            int pmcNumber = i + 1;
            Measurement measurement = SensorScanData.readPMCData(data, offset, pmcEntryCount, pmcNumber);
            updateMeasurementChannel(pmcNumber, measurement.value, measurement.unit, measurement.min, measurement.max);
            pmcEntryCount++;
        }
    }

    /**
     * Reads the eight bytes associated with a specific PMC entry from the data array
     * and converts them into a Measurement object.
     *
     * @param data The input array containing raw data.
     * @param offset The starting index in 'data' where measurement values begin.
     * @param index The index from where to read.
     * @param pmcNumber The number of the actual PMC.
     * @return A new Measurement object containing the parsed values.
     */
    private static Measurement readPMCData(byte[] data, int offset, int index, long pmcNumber) {
        int currentOffset = offset + (index * 8);

        // 1. Read Value (Bytes 0-3)
        // "Normalfloat 0..3" -> Treated as IEEE754 Float
        byte[] valBytes = SensorScanData.extractBytes(data, currentOffset, 4);
        float value = Helper.byteArrayToFloat(valBytes);
        // 2. Read Unit (Bytes 4-7)
        // Treated as 32-bit Integer (reading full 4 bytes)
        byte[] unitBytes = SensorScanData.extractBytes(data, currentOffset+4, 4);
        long unit = Helper.byteArrayToUInt(unitBytes);

        // Advertised entries carry no limits, so min and max are 0.
        int min = 0;
        int max = 0;

        return new Measurement(pmcNumber, value, unit, min, max);
    }

    private static Measurement readLegacyPMCData(byte[] data, int offset, int index, long pmcNumber) {
        int currentOffset = offset + (index * 5);

        // 1. Read Unit (Byte 0)
        // 8-bit integer
        long unit = Helper.extendUnitByte(data[currentOffset]);

        // 2. Read Value (Bytes 1-4)
        // 4 Bytes -> IEEE754 Float
        byte[] valBytes = SensorScanData.extractBytes(data, currentOffset + 1, 4);
        float value = Helper.byteArrayToFloat(valBytes);

        int min = 0;
        int max = 0;

       return new Measurement(pmcNumber, value, unit, min, max);
    }

	/**
	 * Reads a list of four operational counters (Act) from the given data and stores them into the given list.
	 */
	private static void readAct(byte[] data, final int offset, List<Long> act) {
    	// Four 4-byte counters take up 16 bytes: warningAct uses 34-49 and errorAct uses 50-65.
    	// The list is replaced, not appended to.
    	act.clear();
		int currentOffset = offset;
        for (int i = 0; i < 4; i++) {
            byte[] counterBytes = SensorScanData.extractBytes(data, currentOffset, 4);
            long counter = Helper.byteArrayToUInt(counterBytes);
            act.add(counter);
            currentOffset += 4;
        }
	}

    /**
     * Validates whether the given byte array contains valid Hamilton sensor advertiser data.
     * Accepts BLE 5.0 extended format, BLE 4.0 legacy modbus, or BLE 5.0 legacy format.
     */
    public static boolean isValidSensorAdvertiserData(byte[] data) {
        // The check order differs from setAdvScanData's routing, which does not matter because the
        // formats do not overlap on the first byte.
        return isValidBle50ExtendedSensorAdvertiserData(data)
            || isValidBle40LegacySensorAdvertiserData(data)
            || isValidBle50LegacySensorAdvertiserData(data);
    }

    /**
     * Validates whether the given byte array contains valid Hamilton sensor advertiser data
     * in BLE 5.0 extended format: version byte 0x01 and at least 86 bytes.
     */
    private static boolean isValidBle50ExtendedSensorAdvertiserData(byte[] data) {
        // Verify minimum length and version byte
        if (data.length < 86 || data[0] != 0x01) {
            return false;
        }

        return true;
    }

    /**
     * Validates whether the given byte array contains valid BLE 5.0 Legacy sensor data
     * and should be processed. Checks the function code in bits 0-3 of the first byte.
     */
    private static boolean isValidBle50LegacySensorAdvertiserData(byte[] data) {
        if (data.length < 3) {
            return false;
        }

        // Check if function code is one of the valid BLE 5.0 Legacy function codes
        int functionCode = data[0] & 0x0F;
        return isValidBle50LegacyFunctionCode(functionCode);
    }

    /**
     * Validates whether the given function code is one of the valid BLE 5.0 Legacy function codes.
     * Valid codes: 0x2, 0x3, 0x4, 0x5
     */
    private static boolean isValidBle50LegacyFunctionCode(int functionCode) {
        return functionCode == 0x2 || functionCode == 0x3
            || functionCode == 0x4 || functionCode == 0x5;
    }
    
    /**
     * Validates whether the given byte array contains valid Hamilton sensor advertiser data
     * in BLE 4.0 Legacy format for modbus registers.
     * The expected structure consists of:
     * - Version (1 byte): Must be 0
     * - First register (2 bytes): register address
     * - data depending on the register
     */
    private static boolean isValidBle40LegacySensorAdvertiserData(byte[] data) {
        // Packets must be 3 to 20 bytes with version 0. The text registers allow 19 or 20 bytes,
        // and the PMC registers need exactly 20.
        if (data.length < 3 || data.length > 20) {
            return false;
        }
        if (data[0] != 0) {
            return false;
        }
        
        // Verify if there is a data format defined for the register
        int firstRegister = Helper.byteArrayToUShort(extractBytes(data,1,2));
        switch (firstRegister) {
            case HAMILTON_SENSORS_MODBUS_MEASURING_POINT_REGISTER:
            case HAMILTON_SENSORS_MODBUS_PMC_1_DESCRIPTION_REGISTER:
                return ((data.length == 19) || (data.length == 20));
                
            case HAMILTON_SENSORS_MODBUS_PMC_1_REGISTER:
            case HAMILTON_SENSORS_MODBUS_PMC_6_REGISTER:
                return (data.length == 20);
                
            default:
                return false;
        }
    }
    
    /**
     * Extracts `byteCount` bytes from `array`, starting at `startIndex`, and
     * returns them as a new byte array. Beware of an IndexOutOfBoundsException
     * if not enough bytes in the array may be read!
     */
    private static byte[] extractBytes(byte[] array, int startIndex, int byteCount) {
        byte[] outArray = new byte[byteCount];
        System.arraycopy(array, startIndex, outArray, 0, byteCount);
        return outArray;
    }
    
    private float extractSwappedFloat(byte data[], int startIndex) {
        byte[] modbusRegisters = extractBytes(data, startIndex, 4);
        return Helper.byteArrayToFloat(Helper.exchangeByteArrayPairwise(modbusRegisters));
    }
    
    private long extractSwappedUInt(byte data[], int startIndex) {
        byte[] modbusRegisters = extractBytes(data, startIndex, 4);
        return Helper.byteArrayToUInt(Helper.exchangeByteArrayPairwise(modbusRegisters));
    }

    /**
     * Validates that the block data meets the minimum length requirement.
     * @return true if the block is valid, false otherwise.
     */
    private boolean isValidBlockLength(byte[] data, int expectedLength) {
        if (data.length < expectedLength) {
            Log.w(TAG, "BLE 5.0 Legacy block data too short: " + data.length);
            return false;
        }
        return true;
    }

    /**
     * Checks if the PMC bitmask has been received from Block 1.
     * @return true if the bitmask is ready, false otherwise.
     */
    private boolean isPmcBitmaskReady() {
        // A real mask of 0 cannot be told apart from one not yet received, so blocks 3 and 4 are
        // always skipped in that case.
        if (availablePMCsBitMask == 0) {
            Log.w(TAG, "Skipping block: availablePMCsBitMask not yet received.");
            return false;
        }
        return true;
    }

    /**
     * Entry point for register data obtained outside advertising. With register1Received false,
     * the values are updated but do not count toward completeness.
     */
    public void setScanData(byte[] data, boolean register1Received) {
        setLegacyScanData(data, register1Received);
    }

    @Override
    public boolean isArcWi3G() {
        return isArcWi3G;
    }
}
