/*
 * Gson wrapper that converts JSON to and from objects, reading and writing Date values in the
 * pattern yyyy-MM-dd'T'HH:mm:ssZ. The default formatter uses the Europe/Prague zone. The
 * constructor or setter can replace the formatter. A new Gson is built on every call, so a
 * replacement applies from the next call. The inner DateSerializer is non-static and reads the
 * owner's current FORMAT.
 */
package org.velrolia.meteor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonDeserializer {
    /**
     * Z writes and reads numeric offsets such as +0100. The formatter's zone sets the offset shown
     * in output.
     */
    private SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    {
        // This instance initializer runs before constructor bodies, so the one-argument
        // constructor overwrites it.
        FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
    }

    public JsonDeserializer() {
    }

    public JsonDeserializer(SimpleDateFormat FORMAT) {
        this.FORMAT = FORMAT;
    }

    public void setDateFormat(SimpleDateFormat format) {
        this.FORMAT = format;
    }

    public <T> T deserialize(final String json, final Type type) {
        return buildGson().fromJson(json, type);
    }

    public <T> T deserialize(final String json, final Class<T> clazz) {
        return buildGson().fromJson(json, clazz);
    }

    public <T> String serialize(T object) {
        return buildGson().toJson(object);
    }

    /**
     * Builds a fresh Gson with the date adapter, so date-format changes made between calls take
     * effect.
     */
    private Gson buildGson() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        return builder.create();
    }


    private class DateSerializer implements JsonSerializer<Date>, com.google.gson.JsonDeserializer<Date> {
        public DateSerializer() {}

        @Override
        public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // A null element, null text or unparsable text gives a null Date instead of an
            // exception, so a bad date silently becomes null.
            if (json == null) {
                return null;
            }
            final String s = json.getAsString();
            if (s == null) {
                return null;
            }
            try {
                return FORMAT.parse(s);
            } catch (final ParseException e) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
            // A null date is written as JSON null rather than a formatted string.
            if (src == null) {
                return JsonNull.INSTANCE;
            }
            return new JsonPrimitive(FORMAT.format(src));
        }
    }
}
