/*
 * Registers a DSL-JSON reader and binder for ActivityReportText.JsonReportText and parses a JSON
 * object holding a text string and a buttons array. read creates a new instance and delegates to
 * bind, which checks the opening brace and calls readFields. readFields expects text and then
 * buttons; otherwise it hands over to readRemainingFields, which accepts any order and skips
 * unknown names. Each buttons element is parsed by the JsonButtonItem reader registered in
 * DslJson, which getButtonItemReader finds at first use and caches on the instance.
 */
package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.ConfigurationException;

public class _ActivityReportText$JsonReportText_DslJsonConverter implements Configuration {
    private static final Charset utf8 = Charset.forName("UTF-8");

    @Override
    public void configure(DslJson dslJson) {
        JsonReportTextReader reader = new JsonReportTextReader(dslJson);
        dslJson.registerBinder(ActivityReportText.JsonReportText.class, reader);
        dslJson.registerReader(ActivityReportText.JsonReportText.class, reader);
    }

    public static final class JsonReportTextReader implements JsonReader.ReadObject<ActivityReportText.JsonReportText>,
            JsonReader.BindObject<ActivityReportText.JsonReportText> {
        /**
         * It is kept only for the lazy lookup of the element reader in getButtonItemReader.
         */
        private final DslJson dslJson;
        /**
         * This zero-length typed array is built once and passed to every readArray call alongside
         * the element reader, which gives readArray the JsonButtonItem element type.
         */
        private final ActivityReportText.JsonButtonItem[] emptyButtonArray;
        /**
         * It stays null until the first buttons value is parsed, then holds the reader found in
         * dslJson.
         */
        private com.dslplatform.json.JsonReader.ReadObject<ActivityReportText.JsonButtonItem> buttonItemReader;
        private static final byte[] textKey;
        private static final byte[] buttonsKey;

        public JsonReportTextReader(DslJson dslJson) {
            this.dslJson = dslJson;
            this.emptyButtonArray = (ActivityReportText.JsonButtonItem[]) Array.newInstance(ActivityReportText.JsonButtonItem.class, 0);
        }

        @Override
        public ActivityReportText.JsonReportText bind(JsonReader reader, ActivityReportText.JsonReportText instance)
                throws IOException {
            if (reader.last() != 123) {
                throw reader.newParseError("Expecting '{' for object start");
            }
            reader.getNextToken();
            readFields(reader, instance);
            return instance;
        }

        // Fast path: properties in declared order; falls back to readRemainingFields otherwise.
        public void readFields(JsonReader reader, ActivityReportText.JsonReportText instance)
                throws IOException {
            if (reader.last() == 125) return;
            // For example, {"buttons":[],"text":"t"} fails this check and goes to
            // readRemainingFields from its first name.
            if (reader.fillNameWeakHash() == 453 && reader.wasLastName(textKey)) {
                reader.getNextToken();
                instance.text = StringConverter.READER.read(reader);
                if (reader.getNextToken() == 125) return;
                if (reader.last() != 44) throw reader.newParseError("Expecting ',' for other mandatory properties");
                reader.getNextToken();
                if (reader.fillNameWeakHash() == 783 && reader.wasLastName(buttonsKey)) {
                    reader.getNextToken();
                    // This is the first point that needs the JsonButtonItem reader. If none is
                    // registered, the parse fails with a ConfigurationException instead of an
                    // IOException.
                    instance.buttons = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                    if (reader.getNextToken() == 125) return;
                    if (reader.last() == 44) {
                        reader.getNextToken();
                        // This scans the extra name so readRemainingFields can switch on its hash
                        // through getLastHash.
                        reader.fillNameWeakHash();
                        readRemainingFields(reader, instance, 2);
                    }
                    if (reader.last() != 125) throw reader.newParseError("Expecting '}' for object end");
                    return;
                }
                readRemainingFields(reader, instance, 1);
                return;
            }
            readRemainingFields(reader, instance, 0);
        }

        // Slow path: properties in any order, matched by name hash.
        private void readRemainingFields(JsonReader reader, ActivityReportText.JsonReportText instance,
                                         int propertiesRead) throws IOException {
            // The switch starts from the name the caller already scanned. Its case values must
            // equal those in the loop below, and a repeated name overwrites the earlier value.
            switch (reader.getLastHash()) {
                case -1108980162:
                    reader.getNextToken();
                    instance.text = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case -1813209306:
                    reader.getNextToken();
                    instance.buttons = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                    reader.getNextToken();
                    break;
                default:
                    reader.getNextToken();
                    // skip consumes an unknown value and must leave the reader on the following
                    // ',' or '}'.
                    reader.skip();
                    break;
            }
            while (reader.last() == ',') {
                reader.getNextToken();
                switch (reader.fillName()) {
                    case -1813209306:
                        reader.getNextToken();
                        instance.buttons = (ActivityReportText.JsonButtonItem[]) reader.readArray(getButtonItemReader(), emptyButtonArray);
                        reader.getNextToken();
                        break;
                    case -1108980162:
                        reader.getNextToken();
                        instance.text = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    default:
                        reader.getNextToken();
                        reader.skip();
                }
            }
            // A missing comma or any extra token after the last value ends the loop and fails
            // here.
            if (reader.last() != 125) throw reader.newParseError("Expecting '}' for object end");
        }

        private com.dslplatform.json.JsonReader.ReadObject<ActivityReportText.JsonButtonItem> getButtonItemReader() {
            if (buttonItemReader == null) {
                // The reader is resolved at first use rather than in the constructor. So the
                // JsonButtonItem reader, registered by its own Configuration, only has to exist
                // before buttons are parsed.
                buttonItemReader = dslJson.tryFindReader(ActivityReportText.JsonButtonItem.class);
                if (buttonItemReader == null)
                    throw new ConfigurationException("Unable to find reader for " + ActivityReportText.JsonButtonItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
            }
            return buttonItemReader;
        }

        @Override
        public ActivityReportText.JsonReportText read(JsonReader reader) throws IOException {
            // Returns null when wasNull() is true. Otherwise it binds into a new JsonReportText.
            if (reader.wasNull()) return null;
            return bind(reader, new ActivityReportText.JsonReportText());
        }

        static {
            // These run once at class load, so both keys are set before any readFields call
            // compares against them.
            textKey = "text".getBytes(utf8);
            buttonsKey = "buttons".getBytes(utf8);
        }
    }
}
