/*
 * Holds app and device identification fields. A shared static Gson writes it as JSON to a string
 * or a Writer, and loggerString gives a compact colon-separated form.
 */
package org.velrolia.meteor;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Writer;

public class InstanceInfo {
    public String packageName;
    public String version;
    public String instId;
    public Integer os;
    public String model;
    public String device;
    public String manufacturer;
    public String codeName;

    private static Gson gson = new Gson();

    @Override
    public String toString() {
        return gson.toJson(this);
    }

    public String loggerString() {
        // Produces package:version:instId:model (device):os. Any null field appears as the text
        // "null".
        return (packageName + ":" + version + ":" + instId + ":" + model + " (" + device + "):" + os);
    }

    public void toJson(Writer fos) throws IOException {
        gson.toJson(this, fos);
    }
}
