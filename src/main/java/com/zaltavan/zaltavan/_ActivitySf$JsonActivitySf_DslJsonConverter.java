package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.NumberConverter;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.nio.charset.Charset;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.ConfigurationException;

/**
 * Registers one converter for ActivitySf.JsonActivitySf with the DslJson instance passed to configure.
 */
public class _ActivitySf$JsonActivitySf_DslJsonConverter implements Configuration {
	private static final Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(DslJson dslJson) {
		// One converter serves both registrations below, so they share its cached list item
		// reader.
		JsonActivitySfConverter converter = new JsonActivitySfConverter(dslJson);
		dslJson.registerBinder(ActivitySf.JsonActivitySf.class, converter);
		dslJson.registerReader(ActivitySf.JsonActivitySf.class, converter);
	}

    /**
     * Reads ActivitySf.JsonActivitySf from JSON with the properties
     * "list", "type" and "current_selected".
     */
    public static final class JsonActivitySfConverter implements JsonReader.ReadObject<ActivitySf.JsonActivitySf>,
            JsonReader.BindObject<ActivitySf.JsonActivitySf> {

        private final DslJson dslJson;

        private final static byte[] listKeyNE;
        private final static byte[] typeKeyNE;
        private final static byte[] selectionKeyKeyNE;

        static {
            listKeyNE = "list".getBytes(utf8);
            typeKeyNE = "type".getBytes(utf8);
            selectionKeyKeyNE = "current_selected".getBytes(utf8);
        }

        private JsonReader.ReadObject<ActivitySf.JsonListItem> listItemReader;
        /**
         * One zero-length array per converter, passed to every list read instead of making a new
         * one each time.
         */
        private final ActivitySf.JsonListItem[] emptyListItems;

        public JsonActivitySfConverter(final DslJson dslJson) {
            this.dslJson = dslJson;
            emptyListItems = new ActivitySf.JsonListItem[0];
        }

		/**
		 * Looked up on first use rather than in the constructor, so the JsonListItem reader only
		 * has to be registered by the time a "list" property is read. If it is still missing then,
		 * ConfigurationException is thrown.
		 */
		private JsonReader.ReadObject<ActivitySf.JsonListItem> getListItemReader() {
			if (listItemReader == null) {
				listItemReader = this.dslJson.tryFindReader(ActivitySf.JsonListItem.class);
				if (listItemReader == null) {
					throw new ConfigurationException("Unable to find reader for " + ActivitySf.JsonListItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
				}
			}
			return listItemReader;
		}

		// Reads the properties in their declared order; on the first mismatch the rest is read by name hash
        public void readProperties(final JsonReader reader, final ActivitySf.JsonActivitySf instance) throws IOException {
			final byte nextToken = reader.last();
			// An empty object returns at once and leaves every field of the instance as it was.
			if (nextToken == '}') return;
			// 444 is the byte sum of "list" (108+105+115+116). Other names can share a sum, so the
			// key bytes are still checked with wasLastName.
			if (reader.fillNameWeakHash() == 444 && reader.wasLastName(listKeyNE)) {
				reader.getNextToken();
				instance.listItems = (ActivitySf.JsonListItem[]) reader.readArray(getListItemReader(), emptyListItems);
				final byte endToken = reader.getNextToken();
				if (endToken == '}') return;
				// After a value, '}' ends the object and anything other than ',' is rejected.
				if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
				reader.getNextToken();
				// 450 is the byte sum of "type" (116+121+112+101).
				if (reader.fillNameWeakHash() == 450 && reader.wasLastName(typeKeyNE)) {
					reader.getNextToken();
					instance.type = NumberConverter.deserializeInt(reader);
					final byte endToken2 = reader.getNextToken();
					if (endToken2 == '}') return;
					if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
					reader.getNextToken();
					// 1707 is the byte sum of "current_selected".
					if (reader.fillNameWeakHash() == 1707 && reader.wasLastName(selectionKeyKeyNE)) {
						reader.getNextToken();
						instance.selectedKey = StringConverter.READER.read(reader);
						final byte endToken3 = reader.getNextToken();
						if(endToken3 == '}') return;
						if (reader.last() == ',') {
							reader.getNextToken();
							// Called here as in the failed checks, so readRemainingProperties
							// always starts on a name that has already gone through fillNameWeakHash().
							reader.fillNameWeakHash();
							readRemainingProperties(reader, instance, 3);
						}
						if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
					} else readRemainingProperties(reader, instance, 2);
				} else readRemainingProperties(reader, instance, 1);
			} else readRemainingProperties(reader, instance, 0);
		}

		// Reads the remaining properties in any order, matched by the hash of their name
        private void readRemainingProperties(final JsonReader reader, final ActivitySf.JsonActivitySf instance, int propertiesRead) throws IOException {
            // The first name was already taken in by readProperties, so it is matched before the loop; each
            // later one follows a ','. From here on order does not matter: a repeated name
            // overwrites the earlier value, and a name with no case assigns nothing.
            switch (reader.getLastHash()) {
                case 1361572173:{ // type
                    reader.getNextToken();
                    instance.type = NumberConverter.deserializeInt(reader);
                    reader.getNextToken();
                }break;
                case 217798785:{ // list
                    reader.getNextToken();
                    instance.listItems = (ActivitySf.JsonListItem[]) reader.readArray(getListItemReader(), emptyListItems);
                    reader.getNextToken();
                }break;
                case -991889170:{ // current_selected
                	reader.getNextToken();
                	instance.selectedKey = StringConverter.READER.read(reader);
                	reader.getNextToken();
                }break;
                default:
                    reader.getNextToken();
                    reader.skip();
            }
			while (reader.last() == ',') {
				reader.getNextToken();
				switch (reader.fillName()) {
                    case 1361572173:{ // type
                        reader.getNextToken();
                        instance.type = NumberConverter.deserializeInt(reader);
                        reader.getNextToken();
                    }break;
                    case 217798785:{ // list
                        reader.getNextToken();
                        instance.listItems = (ActivitySf.JsonListItem[]) reader.readArray(getListItemReader(), emptyListItems);
                        reader.getNextToken();
                    }break;
                    case -991889170:{ // current_selected
                    	reader.getNextToken();
                    	instance.selectedKey = StringConverter.READER.read(reader);
                    	reader.getNextToken();
                    }break;
                    default:
						reader.getNextToken();
						reader.skip();
				}
			}
			if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
        }

        /**
         * Fills the given instance in place; properties absent from the JSON keep the values the
         * instance already had.
         */
        public ActivitySf.JsonActivitySf bind(final JsonReader reader, final ActivitySf.JsonActivitySf instance) throws IOException {
            if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			readProperties(reader, instance);
			return instance;
        }

        @Override
        public ActivitySf.JsonActivitySf read(final JsonReader reader) throws IOException {
            // Each call builds a new instance; when wasNull() holds, null is returned and nothing is
            // created.
            if (reader.wasNull()) return null;
            return bind(reader, new ActivitySf.JsonActivitySf());
        }
    }
}
