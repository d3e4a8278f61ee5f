/*
 * Holds a table of typed columns and rows of values keyed by column name, and converts it to and
 * from a JSON object with a "columnInfos" array of {name, type} entries and a "rows" array of
 * objects keyed by column name. Column types use TalrifenData.DataType codes. Cell values use the
 * same text forms as TalrifenData.Parameter: entity-encoded strings, base64 blobs and the
 * yyyyMMdd, HHmmssSSS and yyyyMMddHHmmssSSS patterns. Rows are read and written only through the
 * current column map, so the columns must be known before any cells are handled.
 */
package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenDataset {

    /**
     * Only id and type take part in JSON conversion. size, summary and encrypt settings are stored
     * here but are not written by toJSONObject.
     */
    public static class Column {
        private String id;
        private TalrifenData.DataType type;
        private int size;
        private TalrifenData.SummaryType summaryType;
        private String summaryText;
        private TalrifenData.EncryptType encryptType;

        public Column(String id, TalrifenData.DataType type, int size) {
            this.id = id;
            this.type = type;
            this.size = size;
            this.summaryType = TalrifenData.SummaryType.NONE;
            this.encryptType = TalrifenData.EncryptType.NONE;
        }

        /**
         * Defaults size to 255; this is the constructor fromJSONObject uses.
         */
        public Column(String id, TalrifenData.DataType type) {
            this.id = id;
            this.type = type;
            this.size = 255;
            this.summaryType = TalrifenData.SummaryType.NONE;
            this.encryptType = TalrifenData.EncryptType.NONE;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public TalrifenData.DataType getType() {
            return type;
        }

        public void setType(TalrifenData.DataType type) {
            this.type = type;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public TalrifenData.SummaryType getSummaryType() {
            return summaryType;
        }

        public void setSummaryType(TalrifenData.SummaryType summaryType) {
            this.summaryType = summaryType;
        }

        public String getSummaryText() {
            return summaryText;
        }

        public void setSummaryText(String summaryText) {
            this.summaryText = summaryText;
        }

        public TalrifenData.EncryptType getEncryptType() {
            return encryptType;
        }

        public void setEncryptType(TalrifenData.EncryptType encryptType) {
            this.encryptType = encryptType;
        }
    }

    /**
     * A value map keyed by column id. An absent key and a key mapped to null are both written as
     * JSON null by toJSONObject.
     */
    public static class Row {
        private Map<String, Object> values;

        public Row() {
            this.values = new HashMap<>();
        }

        public Row(int size) {
            this.values = new HashMap<>(size);
        }

        /**
         * Keeps the given map itself, so later changes to that map show in the row.
         */
        public Row(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> getValues() {
            return this.values;
        }
    }

    private String id;
    private Map<String, TalrifenData.Parameter> constColumns;
    private Map<String, Column> columns;
    private List<Row> rows;

    /**
     * fromJSONObject does not set id, so the id given here stays.
     */
    public TalrifenDataset(String id) {
        this.id = id;
        this.columns = new HashMap<>();
        this.rows = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, TalrifenData.Parameter> getConstColumns() {
        return this.constColumns;
    }

    /**
     * Returns the live map. fromJSONObject adds to it and does not clear it first.
     */
    public Map<String, Column> getColumns() {
        return this.columns;
    }

    public List<Row> getRows() {
        return this.rows;
    }

    public void fromJSONString(String jdataset) throws JSONException {
        JSONObject jobj = new JSONObject(jdataset);
        fromJSONObject(jobj);
    }

    public void fromJSONObject(JSONObject jdataset) throws JSONException {
        // Entries without both "name" and "type" are skipped. A repeated name replaces the earlier
        // Column, and columns already in the map are kept.
        if (jdataset.has("columnInfos")) {
            JSONArray jcolumnInfos = jdataset.getJSONArray("columnInfos");
            for (int i = 0; i < jcolumnInfos.length(); i++) {
                JSONObject jcolumnInfo = jcolumnInfos.getJSONObject(i);
                if (jcolumnInfo.has("name") && jcolumnInfo.has("type")) {
                    String columnName = jcolumnInfo.getString("name");
                    int ntype = jcolumnInfo.getInt("type");
                    // Unknown codes become UNDEFINED and fall to the default branch when rows are
                    // read.
                    this.getColumns().put(columnName, new Column(columnName, TalrifenData.DataType.toDataType(ntype)));
                }
            }
        }

        // Rows are appended after any rows already held, so calling this twice doubles them.
        if (jdataset.has("rows")) {
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat formatTime = new SimpleDateFormat("HHmmssSSS");
            SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            JSONArray jrows = jdataset.getJSONArray("rows");
            for (int i = 0; i < jrows.length(); i++) {
                JSONObject jrow = jrows.getJSONObject(i);
                Row row = new Row();
                // Iterating the columns rather than the row's keys means JSON keys that are not
                // columns are ignored.
                Iterator<Map.Entry<String, Column>> iter = this.getColumns().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Column> entry = iter.next();
                    String columnName = entry.getKey();
                    Column column = entry.getValue();
                    // A missing key and a JSON null both give an explicit null entry.
                    if (!jrow.has(columnName) || jrow.isNull(columnName)) {
                        row.getValues().put(columnName, null);
                        continue;
                    }
                    switch (column.getType()) {
                        case STRING:
                            row.getValues().put(columnName, TalrifenData.decodeString(jrow.getString(columnName)));
                            break;
                        case INT:
                        case LONG:
                            // Values that fit in an int become an Integer; for example, 3000000000
                            // is stored as a Long.
                            row.getValues().put(columnName, TalrifenData.integerOrLong(jrow.getLong(columnName)));
                            break;
                        case FLOAT:
                        case DOUBLE:
                            row.getValues().put(columnName, jrow.getDouble(columnName));
                            break;
                        case DECIMAL:
                        case BIGDECIMAL:
                            // Decimals keep their string text, so no precision is lost to a
                            // double.
                            row.getValues().put(columnName, jrow.getString(columnName));
                            break;
                        case DATE: {
                            try {
                                // If parsing fails no entry is put, so the row lacks this key, and
                                // toJSONObject later writes it as null.
                                row.getValues().put(columnName, formatDate.parse(jrow.getString(columnName)));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case TIME: {
                            try {
                                row.getValues().put(columnName, formatTime.parse(jrow.getString(columnName)));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case DATETIME: {
                            try {
                                row.getValues().put(columnName, formatDateTime.parse(jrow.getString(columnName)));
                            } catch (ParseException e) {

                            }
                            break;
                        }
                        case BLOB:
                            row.getValues().put(columnName, Base64.decode(jrow.getString(columnName), Base64.NO_WRAP));
                            break;
                        // UNDEFINED, VARIANT, JSONOBJECT and JSONARRAY cells are fetched with
                        // getString and are not entity-decoded.
                        default:
                            row.getValues().put(columnName, jrow.getString(columnName));
                            break;
                    }
                }

                this.getRows().add(row);
            }
        }
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() throws JSONException {
        // Local formatters use the default time zone and locale, matching those used by
        // fromJSONObject.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HHmmssSSS");
        SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        JSONObject jdataset = new JSONObject();
        JSONArray jcolumnInfos = new JSONArray();
        // The columns come out in HashMap iteration order, not in the order they were added.
        Iterator<Map.Entry<String, Column>> iter = this.getColumns().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Column> entry = iter.next();
            String columnName = entry.getKey();
            Column column = entry.getValue();

            JSONObject jcolumnInfo = new JSONObject();
            jcolumnInfo.put("name", columnName);
            // The column type must be non-null, since toInt switches on it.
            jcolumnInfo.put("type", TalrifenData.DataType.toInt(column.getType()));
            jcolumnInfos.put(jcolumnInfo);
        }
        jdataset.put("columnInfos", jcolumnInfos);
        JSONArray jrows = new JSONArray();
        Iterator<Row> iter_rows = this.getRows().iterator();
        while (iter_rows.hasNext()) {
            Row row = iter_rows.next();
            JSONObject jrow = new JSONObject();
            Iterator<Map.Entry<String, Column>> iter_col = this.getColumns().entrySet().iterator();
            while (iter_col.hasNext()) {
                Map.Entry<String, Column> entry = iter_col.next();
                String columnName = entry.getKey();
                Column column = entry.getValue();

                // Every column gets a key in each row object, with JSON null when the row has no
                // value for it.
                if (!row.getValues().containsKey(columnName)) {
                    jrow.put(columnName, JSONObject.NULL);
                    continue;
                }

                Object value = row.getValues().get(columnName);

                if (value == null) {
                    jrow.put(columnName, JSONObject.NULL);
                    continue;
                }
                switch (column.getType()) {
                    case STRING:
                        // STRING cells must hold Strings, or the cast throws ClassCastException.
                        jrow.put(columnName, TalrifenData.encodeString((String)value));
                        break;
                    case INT:
                    case LONG:
                    case FLOAT:
                    case DOUBLE:
                        // Number objects are written unchanged; for DECIMAL columns a String value
                        // is written as a JSON string.
                        jrow.put(columnName, value);
                        break;
                    case DECIMAL:
                    case BIGDECIMAL:
                        jrow.put(columnName, value);
                        break;
                    case DATE: {
                        // The cell must be a Date or a Number for DateFormat.format to accept it.
                        jrow.put(columnName, formatDate.format(value));
                        break;
                    }
                    case TIME: {
                        jrow.put(columnName,formatTime.format(value));
                        break;
                    }
                    case DATETIME: {
                        jrow.put(columnName, formatDateTime.format(value));
                        break;
                    }
                    case BLOB:
                        // BLOB cells must hold byte arrays; NO_WRAP matches the decoding in
                        // fromJSONObject.
                        jrow.put(columnName, value != null ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : new String());
                        break;
                    default:
                        // The cast requires these other types to hold Strings, which are
                        // entity-encoded.
                        jrow.put(columnName, TalrifenData.encodeString((String) value));
                        break;
                }
            }
            jrows.put(jrow);
        }
        jdataset.put("rows", jrows);
        return jdataset;
    }
}
