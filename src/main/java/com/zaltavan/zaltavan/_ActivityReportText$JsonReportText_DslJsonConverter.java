package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;

import dsljson.Configuration;
import dsljson.ConfigurationException;
import dsljsonruntime.FormatConverter;

public class _ActivityReportText$JsonReportText_DslJsonConverter implements Configuration {
    private static final Charset utf8 = Charset.forName("UTF-8");

    @Override
    public void configure(DslJson dslJson) {
        JsonReportTextReader reader = new JsonReportTextReader(dslJson);
        dslJson.w(ActivityReportText.JsonReportText.class, reader);
        dslJson.B(ActivityReportText.JsonReportText.class, reader);
        dslJson.E(ActivityReportText.JsonReportText.class, reader);
    }

    /**
     * Fills JsonReportText from a JSON object with "text" and "buttons". It follows the same rules
     * as the button reader: missing properties keep the instance's values, and a repeated property
     * keeps its last value.
     */
    public static final class JsonReportTextReader implements FormatConverter<ActivityReportText.JsonReportText>,
            JsonReader.BindObject<ActivityReportText.JsonReportText> {
        private final DslJson dslJson;
        /**
         * Zero-length, so one array can be shared by every parse. It is handed to readArray
         * alongside the element reader.
         */
        private final ActivityReportText.JsonButtonItem[] emptyButtonArray;
        private com.dslplatform.json.JsonReader.ReadObject<ActivityReportText.JsonButtonItem> buttonItemReader;
        private static final byte[] textKey;
        private static final byte[] buttonsKey;

        public JsonReportTextReader(DslJson dslJson) {
            boolean trim = dslJson.c;
            this.dslJson = dslJson;
            this.emptyButtonArray = (ActivityReportText.JsonButtonItem[]) Array.newInstance(ActivityReportText.JsonButtonItem.class, 0);
        }

        @Override
        public ActivityReportText.JsonReportText bind(JsonReader reader, ActivityReportText.JsonReportText instance)
                throws IOException {
            if (reader.w() != 123) {
                throw reader.y("Expecting '{' for object start");
            }
            reader.s();
            readFields(reader, instance);
            return instance;
        }

        // Fast path: properties in declared order; falls back to readRemainingFields otherwise.
        public void readFields(JsonReader reader, ActivityReportText.JsonReportText instance)
                throws IOException {
            if (reader.w() == 125) return;
            // The fast path expects "text" first, then "buttons". Any other order falls to the
            // slow path with the count already read, 0 or 1.
            if (reader.n() == 453 && reader.Z(textKey)) {
                reader.s();
                instance.a = StringConverter.a.read(reader);
                if (reader.s() == 125) return;
                if (reader.w() != 44) throw reader.y("Expecting ',' for other mandatory properties");
                reader.s();
                if (reader.n() == 783 && reader.Z(buttonsKey)) {
                    reader.s();
                    // Each element is parsed by the JsonButtonItem reader found through DslJson,
                    // not by a direct reference to JsonButtonItemReader.
                    instance.b = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                    if (reader.s() == 125) return;
                    // Properties after "buttons" go to the slow path, which itself requires the
                    // closing '}'.
                    if (reader.w() == 44) {
                        reader.s();
                        reader.n();
                        readRemainingFields(reader, instance, 2);
                    }
                    if (reader.w() != 125) throw reader.y("Expecting '}' for object end");
                    return;
                }
                readRemainingFields(reader, instance, 1);
                return;
            }
            readRemainingFields(reader, instance, 0);
        }

        // Slow path: properties in any order, matched by name hash.
        private void readRemainingFields(JsonReader reader, ActivityReportText.JsonReportText instance,
                                         int expectedFields) throws IOException {
            switch (reader.q()) {
                case -1108980162:
                    reader.s();
                    instance.a = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case -1813209306:
                    reader.s();
                    instance.b = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                    reader.s();
                    break;
                default:
                    reader.s();
                    reader.W();
                    break;
            }
            while (reader.w() == ',') {
                reader.s();
                // The cases are in a different order than in the first switch. The order does not
                // matter, but both switches must name the same fields.
                switch (reader.m()) {
                    case -1813209306:
                        reader.s();
                        instance.b = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                        reader.s();
                        break;
                    case -1108980162:
                        reader.s();
                        instance.a = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    default:
                        reader.s();
                        reader.W();
                }
            }
            if (reader.w() != 125) throw reader.y("Expecting '}' for object end");
        }

        /**
         * Looked up on first use rather than in the constructor. Only a non-null result is cached,
         * so a failed lookup throws ConfigurationException again on every later call. The field is
         * not synchronized, so concurrent first calls may each run the lookup.
         */
        private com.dslplatform.json.JsonReader.ReadObject<ActivityReportText.JsonButtonItem> getButtonItemReader() {
            if (buttonItemReader == null) {
                buttonItemReader = (com.dslplatform.json.JsonReader.ReadObject<ActivityReportText.JsonButtonItem>) dslJson.I(ActivityReportText.JsonButtonItem.class);
                if (buttonItemReader == null)
                    throw new ConfigurationException("Unable to find reader for " + ActivityReportText.JsonButtonItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
            }
            return buttonItemReader;
        }

        @Override
        public ActivityReportText.JsonReportText read(JsonReader reader) throws IOException {
            // Returns null when a0() is true. Otherwise it binds into a new JsonReportText.
            if (reader.a0()) return null;
            return bind(reader, new ActivityReportText.JsonReportText());
        }

        static {
            "\"text\":".getBytes(utf8);
            // Encoded once. Renaming a property means changing this key, its number in readFields
            // and its case in readRemainingFields.
            textKey = "text".getBytes(utf8);
            ",\"buttons\":".getBytes(utf8);
            buttonsKey = "buttons".getBytes(utf8);
        }
    }
}
