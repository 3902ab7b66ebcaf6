/*
 * Names JSON properties as enum constants, each holding its key string. toString returns that
 * string, so a constant can stand in for the key text anywhere, including in string concatenation.
 * Each downstream constant uses the key of an upstream constant with a leading underscore. A
 * separate group names the properties of files.
 */
package ch.hamilton.arcair.bleplugin;

public enum JsonPropertyKey {
    COMM_TYPE_JSON_PROPERTY_UPSTREAM("commType"),
    RF_ADDRESS_JSON_PROPERTY_UPSTREAM("rfAddress"),
    MODBUS_ADDRESS_JSON_PROPERTY_UPSTREAM("modbusAddress"),
    BT_ADDRESS_JSON_PROPERTY_UPSTREAM("btAddress"),
    MEASURING_POINT_JSON_PROPERTY_UPSTREAM("measuringPoint"),
    RAW_REFERENCE_NUMBER_JSON_PROPERTY_UPSTREAM("rawReferenceNumber"),
    RAW_EXTENSION_NUMBER_JSON_PROPERTY_UPSTREAM("rawExtensionNumber"),
    RAW_SERIAL_NUMBER_JSON_PROPERTY_UPSTREAM("rawSerialNumber"),
    SENSOR_TYPE_JSON_PROPERTY_UPSTREAM("sensorType"),
    MEASUREMENTS_JSON_PROPERTY_UPSTREAM("measurements"),
    AVAILABLE_UNITS_BIT_MASK_JSON_PROPERTY_UPSTREAM("availableUnitsBitMask"),
    WARNING_ACT_JSON_PROPERTY_UPSTREAM("warningAct"),
    ERROR_ACT_JSON_PROPERTY_UPSTREAM("errorAct"),
    PMC_1_NAME_JSON_PROPERTY_UPSTREAM("pmc1Name"),
    PMC_1_VALUE_JSON_PROPERTY_UPSTREAM("pmc1Value"),
    PMC_1_UNIT_JSON_PROPERTY_UPSTREAM("pmc1Unit"),
    PMC_1_MIN_JSON_PROPERTY_UPSTREAM("pmc1Min"),
    PMC_1_MAX_JSON_PROPERTY_UPSTREAM("pmc1Max"),
    PMC_STATUS_JSON_PROPERTY_UPSTREAM("pmcStatus"),
    PMC_6_VALUE_JSON_PROPERTY_UPSTREAM("pmc6Value"),
    PMC_6_UNIT_JSON_PROPERTY_UPSTREAM("pmc6Unit"),
    PMC_6_MIN_JSON_PROPERTY_UPSTREAM("pmc6Min"),
    PMC_6_MAX_JSON_PROPERTY_UPSTREAM("pmc6Max"),
    STRENGTH_JSON_PROPERTY_UPSTREAM("strength"),
    NAME_JSON_PROPERTY_UPSTREAM("name"),

    /**
     * These keys repeat upstream keys with a leading underscore. The upstream keys for the
     * reference, extension and serial numbers, sensor type, measurements, unit bit mask, warning
     * and error have no underscored form here.
     */
    COMM_TYPE_JSON_PROPERTY_DOWNSTREAM("_commType"),
    RF_ADDRESS_JSON_PROPERTY_DOWNSTREAM("_rfAddress"),
    MODBUS_ADDRESS_JSON_PROPERTY_DOWNSTREAM("_modbusAddress"),
    BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM("_btAddress"),
    MEASURING_POINT_JSON_PROPERTY_DOWNSTREAM("_measuringPoint"),
    PMC_1_NAME_JSON_PROPERTY_DOWNSTREAM("_pmc1Name"),
    PMC_1_VALUE_JSON_PROPERTY_DOWNSTREAM("_pmc1Value"),
    PMC_1_UNIT_JSON_PROPERTY_DOWNSTREAM("_pmc1Unit"),
    PMC_1_MIN_JSON_PROPERTY_DOWNSTREAM("_pmc1Min"),
    PMC_1_MAX_JSON_PROPERTY_DOWNSTREAM("_pmc1Max"),
    PMC_STATUS_JSON_PROPERTY_DOWNSTREAM("_pmcStatus"),
    PMC_6_VALUE_JSON_PROPERTY_DOWNSTREAM("_pmc6Value"),
    PMC_6_UNIT_JSON_PROPERTY_DOWNSTREAM("_pmc6Unit"),
    PMC_6_MIN_JSON_PROPERTY_DOWNSTREAM("_pmc6Min"),
    PMC_6_MAX_JSON_PROPERTY_DOWNSTREAM("_pmc6Max"),
    STRENGTH_JSON_PROPERTY_DOWNSTREAM("_strength"),
    NAME_JSON_PROPERTY_DOWNSTREAM("_name"),

    // Properties of Files API
    FILE_TYPE_JSON_PROPERTY_UPSTREAM("type"),
    /**
     * This shares the key "name" with NAME_JSON_PROPERTY_UPSTREAM, so a lookup by key string
     * cannot tell the two apart. valueOf still distinguishes them because it matches constant
     * names, not keys.
     */
    FILE_NAME_JSON_PROPERTY_UPSTREAM("name"),
    FILE_SIZE_JSON_PROPERTY_UPSTREAM("size"),
    FILE_LAST_MODIFIED_JSON_PROPERTY_UPSTREAM("lastModified");

    /**
     * Holds the literal JSON property name; it is public and final, so callers can read it
     * directly without going through toString.
     */
    public final String key;
    
    JsonPropertyKey(final String key) {
        this.key = key;
    }

    /**
     * Returning the key instead of the constant name means string conversion yields "commType"
     * rather than "COMM_TYPE_JSON_PROPERTY_UPSTREAM".
     */
    @Override
    public String toString() {
        return key;
    }
}
