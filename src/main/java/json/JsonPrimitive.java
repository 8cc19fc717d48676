package json;

import internal.LazilyParsedNumber;
import internal.Preconditions;

import java.math.BigInteger;

public final class JsonPrimitive extends JsonElement {
    private final Object value;

    /**
     * Only boxed whole-number types count. A string-backed number is never integral, even "1".
     */
    private static boolean isIntegral(JsonPrimitive value) {
        if (value.value instanceof Number) {
            Number number = (Number) value.value;
            return number instanceof BigInteger ||
                    number instanceof Long || number instanceof Integer
                    || number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    public JsonPrimitive(Boolean bool) {
        value = Preconditions.checkNotNull(bool);
    }

    public JsonPrimitive(Number number) {
        value = Preconditions.checkNotNull(number);
    }


    public JsonPrimitive(String string) {
        value = Preconditions.checkNotNull(string);
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    /**
     * Non-booleans go through parseBoolean: only "true", in any case, gives true, so the number 1
     * gives false.
     */
    public boolean getAsBoolean() {
        return (this.isBoolean()) ? ((Boolean) value) : Boolean
                .parseBoolean(getAsString());
    }

    /**
     * A string value becomes a LazilyParsedNumber, and its text is not checked here.
     */
    public Number getAsNumber() {
        return (Number) (value instanceof String ? new LazilyParsedNumber((String) value)
                : value);
    }

    public String getAsString() {
        if (isNumber()) {
            return getAsNumber().toString();
        }
        if (isBoolean()) {
            return ((Boolean) value).toString();
        }

        return (String) value;
    }

    public double getAsDouble() {
        return isNumber() ? getAsNumber().doubleValue() : Double
                .parseDouble(getAsString());
    }

    /**
     * Numbers truncate through intValue, so 3.9 gives 3. Strings use parseInt, so "3.9" throws
     * NumberFormatException.
     */
    public int getAsInt() {
        return isNumber() ? getAsNumber().intValue() : Integer
                .parseInt(getAsString());
    }


    public long getAsLong() {
        return isNumber() ? getAsNumber().longValue() : Long
                .parseLong(getAsString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        JsonPrimitive other = (JsonPrimitive) obj;
        if (value == null) {
            return other.value == null;
        }
        // Integral pairs compare as longs, so Integer 1 equals Long 1.
        if (isIntegral(this) && isIntegral(other)) {
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        // Any other number pair compares as doubles: Integer 1 equals Double 1.0, and NaN equals
        // NaN.
        if (value instanceof Number && other.value instanceof Number) {
            double a = getAsNumber().doubleValue();

            double b = other.getAsNumber().doubleValue();
            return (a == b) || (Double.isNaN(a) && Double.isNaN(b));
        }
        // A string never equals a number here, so "1" and 1 differ.
        return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }
        // The same fold as Long.hashCode, applied to the long value.
        if (isIntegral(this)) {
            long value = getAsNumber().longValue();
            return (int) (value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int) (value ^ (value >>> 32));
        }
        return value.hashCode();
    }
}
