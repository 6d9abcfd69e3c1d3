/*
 * Adapts the Google API client's JsonGenerator calls onto a Gson JsonWriter, with each write
 * method forwarding one-to-one to the matching writer call, and getFactory handing back the
 * factory given at construction. JsonWriter itself checks structure, such as balanced arrays and
 * objects or a name before each value in an object, and throws when calls come out of order.
 */
package app.json.bridge;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.stream.JsonWriter;

/**
 * JsonGenerator over Gson's JsonWriter.
 */
class JsonGeneratorAdapter extends JsonGenerator {

    private final GsonFactory context;
    private final JsonWriter writer;

    JsonGeneratorAdapter(GsonFactory context, JsonWriter writer) {
        this.context = context;
        this.writer = writer;
        // Lenient mode lets JsonWriter accept NaN and infinite doubles instead of throwing
        // IllegalArgumentException from writeNumber.
        writer.setLenient(true);
    }

    @Override
    public void writeNumber(float value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeNumber(double value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeNumber(int value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeNumber(long value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeNumber(BigDecimal decimal) throws IOException {
        writer.value(decimal);
    }

    @Override
    public void writeNumber(BigInteger integer) throws IOException {
        writer.value(integer);
    }

    @Override
    public void writeStartArray() throws IOException {
        writer.beginArray();
    }

    @Override
    public void writeStartObject() throws IOException {
        writer.beginObject();
    }

    @Override
    public void writeString(String text) throws IOException {
        writer.value(text);
    }

    @Override
    public void enablePrettyPrint() {
        // A non-empty indent makes JsonWriter put each element on its own line, and only output
        // written after this call is affected.
        writer.setIndent("  "); // Two-space indent.
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void writeBoolean(boolean state) throws IOException {
        writer.value(state);
    }

    @Override
    public void writeEndArray() throws IOException {
        writer.endArray();
    }

    @Override
    public void writeEndObject() throws IOException {
        writer.endObject();
    }

    @Override
    public void writeFieldName(String name) throws IOException {
        writer.name(name);
    }

    @Override
    public void writeNull() throws IOException {
        writer.nullValue();
    }

    @Override
    public void writeNumber(String encodedValue) throws IOException {
        // jsonValue writes the text as-is, without quotes or escaping, so the caller must pass an
        // already valid JSON number such as 1.5e10.
        writer.jsonValue(encodedValue);
    }

    @Override
    public GsonFactory getFactory() {
        return context;
    }
}
