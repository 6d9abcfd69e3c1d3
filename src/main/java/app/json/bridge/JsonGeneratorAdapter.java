package app.json.bridge;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import m6.JsonWriter;
import p4.ItemCheckBox;

/**
 * JsonGenerator over Gson's JsonWriter.
 */
class JsonGeneratorAdapter extends ItemCheckBox {

    private final JsonWriterContext context;
    private final JsonWriter writer;

    /**
     * Lenient mode lets the writer accept NaN and infinite numbers and more than one top-level
     * value, which strict mode rejects.
     */
    JsonGeneratorAdapter(JsonWriterContext context, JsonWriter writer) {
        this.context = context;
        this.writer = writer;
        writer.setLenient(true);
    }

    @Override
    public void writeNumber(float value) {
        writer.value(value);
    }

    @Override
    public void writeNumber(double value) {
        writer.value(value);
    }

    @Override
    public void writeNumber(int value) {
        writer.value(value);
    }

    @Override
    public void writeNumber(long value) {
        writer.value(value);
    }

    @Override
    public void writeNumber(BigDecimal decimal) {
        writer.value(decimal);
    }

    @Override
    public void writeNumber(BigInteger integer) {
        writer.value(integer);
    }

    @Override
    public void writeStartArray() {
        writer.beginArray();
    }

    @Override
    public void writeStartObject() {
        writer.beginObject();
    }

    @Override
    public void writeString(String text) {
        writer.value(text);
    }

    @Override
    public void enablePrettyPrint() {
        writer.setIndent("  "); // Two-space indent.
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public void flush() {
        writer.flush();
    }

    @Override
    public void writeBoolean(boolean state) {
        writer.value(state);
    }

    @Override
    public void writeEndArray() {
        writer.endArray();
    }

    @Override
    public void writeEndObject() {
        writer.endObject();
    }

    @Override
    public void writeFieldName(String name) {
        writer.name(name);
    }

    @Override
    public void writeNull() {
        writer.nullValue();
    }
}
