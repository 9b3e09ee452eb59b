/*
 * Type codes 1 to 6, which StorageWriter stores as one byte per key in the header. valueOf(byte)
 * turns a header byte back into a type, and toString and valueOfString convert between types and
 * their names. Any unknown byte or code maps to String, while valueOfString returns null for an
 * unknown name.
 */
package com.framework.storage;

public enum ValueType {
    Boolean(1),
    Int16(2),
    Int32(3),
    Int64(4),
    Float(5),
    String(6);

    private int code;

    private ValueType(int code) {
        this.code = code;
    }

    public static ValueType valueOfString(String value) {
        switch (value) {
            case "Boolean":
                return ValueType.Boolean;
            case "Int16":
                return ValueType.Int16;
            case "Int32":
                return ValueType.Int32;
            case "Int64":
                return ValueType.Int64;
            case "Float":
                return ValueType.Float;
            case "String":
                return ValueType.String;
            default:
                return null;
        }
    }

    /**
     * Narrowed to a byte because the key header stores the type in a single byte.
     */
    public byte getValue() {
        return (byte) this.code;
    }

    @Override
    public String toString() {
        switch (this.code) {
            case 1:
                return "Boolean";
            case 2:
                return "Int16";
            case 3:
                return "Int32";
            case 4:
                return "Int64";
            case 5:
                return "Float";
            case 6:
            default:
                return "String";
        }
    }

    /**
     * Overloads the enum's built-in valueOf(String). A corrupt type byte becomes String, so
     * getString is the only getter that matches it.
     */
    public static ValueType valueOf(byte value) {
        switch (value) {
            case 1:
                return ValueType.Boolean;
            case 2:
                return ValueType.Int16;
            case 3:
                return ValueType.Int32;
            case 4:
                return ValueType.Int64;
            case 5:
                return ValueType.Float;
            case 6:
            default:
                return ValueType.String;
        }
    }
}
