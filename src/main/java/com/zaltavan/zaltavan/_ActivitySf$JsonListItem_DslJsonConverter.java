package com.zaltavan.zaltavan;

import com.dslplatform.json.e_2;
import com.dslplatform.json.j_2;
import com.dslplatform.json.m_2;
import com.dslplatform.json.p_2;

import java.io.IOException;
import java.nio.charset.Charset;

import s0.a_2;
import u0.o_2;

/**
 * Registers one converter for ActivitySf.JsonListItem with the e_2 instance passed to configure.
 */
public class _ActivitySf$JsonListItem_DslJsonConverter implements a_2 {
	private static final Charset utf8 = Charset.forName("UTF-8");

	@Override
	public void configure(e_2 dslJson) {
		JsonListItemConverter converter = new JsonListItemConverter(dslJson);
		dslJson.w(ActivitySf.JsonListItem.class, converter);
		dslJson.B(ActivitySf.JsonListItem.class, converter);
		dslJson.E(ActivitySf.JsonListItem.class, converter);
	}

	/**
	 * Reads ActivitySf.JsonListItem from JSON with the properties "id", "param", "name",
	 * "name_ext", "confirmation_question" and "for_current_selection".
	 */
	public static final class JsonListItemConverter implements o_2<ActivitySf.JsonListItem>,
			j_2.b_2<ActivitySf.JsonListItem> {

		private final static byte[] idKeyNE;
		private final static byte[] paramKeyNE;
		private final static byte[] nameKeyNE;
		private final static byte[] nameExtKeyNE;
		private final static byte[] eQuestionKeyNE;
		private final static byte[] forCurSelKeyNE;

		static {
			"\"id\":".getBytes(utf8);
			idKeyNE = "id".getBytes(utf8);
			",\"param\":".getBytes(utf8);
			paramKeyNE = "param".getBytes(utf8);
			",\"name\":".getBytes(utf8);
			nameKeyNE = "name".getBytes(utf8);
			",\"name_ext\":".getBytes(utf8);
			nameExtKeyNE = "name_ext".getBytes(utf8);
			",\"confirmation_question\":".getBytes(utf8);
			eQuestionKeyNE = "confirmation_question".getBytes(utf8);
			",\"for_current_selection\":".getBytes(utf8);
			forCurSelKeyNE = "for_current_selection".getBytes(utf8);
		}

		/**
		 * Keeps no state: every field is read directly and no nested reader is needed.
		 */
		public JsonListItemConverter(final e_2 dslJson) {
			final boolean runtimeEnabled = dslJson.c;
		}

		// Reads the properties in their declared order; on the first mismatch the rest is read by name hash
		public void c(final j_2 reader, final ActivitySf.JsonListItem instance) throws IOException {
			// An empty object returns at once with every field untouched.
			final byte nextToken = reader.w();
			if (nextToken == '}') return;
			// 205 is the byte sum of "id" (105+100). Other names can share a sum, so the key bytes
			// are still checked with Z.
			if (reader.n() == 205 && reader.Z(idKeyNE)) {
				reader.s();
				// id is read with m_2.F; every other field is read through p_2.a.
				instance.id = m_2.F.read(reader);
				byte endToken = reader.s();
				if (endToken == '}') return;
				// Between properties, only ',' or '}' may follow a value.
				if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
				reader.s();
				// 529 is the byte sum of "param".
				if (reader.n() == 529 && reader.Z(paramKeyNE)) {
					reader.s();
					instance.param = p_2.a.read(reader);
					byte endToken2 = reader.s();
					if (endToken2 == '}') return;
					if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
					reader.s();
					// 417 is the byte sum of "name"; 849 for "name_ext" below adds "_ext"
					// (95+101+120+116) to it.
					if (reader.n() == 417 && reader.Z(nameKeyNE)) {
						reader.s();
						instance.title = p_2.a.read(reader);
						byte endToken3 = reader.s();
						if (endToken3 == '}') return;
						if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
						reader.s();
						if(reader.n() == 849 && reader.Z(nameExtKeyNE)){
							reader.s();
							instance.subtitle = p_2.a.read(reader);
							byte endToken4 = reader.s();
							if (endToken4 == '}') return;
							if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
							reader.s();
							// 2272 and 2254 are the byte sums of "confirmation_question" and
							// "for_current_selection".
							if (reader.n() == 2272 && reader.Z(eQuestionKeyNE)) {
								reader.s();
								instance.message = p_2.a.read(reader);
								byte endToken5 = reader.s();
								if (endToken5 == '}') return;
								if (reader.w() != ',') throw reader.y("Expecting ',' for other mandatory properties");
								reader.s();
								if (reader.n() == 2254 && reader.Z(forCurSelKeyNE)) {
									reader.s();
									instance.key = p_2.a.read(reader);
									byte endToken6 = reader.s();
									if (endToken6 == '}') return;
									// Properties after "for_current_selection" go to
									// readRemainingProperties. n() is called first so that it
									// starts on a name, just as it does after a failed check.
									if (reader.w() == ',') {
										reader.s();
										reader.n();
										readRemainingProperties(reader, instance, 6);
									}
									if (reader.w() != '}') throw reader.y("Expecting '}' for object end");
								} else readRemainingProperties(reader, instance, 5);
							} else readRemainingProperties(reader, instance, 4);
						} else readRemainingProperties(reader, instance, 3);
					} else readRemainingProperties(reader, instance, 2);
				} else readRemainingProperties(reader, instance, 1);
			} else readRemainingProperties(reader, instance, 0);
		}

		// Reads the remaining properties in any order, matched by the hash of their name
		private void readRemainingProperties(final j_2 reader, final ActivitySf.JsonListItem instance, int m) throws IOException {
			// The name already taken in by c is matched first, then one name after each ','. Here
			// order does not matter: a repeated name overwrites the earlier value, and a name with
			// no case assigns nothing.
			switch (reader.q()) {
				case -1925595674:{ // name
					reader.s();
					instance.title = p_2.a.read(reader);
					reader.s();
				}break;
				case -156006506:{ // name_ext
					reader.s();
					instance.subtitle = p_2.a.read(reader);
					reader.s();
				}break;
				case 246947219:{ // for_current_selection
					reader.s();
					instance.key = p_2.a.read(reader);
					reader.s();
				}break;
				case 926444256:{ // id
					reader.s();
					instance.id = m_2.F.read(reader);
					reader.s();
				}break;
				case 1309554226:{ // param
					reader.s();
					instance.param = p_2.a.read(reader);
					reader.s();
				}break;
				case 1338976633:{ // confirmation_question
					reader.s();
					instance.message = p_2.a.read(reader);
					reader.s();
				}break;
				default:
					reader.s();
					reader.W();
			}
			while (reader.w() == ',') {
				reader.s();
				switch (reader.m()) {
					case -1925595674:{ // name
						reader.s();
						instance.title = p_2.a.read(reader);
						reader.s();
					}break;
					case -156006506:{ // name_ext
						reader.s();
						instance.subtitle = p_2.a.read(reader);
						reader.s();
					}break;
					case 246947219:{ // for_current_selection
						reader.s();
						instance.key = p_2.a.read(reader);
						reader.s();
					}break;
					case 926444256:{ // id
						reader.s();
						instance.id = m_2.F.read(reader);
						reader.s();
					}break;
					case 1309554226:{ // param
						reader.s();
						instance.param = p_2.a.read(reader);
						reader.s();
					}break;
					case 1338976633:{ // confirmation_question
						reader.s();
						instance.message = p_2.a.read(reader);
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
		 * Fills the given instance in place; properties missing from the JSON keep the instance's
		 * prior values.
		 */
		public ActivitySf.JsonListItem a(final j_2 reader, final ActivitySf.JsonListItem instance) throws IOException {
			if (reader.w() != '{') throw reader.y("Expecting '{' for object start");
			reader.s();
			c(reader, instance);
			return instance;
		}

		@Override
		public ActivitySf.JsonListItem read(final j_2 reader) throws IOException {
			// Each call builds a new instance; when a0() holds, null is returned instead.
			if (reader.a0()) return null;
			return a(reader, new ActivitySf.JsonListItem());
		}

	}
}
