package com.zaltavan.zaltavan;

import com.dslplatform.json.e_2;
import com.dslplatform.json.j_2;
import com.dslplatform.json.m_2;
import com.dslplatform.json.p_2;

import java.io.IOException;
import java.nio.charset.Charset;

import s0.a_2;
import s0.b_2;
import u0.o_2;

/**
 * Registers one converter for ActivitySf.JsonActivitySf with the e_2 instance passed to configure.
 */
public class _ActivitySf$JsonActivitySf_DslJsonConverter implements a_2 {
	private static final Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(e_2 dslJson) {
		// One converter serves all three registrations below, so they share its cached list item
		// reader.
		JsonActivitySfConverter converter = new JsonActivitySfConverter(dslJson);
		dslJson.w(ActivitySf.JsonActivitySf.class, converter);
		dslJson.B(ActivitySf.JsonActivitySf.class, converter);
		dslJson.E(ActivitySf.JsonActivitySf.class, converter);
	}

    /**
     * Reads ActivitySf.JsonActivitySf from JSON with the properties
     * "list", "type" and "current_selected".
     */
    public static final class JsonActivitySfConverter implements o_2<ActivitySf.JsonActivitySf>,
            j_2.b_2<ActivitySf.JsonActivitySf> {

        private final e_2 dslJson;

        private final static byte[] listKeyNE;
        private final static byte[] typeKeyNE;
        private final static byte[] selectionKeyKeyNE;

        static {
            "\"list\":".getBytes(utf8);
            listKeyNE = "list".getBytes(utf8);
            ",\"type\":".getBytes(utf8);
            typeKeyNE = "type".getBytes(utf8);
            ",\"current_selected\":".getBytes(utf8);
            selectionKeyKeyNE = "current_selected".getBytes(utf8);
        }

        private j_2.g_2<ActivitySf.JsonListItem> listItemReader;
        /**
         * One zero-length array per converter, passed to every list read instead of making a new
         * one each time.
         */
        private final ActivitySf.JsonListItem[] emptyListItems;

        public JsonActivitySfConverter(final e_2 dslJson) {
            this.dslJson = dslJson;
            final boolean runtimeEnabled = dslJson.c;
            emptyListItems = new ActivitySf.JsonListItem[0];
        }

		/**
		 * Looked up on first use rather than in the constructor, so the JsonListItem reader only
		 * has to be registered by the time a "list" property is read. If it is still missing then,
		 * b_2 is thrown.
		 */
		private j_2.g_2<ActivitySf.JsonListItem> getListItemReader() {
			if (listItemReader == null) {
				listItemReader = this.dslJson.I(ActivitySf.JsonListItem.class);
				if (listItemReader == null) {
					throw new b_2("Unable to find reader for " + ActivitySf.JsonListItem.class + ". Enable runtime conversion by initializing DslJson with new DslJson<>(Settings.basicSetup())");
				}
			}
			return listItemReader;
		}

		// Reads the properties in their declared order; on the first mismatch the rest is read by name hash
        public void c(final j_2 reader, final ActivitySf.JsonActivitySf instance) throws IOException {
			final byte nextToken = reader.w();
			// An empty object returns at once and leaves every field of the instance as it was.
			if (nextToken == '}') return;
			// 444 is the byte sum of "list" (108+105+115+116). Other names can share a sum, so the
			// key bytes are still checked with Z.
			if (reader.n() == 444 && reader.Z(listKeyNE)) {
				reader.s();
				instance.listItems = reader.N(getListItemReader(), emptyListItems);
				final byte endToken = reader.s();
				if (endToken == '}') return;
				// After a value, '}' ends the object and anything other than ',' is rejected.
				if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
				reader.s();
				// 450 is the byte sum of "type" (116+121+112+101).
				if (reader.n() == 450 && reader.Z(typeKeyNE)) {
					reader.s();
					instance.type = m_2.h(reader);
					final byte endToken2 = reader.s();
					if (endToken2 == '}') return;
					if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
					reader.s();
					// 1707 is the byte sum of "current_selected".
					if (reader.n() == 1707 && reader.Z(selectionKeyKeyNE)) {
						reader.s();
						instance.selectedKey = p_2.a.read(reader);
						final byte endToken3 = reader.s();
						if(endToken3 == '}') return;
						if (reader.w() == ',') {
							reader.s();
							// Called here as in the failed checks, so readRemainingProperties
							// always starts on a name that has already gone through n().
							reader.n();
							readRemainingProperties(reader, instance, 3);
						}
						if (reader.w() != '}') throw reader.y("Expecting '}' for object end");
					} else readRemainingProperties(reader, instance, 2);
				} else readRemainingProperties(reader, instance, 1);
			} else readRemainingProperties(reader, instance, 0);
		}

		// Reads the remaining properties in any order, matched by the hash of their name
        private void readRemainingProperties(final j_2 reader, final ActivitySf.JsonActivitySf instance, int m) throws IOException {
            // The first name was already taken in by c, so it is matched before the loop; each
            // later one follows a ','. From here on order does not matter: a repeated name
            // overwrites the earlier value, and a name with no case assigns nothing.
            switch (reader.q()) {
                case 1361572173:{ // type
                    reader.s();
                    instance.type = m_2.h(reader);
                    reader.s();
                }break;
                case 217798785:{ // list
                    reader.s();
                    instance.listItems = reader.N(getListItemReader(), emptyListItems);
                    reader.s();
                }break;
                case -991889170:{ // current_selected
                	reader.s();
                	instance.selectedKey = p_2.a.read(reader);
                	reader.s();
                }break;
                default:
                    reader.s();
                    reader.W();
            }
			while (reader.w() == ',') {
				reader.s();
				switch (reader.m()) {
                    case 1361572173:{ // type
                        reader.s();
                        instance.type = m_2.h(reader);
                        reader.s();
                    }break;
                    case 217798785:{ // list
                        reader.s();
                        instance.listItems = reader.N(getListItemReader(), emptyListItems);
                        reader.s();
                    }break;
                    case -991889170:{ // current_selected
                    	reader.s();
                    	instance.selectedKey = p_2.a.read(reader);
                    	reader.s();
                    }break;
                    default:
						reader.s();
						reader.W();
				}
			}
			if (reader.w() != '}') throw reader.y("Expecting '}' for object end");
        }

        /**
         * Fills the given instance in place; properties absent from the JSON keep the values the
         * instance already had.
         */
        public ActivitySf.JsonActivitySf a(final j_2 reader, final ActivitySf.JsonActivitySf instance) throws IOException {
            if (reader.w() != '{') throw reader.y("Expecting '{' for object start");
			reader.s();
			c(reader, instance);
			return instance;
        }

        @Override
        public ActivitySf.JsonActivitySf read(final j_2 reader) throws IOException {
            // Each call builds a new instance; when a0() holds, null is returned and nothing is
            // created.
            if (reader.a0()) return null;
            return a(reader, new ActivitySf.JsonActivitySf());
        }
    }
}
