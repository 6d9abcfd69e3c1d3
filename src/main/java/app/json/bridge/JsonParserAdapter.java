/*
 * Adapts a Gson JsonReader to the Google API client's pull-style JsonParser. nextToken peeks at
 * the reader, consumes scalars, names and container ends at once, and records the token and its
 * text in currentToken and currentText for the getters. Container starts are only peeked when
 * reported and are consumed on the following nextToken call, which lets skipChildren discard a
 * whole container with one skipValue. containerStack keeps one entry per open container holding
 * the last field name read in it, which getCurrentName returns.
 */
package app.json.bridge;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Preconditions;
import com.google.gson.stream.JsonReader;

/**
 * JsonParser over Gson's JsonReader.
 */
class JsonParserAdapter extends JsonParser {

    private final GsonFactory context;
    private final JsonReader reader;
    /**
     * A null entry is pushed on entering a container, overwritten by each field name and popped on
     * the matching end token.
     */
    private List<String> containerStack = new ArrayList<>();

    private JsonToken currentToken;
    private String currentText;

    JsonParserAdapter(GsonFactory context, JsonReader reader) {
        this.context = context;
        this.reader = reader;
        reader.setLenient(true);
    }

    /**
     * Preconditions.checkArgument throws IllegalArgumentException on any non-number token,
     * including before the first nextToken call.
     */
    private void requireNumberToken() {
        Preconditions.checkArgument(currentToken == JsonToken.VALUE_NUMBER_INT
                || currentToken == JsonToken.VALUE_NUMBER_FLOAT);
    }

    @Override
    public int getIntValue() {
        requireNumberToken();
        // Parses the stored literal text, so a float token such as "3.5" makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(currentText);
    }

    @Override
    public long getLongValue() {
        requireNumberToken();
        return Long.parseLong(currentText);
    }

    @Override
    public short getShortValue() {
        requireNumberToken();
        return Short.parseShort(currentText);
    }

    @Override
    public String getText() {
        return currentText;
    }

    @Override
    public JsonToken nextToken() throws IOException {
        // The start token was only peeked when it was reported, so it must be consumed and given a
        // name slot here before the reader can peek into the container's first element.
        if (currentToken != null) {
            switch (currentToken) {
                case START_ARRAY:
                    reader.beginArray(); // The start of the current array. Skip it and parse the next one.
                    containerStack.add(null);
                    break;
                case START_OBJECT:
                    reader.beginObject(); // The start of the current object. Skip it and parse the next one.
                    containerStack.add(null);
                    break;
            }
        }

        com.google.gson.stream.JsonToken peeked = null;
        try {
            // Input that ends here is treated like END_DOCUMENT, so nextToken returns null instead
            // of throwing.
            peeked = reader.peek();
        } catch (EOFException e) {
            peeked = com.google.gson.stream.JsonToken.END_DOCUMENT;
        }
        switch (peeked) {
            case BEGIN_ARRAY:
                currentText = "[";
                currentToken = JsonToken.START_ARRAY;
                break;
            case END_ARRAY:
                currentText = "]";
                currentToken = JsonToken.END_ARRAY;
                // Pops the slot pushed when the array was entered, so getCurrentName falls back to
                // the enclosing container's field.
                containerStack.remove(containerStack.size() - 1);
                reader.endArray();
                break;
            case BEGIN_OBJECT:
                currentText = "{";
                currentToken = JsonToken.START_OBJECT;
                break;
            case END_OBJECT:
                currentText = "}";
                currentToken = JsonToken.END_OBJECT;
                containerStack.remove(containerStack.size() - 1);
                reader.endObject();
                break;
            case BOOLEAN:
                if (reader.nextBoolean()) {
                    currentText = "true";
                    currentToken = JsonToken.VALUE_TRUE;
                } else {
                    currentText = "false";
                    currentToken = JsonToken.VALUE_FALSE;
                }
                break;
            case NULL:
                currentText = "null";
                currentToken = JsonToken.VALUE_NULL;
                reader.nextNull();
                break;
            case STRING: {
                currentText = reader.nextString();
                currentToken = JsonToken.VALUE_STRING;
                break;
            }
            case NUMBER:
                // For NUMBER tokens nextString returns the literal text, so "42" becomes
                // VALUE_NUMBER_INT and "42.0" becomes VALUE_NUMBER_FLOAT by the '.' test below,
                // and the text keeps full precision for the BigDecimal and BigInteger getters.
                currentText = reader.nextString();
                // Determine integer vs float.
                currentToken = currentText.indexOf('.') == -1
                        ? JsonToken.VALUE_NUMBER_INT
                        : JsonToken.VALUE_NUMBER_FLOAT;
                break;
            case NAME:
                currentText = reader.nextName();
                currentToken = JsonToken.FIELD_NAME;
                // Stores the name in the innermost container's slot, where it stays while that
                // field's value is read.
                containerStack.set(containerStack.size() - 1, currentText);
                break;
            case END_DOCUMENT: // Fall-through.
            default:
                // Both fields become null, so getCurrentToken and getText report no token after
                // the end of input.
                currentText = null;
                currentToken = null;
                break;
        }
        return currentToken;
    }

    @Override
    public String getCurrentName() {
        // Returns the last field name read in the innermost open container, or null outside any
        // container or before that container's first name.
        return containerStack.isEmpty() ? null : containerStack.get(containerStack.size() - 1);
    }

    @Override
    public JsonToken getCurrentToken() {
        return currentToken;
    }

    @Override
    public byte getByteValue() {
        requireNumberToken();
        return Byte.parseByte(currentText);
    }

    @Override
    public BigDecimal getDecimalValue() {
        requireNumberToken();
        return new BigDecimal(currentText);
    }

    @Override
    public BigInteger getBigIntegerValue() {
        requireNumberToken();
        return new BigInteger(currentText);
    }

    @Override
    public double getDoubleValue() {
        requireNumberToken();
        return Double.parseDouble(currentText);
    }

    @Override
    public JsonFactory getFactory() {
        return context;
    }

    @Override
    public float getFloatValue() {
        requireNumberToken();
        return Float.parseFloat(currentText);
    }

    @Override
    public JsonParser skipChildren() throws IOException {
        // Acts on a container start that nextToken has reported but not yet consumed: skipValue
        // reads past the whole container and the current token becomes its end. No slot is pushed
        // or popped because the container was never entered on containerStack, and other tokens
        // are left unchanged.
        if (currentToken != null) {
            switch (currentToken) {
                case START_ARRAY:
                    reader.skipValue();
                    currentText = "]";
                    currentToken = JsonToken.END_ARRAY;
                    break;
                case START_OBJECT:
                    reader.skipValue();
                    currentText = "}";
                    currentToken = JsonToken.END_OBJECT;
                    break;
            }
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
