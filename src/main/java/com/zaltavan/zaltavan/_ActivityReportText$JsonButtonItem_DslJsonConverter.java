package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.nio.charset.Charset;

import dsljson.Configuration;
import dsljsonruntime.FormatConverter;

/**
 * Configuration that hands one JsonButtonItemReader to DslJson for
 * ActivityReportText.JsonButtonItem.
 */
public class _ActivityReportText$JsonButtonItem_DslJsonConverter implements Configuration {
    private static final Charset utf8 = Charset.forName("UTF-8");

    @Override
    public void configure(DslJson dslJson) {
        // One instance goes to all three registrations. The reader must therefore keep no
        // per-parse state, and every parse works only through its arguments.
        JsonButtonItemReader reader = new JsonButtonItemReader(dslJson);
        dslJson.w(ActivityReportText.JsonButtonItem.class, reader);
        dslJson.B(ActivityReportText.JsonButtonItem.class, reader);
        dslJson.E(ActivityReportText.JsonButtonItem.class, reader);
    }

    /**
     * Fills JsonButtonItem fields from a JSON object. A property absent from the input leaves its
     * field as the instance already had it. A property that appears twice is assigned twice, so
     * the last value wins.
     */
    public static final class JsonButtonItemReader implements FormatConverter<ActivityReportText.JsonButtonItem>,
            JsonReader.BindObject<ActivityReportText.JsonButtonItem> {
        private static final byte[] idKey;
        private static final byte[] paramKey;
        private static final byte[] nameKey;
        private static final byte[] nameExtKey;
        private static final byte[] confirmationQuestionKey;
        private static final byte[] forCurrentSelectionKey;
        private static final byte[] buttonTypeKey;

        public JsonButtonItemReader(DslJson dslJson) {
            boolean trim = dslJson.c;
        }

        @Override
        public ActivityReportText.JsonButtonItem bind(JsonReader reader, ActivityReportText.JsonButtonItem instance)
                throws IOException {
            // 123 is ASCII '{'. Anything else at the start is rejected before any field is
            // touched.
            if (reader.w() != 123) {
                throw reader.y("Expecting '{' for object start");
            }
            reader.s();
            readFields(reader, instance);
            // Returns the instance it was given, filled in place.
            return instance;
        }

        // Fast path: properties in declared order; falls back to readRemainingFields otherwise.
        public void readFields(JsonReader reader, ActivityReportText.JsonButtonItem instance)
                throws IOException {
            // 125 is ASCII '}'. An empty object returns with every field unchanged.
            if (reader.w() == 125) return;
            // Both the number and the key bytes must match before the fast path reads "id". On a
            // mismatch the slow path takes over, passed the count of properties already read, 0
            // here.
            if (reader.n() == 205 && reader.Z(idKey)) {
                reader.s();
                instance.a = com.dslplatform.json.NumberConverter.F.read(reader);
                // After each value, a '}' ends the object early and the remaining fields stay
                // untouched. Anything but ',' (44) throws here, whereas in the slow path it ends
                // the loop and then fails the final '}' check.
                if (reader.s() == 125) return;
                if (reader.w() != 44) throw reader.y("Expecting ',' for other mandatory properties");
                reader.s();
                if (reader.n() == 529 && reader.Z(paramKey)) {
                    reader.s();
                    com.dslplatform.json.JsonReader.ReadObject<String> readString = StringConverter.a;
                    instance.b = readString.read(reader);
                    if (reader.s() == 125) return;
                    if (reader.w() != 44) throw reader.y("Expecting ',' for other mandatory properties");
                    reader.s();
                    if (reader.n() == 417 && reader.Z(nameKey)) {
                        reader.s();
                        instance.c = readString.read(reader);
                        if (reader.s() == 125) return;
                        if (reader.w() != 44) throw reader.y("Expecting ',' for other mandatory properties");
                        reader.s();
                        if (reader.n() == 849 && reader.Z(nameExtKey)) {
                            reader.s();
                            String _nameExt = readString.read(reader);
                            if (reader.s() == 125) return;
                            if (reader.w() != 44)
                                throw reader.y("Expecting ',' for other mandatory properties");
                            reader.s();
                            if (reader.n() == 2272 && reader.Z(confirmationQuestionKey)) {
                                reader.s();
                                instance.e = readString.read(reader);
                                if (reader.s() == 125) return;
                                if (reader.w() != 44)
                                    throw reader.y("Expecting ',' for other mandatory properties");
                                reader.s();
                                if (reader.n() == 2254 && reader.Z(forCurrentSelectionKey)) {
                                    reader.s();
                                    String _forCurrentSelection = readString.read(reader);
                                    if (reader.s() == 125) return;
                                    if (reader.w() != 44)
                                        throw reader.y("Expecting ',' for other mandatory properties");
                                    reader.s();
                                    if (reader.n() == 1213 && reader.Z(buttonTypeKey)) {
                                        reader.s();
                                        // button_type is the last property in the declared order.
                                        // Only after it may extra properties follow, and they go
                                        // to the slow path with 7 already read.
                                        instance.g = com.dslplatform.json.NumberConverter.h(reader);
                                        if (reader.s() == 125) return;
                                        if (reader.w() == 44) {
                                            reader.s();
                                            reader.n();
                                            readRemainingFields(reader, instance, 7);
                                        }
                                        if (reader.w() != 125)
                                            throw reader.y("Expecting '}' for object end");
                                        return;
                                    }
                                    // The chain stops at the first property that is out of order
                                    // or not listed, and the slow path reads that one and all
                                    // later ones. The argument counts the properties already
                                    // taken, e.g. 6 after for_current_selection.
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
            readRemainingFields(reader, instance, 0);
        }

        // Slow path: properties in any order, matched by name hash.
        private void readRemainingFields(JsonReader reader, ActivityReportText.JsonButtonItem instance,
                                         int expectedFields) throws IOException {
            // The first property is switched on q() and later ones on m(). A new field needs a
            // case in both switches.
            switch (reader.q()) {
                case 926444256:
                    reader.s();
                    instance.a = com.dslplatform.json.NumberConverter.F.read(reader);
                    reader.s();
                    break;
                case 1309554226:
                    reader.s();
                    instance.b = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case 1338976633:
                    reader.s();
                    instance.e = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case -156006506:
                    reader.s();
                    instance.d = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case -1925595674:
                    reader.s();
                    instance.c = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case 246947219:
                    reader.s();
                    instance.f = StringConverter.a.read(reader);
                    reader.s();
                    break;
                case 1477279434:
                    reader.s();
                    instance.g = com.dslplatform.json.NumberConverter.h(reader);
                    reader.s();
                    break;
                // Names matching no case go to the default branch, and no field is assigned for
                // them.
                default:
                    reader.s();
                    reader.W();
                    break;
            }
            // The loop continues while ',' follows. Any other byte ends it, and that byte must
            // then be '}'.
            while (reader.w() == ',') {
                reader.s();
                switch (reader.m()) {
                    case 926444256:
                        reader.s();
                        instance.a = com.dslplatform.json.NumberConverter.F.read(reader);
                        reader.s();
                        break;
                    case 1309554226:
                        reader.s();
                        instance.b = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    case 1338976633:
                        reader.s();
                        instance.e = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    case -156006506:
                        reader.s();
                        instance.d = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    case -1925595674:
                        reader.s();
                        instance.c = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    case 246947219:
                        reader.s();
                        instance.f = StringConverter.a.read(reader);
                        reader.s();
                        break;
                    case 1477279434:
                        reader.s();
                        instance.g = com.dslplatform.json.NumberConverter.h(reader);
                        reader.s();
                        break;
                    default:
                        reader.s();
                        reader.W();
                }
            }
            if (reader.w() != 125) throw reader.y("Expecting '}' for object end");
        }

        @Override
        public ActivityReportText.JsonButtonItem read(JsonReader reader) throws IOException {
            // Returns null when a0() is true. Otherwise it binds into a fresh instance, so missing
            // properties keep the constructor's defaults.
            if (reader.a0()) return null;
            return bind(reader, new ActivityReportText.JsonButtonItem());
        }

        static {
            "\"id\":".getBytes(utf8);
            // Encoded once as UTF-8 and reused by every parse. Each key is checked together with
            // the number beside it in readFields. Renaming a property means changing the key, that
            // number and the matching cases in readRemainingFields.
            idKey = "id".getBytes(utf8);
            ",\"param\":".getBytes(utf8);
            paramKey = "param".getBytes(utf8);
            ",\"name\":".getBytes(utf8);
            nameKey = "name".getBytes(utf8);
            ",\"name_ext\":".getBytes(utf8);
            nameExtKey = "name_ext".getBytes(utf8);
            ",\"confirmation_question\":".getBytes(utf8);
            confirmationQuestionKey = "confirmation_question".getBytes(utf8);
            ",\"for_current_selection\":".getBytes(utf8);
            forCurrentSelectionKey = "for_current_selection".getBytes(utf8);
            ",\"button_type\":".getBytes(utf8);
            buttonTypeKey = "button_type".getBytes(utf8);
        }
    }
}
