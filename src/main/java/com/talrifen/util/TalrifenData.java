/*
 * Holds named, typed parameters and named datasets, and converts a single parameter to and from a
 * JSON object of the form {"name", "type", "value"}. The DataType codes, the date patterns and the
 * entity encoding of strings defined here are shared with TalrifenDataset, so both classes write
 * values in the same text forms. fromJSONObject and toJSONObject are meant as inverses: strings
 * pass through encodeString and decodeString, blobs through base64, and dates through the three
 * SimpleDateFormat patterns.
 */
package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenData {

    /**
     * Each constant carries a wire code. INT/LONG, FLOAT/DOUBLE and DECIMAL/BIGDECIMAL share codes
     * 2, 3 and 4, so toDataType can map each shared code back to only one of the pair (INT,
     * DOUBLE, BIGDECIMAL). A LONG parameter therefore reads back as INT after a JSON round trip.
     */
    public static enum DataType
    {
        UNDEFINED(0),
        STRING(1),
        INT(2),
        LONG(2),
        FLOAT(3),
        DOUBLE(3),
        DECIMAL(4),
        BIGDECIMAL(4),
        DATE(5),
        TIME(6),
        DATETIME(7),
        BLOB(8),
        VARIANT(9),
        JSONOBJECT(10),
        JSONARRAY(11);

        private int type;

        DataType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public static DataType toDataType(int type) {
            // Any code outside 1 to 11, including 0 and negatives, falls to UNDEFINED.
            switch (type) {
                case 1:
                    return STRING;
                case 2:
                    return INT;
                case 3:
                    return DOUBLE;
                case 4:
                    return BIGDECIMAL;
                case 5:
                    return DATE;
                case 6:
                    return TIME;
                case 7:
                    return DATETIME;
                case 8:
                    return BLOB;
                case 9:
                    return VARIANT;
                case 10:
                    return JSONOBJECT;
                case 11:
                    return JSONARRAY;
                default:
                    return UNDEFINED;
            }
        }

        public static int toInt(DataType dataType) {
            // dataType must not be null, because a switch on a null enum throws
            // NullPointerException; UNDEFINED maps to 0.
            switch (dataType) {
                case STRING:
                    return 1;
                case INT:
                case LONG:
                    return 2;
                case FLOAT:
                case DOUBLE:
                    return 3;
                case DECIMAL:
                case BIGDECIMAL:
                    return 4;
                case DATE:
                    return 5;
                case TIME:
                    return 6;
                case DATETIME:
                    return 7;
                case BLOB:
                    return 8;
                case VARIANT:
                    return 9;
                case JSONOBJECT:
                    return 10;
                case JSONARRAY:
                    return 11;
                default:
                    return 0;
            }
        }
    }

    public static enum SummaryType
    {
        NONE,
        COUNT,
        SUM,
        MAX,
        MIN,
        AVG,
        TEXT
    }

    public static enum EncryptType
    {
        NONE,
        BASE64
    }

    public static class Parameter {
        private String id;
        private DataType type;
        private Object value;

        public Parameter(String id, DataType type, Object value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }

        public Parameter(String id, String value) {
            this.id = id;
            this.type = DataType.STRING;
            this.value = value;
        }

        /**
         * If the object lacks "name" or "value", id, type and value all stay null.
         */
        public Parameter(JSONObject jparameter) throws JSONException {
            fromJSONObject(jparameter);
        }

        public Parameter(String jparameter) throws JSONException {
            fromJSONString(jparameter);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public DataType getType() {
            return type;
        }

        public void setType(DataType type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * Parses the text as a JSON object and fills the fields in the same way as fromJSONObject.
         */
        public void fromJSONString(String jparameter) throws JSONException {
            JSONObject jobj = new JSONObject(jparameter);
            fromJSONObject(jobj);
        }

        public void fromJSONObject(JSONObject jparameter) throws JSONException {
            // Both keys are required; without either one the call changes nothing, so earlier
            // field values survive.
            if (jparameter.has("name") && jparameter.has("value")) {
                this.id = jparameter.getString("name");
                // When "type" is absent the value is treated as STRING and entity-decoded.
                if (jparameter.has("type")) {
                    this.type = DataType.toDataType(jparameter.getInt("type"));
                } else {
                    this.type = DataType.STRING;
                }
                // The formatters are built on each call, so no SimpleDateFormat instance is shared
                // between calls. They use the default time zone and locale, which toJSONObject
                // also uses, so text written on one side parses back to the same instant on the
                // other.
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat formatTime = new SimpleDateFormat("HHmmssSSS");
                SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // A JSON null is turned into a Java null before the switch, so the typed getters
                // below never see a null value.
                if (jparameter.isNull("value")) {
                    this.value = null;
                } else {
                    switch (this.type) {
                        case STRING:
                            this.value = TalrifenData.decodeString(jparameter.getString("value"));
                            break;
                        case INT:
                        case LONG:
                            // A number that fits in an int becomes an Integer; for example,
                            // 3000000000 does not fit and is stored as a Long.
                            this.value = integerOrLong(jparameter.getLong("value"));
                            break;
                        case FLOAT:
                        case DOUBLE:
                            this.value = jparameter.getDouble("value");
                            break;
                        case DECIMAL:
                        case BIGDECIMAL:
                            // Decimals stay as the JSON string text, so their digits are not
                            // rounded through a double.
                            this.value = jparameter.getString("value");
                            break;
                        case DATE: {
                            try {
                                // If the text does not match the pattern, the exception is
                                // swallowed and value keeps whatever it held before.
                                this.value = formatDate.parse(jparameter.getString("value"));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case TIME: {
                            try {
                                this.value = formatTime.parse(jparameter.getString("value"));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case DATETIME: {
                            try {
                                this.value = formatDateTime.parse(jparameter.getString("value"));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case BLOB:
                            // NO_WRAP matches the encoding in toJSONObject, so the base64 text has
                            // no line breaks.
                            this.value = Base64.decode(jparameter.getString("value"), Base64.NO_WRAP);
                            break;
                        case JSONOBJECT:
                            this.value = jparameter.getJSONObject("value");
                            break;
                        case JSONARRAY:
                            this.value = jparameter.getJSONArray("value");
                            break;
                        // UNDEFINED and VARIANT are decoded like STRING.
                        default:
                            this.value = TalrifenData.decodeString(jparameter.getString("value"));
                            break;
                    }
                }
            }
        }

        @Override
        public String toString() {
            // A null value gives a null result rather than the text "null".
            if (value == null) return null;
            if (value instanceof String) {
                return (String) value;
            } else {
                return value.toString();
            }
        }

        public String toJSONString() throws JSONException {
            return toJSONObject().toString();
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject jparameter = new JSONObject();
            // A null id leaves "name" out, because JSONObject.put with a null value removes the
            // key; fromJSONObject would then ignore the result.
            jparameter.put("name", this.id);
            // type must be non-null here, since toInt switches on it.
            jparameter.put("type", DataType.toInt(this.type));
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat formatTime = new SimpleDateFormat("HHmmssSSS");
            SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            if (this.value == null) {
                // JSONObject.NULL keeps the "value" key present, which fromJSONObject requires
                // before it reads anything.
                jparameter.put("value", JSONObject.NULL);
            } else {
                switch (this.type) {
                    case STRING:
                        // For STRING the value must be a String, or the cast throws
                        // ClassCastException.
                        jparameter.put("value", TalrifenData.encodeString((String) this.value));
                        break;
                    case INT:
                    case LONG:
                    case FLOAT:
                    case DOUBLE:
                        // Numbers are written as they are. A DECIMAL value held as a String goes
                        // out as a JSON string, which fromJSONObject reads back with getString.
                        jparameter.put("value", this.value);
                        break;
                    case DECIMAL:
                    case BIGDECIMAL:
                        jparameter.put("value", this.value);
                        break;
                    case DATE: {
                        // The value must be a Date or a Number, since these are the kinds
                        // DateFormat.format accepts; the pattern writes a DATE as eight digits,
                        // year, month and day.
                        jparameter.put("value", formatDate.format(this.value));
                        break;
                    }
                    case TIME: {
                        // The TIME pattern writes hours, minutes, seconds and milliseconds, so
                        // 13:05:09.042 becomes "130509042".
                        jparameter.put("value", formatTime.format(this.value));
                        break;
                    }
                    case DATETIME: {
                        jparameter.put("value", formatDateTime.format(this.value));
                        break;
                    }
                    case BLOB:
                        // The value must be a byte array.
                        jparameter.put("value", this.value != null ? Base64.encodeToString((byte[]) this.value, Base64.NO_WRAP) : new String());
                        break;
                    case JSONOBJECT:
                        jparameter.put("value", this.value);
                        break;
                    case JSONARRAY:
                        jparameter.put("value", this.value);
                        break;
                    default:
                        // UNDEFINED and VARIANT values must be Strings; they are entity-encoded
                        // like STRING.
                        jparameter.put("value", TalrifenData.encodeString((String)this.value));
                        break;
                }
            }
            return jparameter;
        }
    }

    /**
     * Keys are the ids passed to the add methods and need not equal Parameter.getId or
     * TalrifenDataset.getId.
     */
    private Map<String, Parameter> parameters;
    /**
     * Keyed by the id given to addDataset, in the same way as parameters.
     */
    private Map<String, TalrifenDataset> datasets;

    public TalrifenData() {
        this.parameters = new HashMap<>();
        this.datasets = new HashMap<>();
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public Map<String, TalrifenDataset> getDatasets() {
        return datasets;
    }

    /**
     * Returns the Parameter that was stored under id before, or null if there was none.
     */
    public Object addParameter(String id, Parameter param) {
        return this.parameters.put(id, param);
    }

    public Object removeParameter(String id) {
        return this.parameters.remove(id);
    }

    public TalrifenDataset addDataset(String id, TalrifenDataset dataset) {
        return this.datasets.put(id, dataset);
    }

    public TalrifenDataset removeDataset(String id) {
        return this.datasets.remove(id);
    }

    /**
     * An Integer when the value fits the int range, otherwise a Long, so LONG values past the int
     * range are kept whole.
     */
    static Object integerOrLong(long value) {
        // For example, 3000000000 cast to int gives -1294967296, which is not equal to the
        // original, so the result is a Long.
        return (value == (int) value) ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
    }

    /**
     * Escapes the XML-like special characters and whitespace as entities. The ampersand is
     * replaced first so the ampersands added by the later replacements are not escaped again. For
     * example, "a b" becomes "a&#32;b".
     */
    public static String encodeString(String source) {
        if (source == null) return null;

        // replaceAll treats its first argument as a regex. Only the backslash pattern needs
        // escaping, and "\\\\" matches one backslash; none of the replacements contain a $ or a
        // backslash.
        String reval = source.replaceAll("&", "&amp;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        .replaceAll(" ", "&#32;")
                        .replaceAll("\r", "&#13;")
                        .replaceAll("\n", "&#10;")
                        .replaceAll("\t", "&#9;")
                        .replaceAll("\\\\","&#92;")
                        .replaceAll("\3","&#3;");
        return reval;
    }

    /**
     * Reverses encodeString. Because "&amp;" is decoded first, input such as "&amp;lt;" decodes to
     * "<", not "&lt;", so decoding is not an exact inverse for text that already contained
     * entity-like sequences.
     */
    public static String decodeString(String source) {
        if (source == null) return null;

        // In a replaceAll replacement a backslash escapes the next character, so "\\\\" here
        // inserts a single backslash for each "&#92;".
        String reval = source.replaceAll("&amp;", "&")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&#32;", " ")
                .replaceAll("&#13;", "\r")
                .replaceAll("&#10;", "\n")
                .replaceAll("&#9;", "\t")
                .replaceAll("&#92;","\\\\")
                .replaceAll("&#3;","\3");
        return reval;
    }
}
