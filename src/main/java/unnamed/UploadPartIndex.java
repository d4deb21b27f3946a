package unnamed;

import java.util.HashMap;

/**
 * The Class UploadPartIndex.
 */
public final class UploadPartIndex extends OptionBase {
	
	/** The part index. */
	int partIndex = -1;

	/**
	 * Instantiates a new upload part index.
	 */
	public UploadPartIndex() {
		setOptionType((short) 12);
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#load(java.util.HashMap)
	 */
	@Override
	protected final void load(HashMap hashMap) {
		super.load(hashMap);
		// An unparsable value falls back to -1, the unset marker.
		if (hashMap.containsKey("mupi"))
			this.partIndex = ParamCodec.parseInt((String) hashMap
					.get("mupi"), -1);
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#serialize()
	 */
	@Override
	public final String serialize() {
		String string = super.serialize();
		if (string.length() > 0)
			string = string + ",";
		// Always written, so an unset part index goes out as "mupi=-1".
		return string + "mupi=" + this.partIndex;
	}
}
