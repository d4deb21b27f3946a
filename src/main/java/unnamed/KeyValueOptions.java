package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class KeyValueOptions.
 */
public final class KeyValueOptions extends OptionBase {
	
	/** The entries. */
	public Map entries = new LinkedHashMap();

	/**
	 * Instantiates a new key value options.
	 */
	public KeyValueOptions() {
		setOptionType((short) 9);
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#load(java.util.HashMap)
	 */
	@Override
	public final void load(HashMap hashMap) {
		super.load(hashMap);
		int i = 0;
		// The first key's name sets the cap: "mk0" allows 9 pairs, "mk00" allows 99, "mk000" 999
		// and so on, and none means no pairs are read.
		if (hashMap.containsKey("mk0"))
			i = 9;
		else if (hashMap.containsKey("mk00"))
			i = 99;
		for (String zeros = "000"; i == 0 && zeros.length() < 10; zeros += "0")
			if (hashMap.containsKey("mk" + zeros))
				i = Integer.parseInt(zeros.replace('0', '9'));
		for (int index = 0; index < i; index++) {
			String string = IndexFormatter.formatIndex(index, i);
			String key = (String) hashMap.get("mk" + string);
			// Reading stops at the first index lacking a key or a value, so any later pairs are
			// dropped.
			if (key == null)
				break;
			String value = (String) hashMap.get("mv" + string);
			if (value == null)
				break;
			this.entries.put(key, value);
		}
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#serialize()
	 */
	@Override
	public final String serialize() {
		String string = super.serialize();
		int i = this.entries.size();
		int index = 0;
		for (Iterator iterator = this.entries.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if (string.length() > 0)
				string = string + ",";
			// Indices follow the LinkedHashMap's insertion order, starting at 0; an empty map adds
			// nothing.
			String suffix = IndexFormatter.formatIndex(index, i);
			string = string + "mk" + suffix + "="
					+ ParamCodec.encode((String) entry.getKey());
			string = string + ",";
			string = string + "mv" + suffix + "="
					+ ParamCodec.encode((String) entry.getValue());
			index++;
		}
		return string;
	}
}
