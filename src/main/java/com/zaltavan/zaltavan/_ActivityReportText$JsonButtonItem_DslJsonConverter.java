/*
 * Registers a DSL-JSON reader and binder for ActivityReportText.JsonButtonItem and parses a JSON
 * object into that type's fields. configure hands one JsonButtonItemReader to both registrations.
 * read creates a fresh instance and delegates to bind, which checks the opening brace and calls
 * readFields. readFields tries the seven properties in a fixed order; at the first name that does
 * not match, or when more pairs follow all seven, it hands over to readRemainingFields, which
 * accepts the rest in any order and skips unknown names. The JSON names id, param, name, name_ext,
 * confirmation_question, for_current_selection and button_type fill id, param, label, detail,
 * message, key and type.
 */
package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.nio.charset.Charset;

import com.dslplatform.json.Configuration;

public class _ActivityReportText$JsonButtonItem_DslJsonConverter implements Configuration {
    /**
     * The static block at the end uses it to turn each property name into the bytes that
     * wasLastName compares against.
     */
    private static final Charset utf8 = Charset.forName("UTF-8");

    @Override
    public void configure(DslJson dslJson) {
        // One instance goes to both registrations. The reader must therefore keep no
        // per-parse state, and every parse works only through its arguments.
        JsonButtonItemReader reader = new JsonButtonItemReader(dslJson);
        dslJson.registerBinder(ActivityReportText.JsonButtonItem.class, reader);
        dslJson.registerReader(ActivityReportText.JsonButtonItem.class, reader);
    }

    public static final class JsonButtonItemReader implements JsonReader.ReadObject<ActivityReportText.JsonButtonItem>,
            JsonReader.BindObject<ActivityReportText.JsonButtonItem> {
        /**
         * These hold the UTF-8 bytes of the JSON property names, set once at class load and
         * compared with the name the reader has just scanned.
         */
        private static final byte[] idKey;
        private static final byte[] paramKey;
        private static final byte[] nameKey;
        private static final byte[] nameExtKey;
        private static final byte[] confirmationQuestionKey;
        private static final byte[] forCurrentSelectionKey;
        private static final byte[] buttonTypeKey;

        /**
         * Nothing is kept from dslJson, because this reader resolves no nested readers; that is
         * what lets one instance serve both registrations.
         */
        public JsonButtonItemReader(DslJson dslJson) {
        }

        @Override
        public ActivityReportText.JsonButtonItem bind(JsonReader reader, ActivityReportText.JsonButtonItem instance)
                throws IOException {
            // 123 is '{', so the reader must already sit on the object's opening token.
            // getNextToken then moves onto the first property name or onto the closing brace.
            if (reader.last() != 123) {
                throw reader.newParseError("Expecting '{' for object start");
            }
            reader.getNextToken();
            readFields(reader, instance);
            return instance;
        }

        // Fast path: properties in declared order; falls back to readRemainingFields otherwise.
        public void readFields(JsonReader reader, ActivityReportText.JsonButtonItem instance)
                throws IOException {
            // 125 is '}'. An empty object {} returns here and leaves every field of instance
            // untouched, so bind on an existing object keeps all its values.
            if (reader.last() == 125) return;
            // The weak hash is only a quick filter. wasLastName then compares the full bytes, so a
            // different name that shares the weak hash still goes to the slow path.
            if (reader.fillNameWeakHash() == 205 && reader.wasLastName(idKey)) {
                reader.getNextToken();
                // getNextToken moves from the ':' onto the value, and each field read in this
                // method follows the same pattern.
                instance.id = com.dslplatform.json.NumberConverter.NULLABLE_LONG_READER.read(reader);
                // After each value, getNextToken lands on ',' (44) or '}'. A '}' ends the object,
                // so {"id":5} sets only id and returns here. Any other token is a parse error.
                if (reader.getNextToken() == 125) return;
                if (reader.last() != 44) throw reader.newParseError("Expecting ',' for other mandatory properties");
                reader.getNextToken();
                if (reader.fillNameWeakHash() == 529 && reader.wasLastName(paramKey)) {
                    reader.getNextToken();
                    // The string reader is fetched once and reused for the five string properties
                    // below.
                    com.dslplatform.json.JsonReader.ReadObject<String> readString = StringConverter.READER;
                    instance.param = readString.read(reader);
                    if (reader.getNextToken() == 125) return;
                    if (reader.last() != 44) throw reader.newParseError("Expecting ',' for other mandatory properties");
                    reader.getNextToken();
                    if (reader.fillNameWeakHash() == 417 && reader.wasLastName(nameKey)) {
                        reader.getNextToken();
                        instance.label = readString.read(reader);
                        if (reader.getNextToken() == 125) return;
                        if (reader.last() != 44) throw reader.newParseError("Expecting ',' for other mandatory properties");
                        reader.getNextToken();
                        if (reader.fillNameWeakHash() == 849 && reader.wasLastName(nameExtKey)) {
                            reader.getNextToken();
                            instance.detail = readString.read(reader);
                            if (reader.getNextToken() == 125) return;
                            if (reader.last() != 44)
                                throw reader.newParseError("Expecting ',' for other mandatory properties");
                            reader.getNextToken();
                            if (reader.fillNameWeakHash() == 2272 && reader.wasLastName(confirmationQuestionKey)) {
                                reader.getNextToken();
                                instance.message = readString.read(reader);
                                if (reader.getNextToken() == 125) return;
                                if (reader.last() != 44)
                                    throw reader.newParseError("Expecting ',' for other mandatory properties");
                                reader.getNextToken();
                                if (reader.fillNameWeakHash() == 2254 && reader.wasLastName(forCurrentSelectionKey)) {
                                    reader.getNextToken();
                                    instance.key = readString.read(reader);
                                    if (reader.getNextToken() == 125) return;
                                    if (reader.last() != 44)
                                        throw reader.newParseError("Expecting ',' for other mandatory properties");
                                    reader.getNextToken();
                                    if (reader.fillNameWeakHash() == 1213 && reader.wasLastName(buttonTypeKey)) {
                                        reader.getNextToken();
                                        // deserializeInt reads a primitive int, unlike the
                                        // nullable long reader used for id.
                                        instance.type = com.dslplatform.json.NumberConverter.deserializeInt(reader);
                                        if (reader.getNextToken() == 125) return;
                                        if (reader.last() == 44) {
                                            reader.getNextToken();
                                            // More pairs follow all seven properties. This scans
                                            // the next name so that readRemainingFields can switch
                                            // on getLastHash; a repeated name there overwrites the
                                            // earlier value.
                                            reader.fillNameWeakHash();
                                            readRemainingFields(reader, instance, 7);
                                        }
                                        // This is reached when no comma followed the button_type
                                        // value and again after readRemainingFields returns. A
                                        // stray token after the value fails here.
                                        if (reader.last() != 125)
                                            throw reader.newParseError("Expecting '}' for object end");
                                        return;
                                    }
                                    // The name scanned by the failed check is not consumed, so the
                                    // slow path starts from it.
                                    readRemainingFields(reader, instance, 6);
                                    return;
                                }
                                readRemainingFields(reader, instance, 5);
                                return;
                            }
                            readRemainingFields(reader, instance, 4);
                            return;
                        }
                        readRemainingFields(reader, instance, 3);
                        return;
                    }
                    readRemainingFields(reader, instance, 2);
                    return;
                }
                readRemainingFields(reader, instance, 1);
                return;
            }
            // For example, {"param":"a","id":7} fails the id check and arrives here. The first
            // switch sets param, the loop then sets id, and parsing stops at '}'.
            readRemainingFields(reader, instance, 0);
        }

        // Slow path: properties in any order, matched by name hash.
        private void readRemainingFields(JsonReader reader, ActivityReportText.JsonButtonItem instance,
                                         int propertiesRead) throws IOException {
            // The first property is switched on getLastHash() and later ones on fillName(). A new
            // field needs a case in both switches.
            switch (reader.getLastHash()) {
                // These case values must equal the ones in the loop below. Each case assigns its
                // field, so a duplicated name keeps the value of its last occurrence.
                case 926444256:
                    reader.getNextToken();
                    instance.id = com.dslplatform.json.NumberConverter.NULLABLE_LONG_READER.read(reader);
                    // This moves past the value onto ',' or '}', which the while condition then
                    // tests.
                    reader.getNextToken();
                    break;
                case 1309554226:
                    reader.getNextToken();
                    instance.param = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case 1338976633:
                    reader.getNextToken();
                    instance.message = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case -156006506:
                    reader.getNextToken();
                    instance.detail = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case -1925595674:
                    reader.getNextToken();
                    instance.label = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case 246947219:
                    reader.getNextToken();
                    instance.key = StringConverter.READER.read(reader);
                    reader.getNextToken();
                    break;
                case 1477279434:
                    reader.getNextToken();
                    instance.type = com.dslplatform.json.NumberConverter.deserializeInt(reader);
                    reader.getNextToken();
                    break;
                default:
                    // For an unknown property, skip consumes the value. It has to leave the reader
                    // on the following ',' or '}', because no getNextToken follows it.
                    reader.getNextToken();
                    reader.skip();
                    break;
            }
            // Each pass handles one name:value pair, and the loop stops at the first token after a
            // value that is not a comma.
            while (reader.last() == ',') {
                reader.getNextToken();
                switch (reader.fillName()) {
                    case 926444256:
                        reader.getNextToken();
                        instance.id = com.dslplatform.json.NumberConverter.NULLABLE_LONG_READER.read(reader);
                        reader.getNextToken();
                        break;
                    case 1309554226:
                        reader.getNextToken();
                        instance.param = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    case 1338976633:
                        reader.getNextToken();
                        instance.message = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    case -156006506:
                        reader.getNextToken();
                        instance.detail = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    case -1925595674:
                        reader.getNextToken();
                        instance.label = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    case 246947219:
                        reader.getNextToken();
                        instance.key = StringConverter.READER.read(reader);
                        reader.getNextToken();
                        break;
                    case 1477279434:
                        reader.getNextToken();
                        instance.type = com.dslplatform.json.NumberConverter.deserializeInt(reader);
                        reader.getNextToken();
                        break;
                    default:
                        reader.getNextToken();
                        reader.skip();
                }
            }
            // A missing comma between pairs, or any other token after the last value, ends the
            // loop and fails here.
            if (reader.last() != 125) throw reader.newParseError("Expecting '}' for object end");
        }

        @Override
        public ActivityReportText.JsonButtonItem read(JsonReader reader) throws IOException {
            // Returns null when wasNull() is true. Otherwise it binds into a fresh instance, so missing
            // properties keep the constructor's defaults.
            if (reader.wasNull()) return null;
            // A new instance per call means a result never shares state with an earlier parse.
            return bind(reader, new ActivityReportText.JsonButtonItem());
        }

        static {
            // This runs once at class load, before any reader instance exists, so readFields never
            // sees an unset key.
            idKey = "id".getBytes(utf8);
            paramKey = "param".getBytes(utf8);
            nameKey = "name".getBytes(utf8);
            nameExtKey = "name_ext".getBytes(utf8);
            confirmationQuestionKey = "confirmation_question".getBytes(utf8);
            forCurrentSelectionKey = "for_current_selection".getBytes(utf8);
            buttonTypeKey = "button_type".getBytes(utf8);
        }
    }
}
