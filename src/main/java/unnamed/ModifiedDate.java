/*
 * Holds an optional modification time for option type 11, read from and written to the "mfmt"
 * parameter as epoch milliseconds, after the base class's parameters.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * The Class ModifiedDate.
 */
public final class ModifiedDate extends OptionBase {
	
	/** The modified date. */
	Date modifiedDate = null;

	/**
	 * Instantiates a new modified date.
	 */
	public ModifiedDate() {
		setOptionType((short) 11);
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#load(java.util.HashMap)
	 */
	@Override
	protected final void load(HashMap hashMap) {
		super.load(hashMap);
		// Without "mfmt", modifiedDate stays null and serialize leaves the field out.
		if (hashMap.containsKey("mfmt")) {
			Long time = ParamCodec.parseLong((String) hashMap.get("mfmt"),
					System.currentTimeMillis());
			this.modifiedDate = new Date(time.longValue());
		}
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#serialize()
	 */
	@Override
	public final String serialize() {
		String string = super.serialize();
		if (this.modifiedDate != null) {
			// A comma goes in only after non-empty base text, so an empty base gives just
			// "mfmt=<millis>".
			if (string.length() > 0)
				string = string + ",";
			string = string + "mfmt=" + this.modifiedDate.getTime();
		}
		return string;
	}
}
