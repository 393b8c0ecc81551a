/*
 * Wraps one setting value together with a tag naming which of four kinds it is. The static from
 * methods are the only way to build one and they set the tag, so callers read getType before
 * choosing the matching getter.
 */
package eu.quamera.baxi.paypoint.common.persistence;

import java.util.Objects;

/**
 * Helper class to store settings values
 */
public class PropertyValue {

    private Object value;
    private Type type;

    private PropertyValue(Object value, Type type) {
        this.value = value;
        this.type = type;
    }

    public static PropertyValue fromString(String value) {
        return new PropertyValue(value, Type.STRING);
    }

    public static PropertyValue fromInteger(Integer value) {
        return new PropertyValue(value, Type.INTEGER);
    }

    public static PropertyValue fromBoolean(Boolean value) {
        return new PropertyValue(value, Type.BOOLEAN);
    }

    public static PropertyValue fromByteArray(byte[] value) {
        return new PropertyValue(value, Type.BYTE_ARRAY);
    }

    public Type getType() {
        return type;
    }

    /**
     * No getter checks the tag: calling the wrong one, such as getIntegerValue on a STRING value,
     * throws ClassCastException, while a null value comes back as null from any getter.
     */
    public String getStringValue() {
        return (String) value;
    }

    public Integer getIntegerValue() {
        return (Integer) value;
    }

    public Boolean getBooleanValue() {
        return (Boolean) value;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    public enum Type {
        STRING, INTEGER, BOOLEAN, BYTE_ARRAY
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyValue that = (PropertyValue) o;
        // Two values are equal only when both the tag and the wrapped value match.
        return type == that.type && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
