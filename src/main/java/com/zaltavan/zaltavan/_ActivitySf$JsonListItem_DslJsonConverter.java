package com.zaltavan.zaltavan;

import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.NumberConverter;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.nio.charset.Charset;

import com.dslplatform.json.Configuration;

/**
 * Registers one converter for ActivitySf.JsonListItem with the DslJson instance passed to configure.
 */
public class _ActivitySf$JsonListItem_DslJsonConverter implements Configuration {
	private static final Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(DslJson dslJson) {
		JsonListItemConverter converter = new JsonListItemConverter(dslJson);
		dslJson.registerBinder(ActivitySf.JsonListItem.class, converter);
		dslJson.registerReader(ActivitySf.JsonListItem.class, converter);
	}

	/**
	 * Reads ActivitySf.JsonListItem from JSON with the properties "id", "param", "name",
	 * "name_ext", "confirmation_question" and "for_current_selection".
	 */
	public static final class JsonListItemConverter implements JsonReader.ReadObject<ActivitySf.JsonListItem>,
			JsonReader.BindObject<ActivitySf.JsonListItem> {

		private final static byte[] idKeyNE;
		private final static byte[] paramKeyNE;
		private final static byte[] nameKeyNE;
		private final static byte[] nameExtKeyNE;
		private final static byte[] eQuestionKeyNE;
		private final static byte[] forCurSelKeyNE;

		static {
			idKeyNE = "id".getBytes(utf8);
			paramKeyNE = "param".getBytes(utf8);
			nameKeyNE = "name".getBytes(utf8);
			nameExtKeyNE = "name_ext".getBytes(utf8);
			eQuestionKeyNE = "confirmation_question".getBytes(utf8);
			forCurSelKeyNE = "for_current_selection".getBytes(utf8);
		}

		/**
		 * Keeps no state: every field is read directly and no nested reader is needed.
		 */
		public JsonListItemConverter(final DslJson dslJson) {
		}

		// Reads the properties in their declared order; on the first mismatch the rest is read by name hash
		public void readProperties(final JsonReader reader, final ActivitySf.JsonListItem instance) throws IOException {
			// An empty object returns at once with every field untouched.
			final byte nextToken = reader.last();
			if (nextToken == '}') return;
			// 205 is the byte sum of "id" (105+100). Other names can share a sum, so the key bytes
			// are still checked with wasLastName.
			if (reader.fillNameWeakHash() == 205 && reader.wasLastName(idKeyNE)) {
				reader.getNextToken();
				// id is read with NumberConverter.NULLABLE_LONG_READER; every other field with StringConverter.READER.
				instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);
				byte endToken = reader.getNextToken();
				if (endToken == '}') return;
				// Between properties, only ',' or '}' may follow a value.
				if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
				reader.getNextToken();
				// 529 is the byte sum of "param".
				if (reader.fillNameWeakHash() == 529 && reader.wasLastName(paramKeyNE)) {
					reader.getNextToken();
					instance.param = StringConverter.READER.read(reader);
					byte endToken2 = reader.getNextToken();
					if (endToken2 == '}') return;
					if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
					reader.getNextToken();
					// 417 is the byte sum of "name"; 849 for "name_ext" below adds "_ext"
					// (95+101+120+116) to it.
					if (reader.fillNameWeakHash() == 417 && reader.wasLastName(nameKeyNE)) {
						reader.getNextToken();
						instance.title = StringConverter.READER.read(reader);
						byte endToken3 = reader.getNextToken();
						if (endToken3 == '}') return;
						if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
						reader.getNextToken();
						if(reader.fillNameWeakHash() == 849 && reader.wasLastName(nameExtKeyNE)){
							reader.getNextToken();
							instance.subtitle = StringConverter.READER.read(reader);
							byte endToken4 = reader.getNextToken();
							if (endToken4 == '}') return;
							if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
							reader.getNextToken();
							// 2272 and 2254 are the byte sums of "confirmation_question" and
							// "for_current_selection".
							if (reader.fillNameWeakHash() == 2272 && reader.wasLastName(eQuestionKeyNE)) {
								reader.getNextToken();
								instance.message = StringConverter.READER.read(reader);
								byte endToken5 = reader.getNextToken();
								if (endToken5 == '}') return;
								if (reader.last() != ',') throw reader.newParseError("Expecting ',' for other mandatory properties");
								reader.getNextToken();
								if (reader.fillNameWeakHash() == 2254 && reader.wasLastName(forCurSelKeyNE)) {
									reader.getNextToken();
									instance.key = StringConverter.READER.read(reader);
									byte endToken6 = reader.getNextToken();
									if (endToken6 == '}') return;
									// Properties after "for_current_selection" go to
									// readRemainingProperties. fillNameWeakHash() is called first so that it
									// starts on a name, just as it does after a failed check.
									if (reader.last() == ',') {
										reader.getNextToken();
										reader.fillNameWeakHash();
										readRemainingProperties(reader, instance, 6);
									}
									if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
								} else readRemainingProperties(reader, instance, 5);
							} else readRemainingProperties(reader, instance, 4);
						} else readRemainingProperties(reader, instance, 3);
					} else readRemainingProperties(reader, instance, 2);
				} else readRemainingProperties(reader, instance, 1);
			} else readRemainingProperties(reader, instance, 0);
		}

		// Reads the remaining properties in any order, matched by the hash of their name
		private void readRemainingProperties(final JsonReader reader, final ActivitySf.JsonListItem instance, int propertiesRead) throws IOException {
			// The name already taken in by readProperties is matched first, then one name after each ','. Here
			// order does not matter: a repeated name overwrites the earlier value, and a name with
			// no case assigns nothing.
			switch (reader.getLastHash()) {
				case -1925595674:{ // name
					reader.getNextToken();
					instance.title = StringConverter.READER.read(reader);
					reader.getNextToken();
				}break;
				case -156006506:{ // name_ext
					reader.getNextToken();
					instance.subtitle = StringConverter.READER.read(reader);
					reader.getNextToken();
				}break;
				case 246947219:{ // for_current_selection
					reader.getNextToken();
					instance.key = StringConverter.READER.read(reader);
					reader.getNextToken();
				}break;
				case 926444256:{ // id
					reader.getNextToken();
					instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);
					reader.getNextToken();
				}break;
				case 1309554226:{ // param
					reader.getNextToken();
					instance.param = StringConverter.READER.read(reader);
					reader.getNextToken();
				}break;
				case 1338976633:{ // confirmation_question
					reader.getNextToken();
					instance.message = StringConverter.READER.read(reader);
					reader.getNextToken();
				}break;
				default:
					reader.getNextToken();
					reader.skip();
			}
			while (reader.last() == ',') {
				reader.getNextToken();
				switch (reader.fillName()) {
					case -1925595674:{ // name
						reader.getNextToken();
						instance.title = StringConverter.READER.read(reader);
						reader.getNextToken();
					}break;
					case -156006506:{ // name_ext
						reader.getNextToken();
						instance.subtitle = StringConverter.READER.read(reader);
						reader.getNextToken();
					}break;
					case 246947219:{ // for_current_selection
						reader.getNextToken();
						instance.key = StringConverter.READER.read(reader);
						reader.getNextToken();
					}break;
					case 926444256:{ // id
						reader.getNextToken();
						instance.id = NumberConverter.NULLABLE_LONG_READER.read(reader);
						reader.getNextToken();
					}break;
					case 1309554226:{ // param
						reader.getNextToken();
						instance.param = StringConverter.READER.read(reader);
						reader.getNextToken();
					}break;
					case 1338976633:{ // confirmation_question
						reader.getNextToken();
						instance.message = StringConverter.READER.read(reader);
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
		 * Fills the given instance in place; properties missing from the JSON keep the instance's
		 * prior values.
		 */
		public ActivitySf.JsonListItem bind(final JsonReader reader, final ActivitySf.JsonListItem instance) throws IOException {
			if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			readProperties(reader, instance);
			return instance;
		}

		@Override
		public ActivitySf.JsonListItem read(final JsonReader reader) throws IOException {
			// Each call builds a new instance; when wasNull() holds, null is returned instead.
			if (reader.wasNull()) return null;
			return bind(reader, new ActivitySf.JsonListItem());
		}

	}
}
