package unnamed;

import com.amazonaws.services.glacier.internal.TreeHashInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class MultipartUpload.
 */
public final class MultipartUpload extends OptionBase {
	
	/** The upload state. */
	short uploadState = (short) 0;
	
	/** The part size. */
	long partSize = -1L;
	
	/** The length. */
	long length = -1L;
	
	/** The upload id. */
	String uploadId = null;
	
	/** The checksums. */
	private String[] checksums = null;

	/**
	 * Instantiates a new multipart upload.
	 */
	public MultipartUpload() {
		setOptionType((short) 13);
	}

	/**
	 * Method set part size.
	 *
	 * @param longSize the new part size
	 */
	public final void setPartSize(long longSize) {
		// Rounds down to whole MiB with 1 MiB as the floor: 5,500,000 becomes 5,242,880, and
		// anything below 1 MiB, negatives included, becomes 1,048,576.
		if (longSize % 1048576L != 0L)
			longSize -= longSize % 1048576L;
		if (longSize <= 0L)
			longSize = 1048576L;
		this.partSize = longSize;
	}

	/**
	 * Gets the part count.
	 *
	 * @return the part count
	 */
	public final int getPartCount() {
		// Counts 1 MiB chunks of length, not parts of partSize, rounding up: 2.5 MiB gives 3, and
		// an unset length of -1 gives 0.
		return ((int) (this.length / 1048576L + (this.length % 1048576L <= 0L ? 0
				: 1)));
	}

	/**
	 * Gets the part size mb.
	 *
	 * @return the part size mb
	 */
	public final int getPartSizeMb() {
		return (int) (this.partSize / 1048576L);
	}

	/**
	 * Allocate checksums.
	 */
	private void allocateChecksums() {
		this.checksums = new String[this.getPartCount()];
	}

	/**
	 * Sets the checksum.
	 *
	 * @param string the string
	 * @param i the i
	 */
	public final void setChecksum(String string, int i) {
		if (this.checksums == null || this.checksums.length == 0)
			this.allocateChecksums();
		// i must be below getPartCount(), so length has to be set before any checksum is stored.
		this.checksums[i] = string;
	}

	/**
	 * Compute tree hash.
	 *
	 * @return the string
	 */
	public final String computeTreeHash() {
		try {
			LinkedList list = new LinkedList();
			// Without stored checksums the tree hash is taken over the whole source stream.
			if (this.checksums == null || this.checksums.length == 0)
				return ChecksumUtils
						.treeHash(this.getSource().getInputStream());
			int i = this.getPartCount();
			for (int partIndex = 0; partIndex < i; partIndex++) {
				int hashPartIndex = partIndex / this.getPartSizeMb();
				String string;
				// a missing checksum makes the whole tree hash unavailable
				if ((string = this.checksums[partIndex]) == null
						&& this.computePartHashes(hashPartIndex) == null)
					return null;
				if (string == null && (string = this.checksums[partIndex]) == null)
					return null;
					list.add(HexCodec
							.decode(string));
				
			}
			// Combines the per-chunk hashes, decoded from hex, in chunk order.
			return ChecksumUtils.treeHashOfChecksums(list);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Compute part hashes.
	 *
	 * @param i the i
	 * @return the list
	 */
	private List computePartHashes(int i) {
		RangeInputStream rangeStream = null;
		try {
			long fileLength;
			if ((fileLength = this.getSource().getLength()) == 0L)
				return new ArrayList();
			long numParts = fileLength / this.partSize
					+ (fileLength % this.partSize <= 0L ? 0 : 1);
			// Part i starts at i * partSize; 10 MiB of data in 4 MiB parts gives 3 parts, the last
			// holding 2 MiB.
			long startPos = (long) i * this.partSize;
			long partLength;
			if ((long) i < numParts - 1L)
				partLength = this.partSize;
			else {
				// the last part holds only the remainder, unless it is a full part
				if ((partLength = fileLength % this.partSize) == 0L)
					partLength = this.partSize;
			}
			rangeStream = new RangeInputStream(this.getSource().getInputStream(),
					startPos, partLength);
			TreeHashInputStream hashInputStream = new TreeHashInputStream(rangeStream);
			byte[] buffer = new byte[1024];
			// drain the stream so the checksums get computed
			while (hashInputStream.read(buffer, 0, buffer.length) != -1) {
			}
			hashInputStream.close();
			List list = hashInputStream
					.getChecksums();
			if (this.checksums == null || this.checksums.length == 0)
				this.allocateChecksums();
			// Each part's chunk checksums land at its MiB offset: with 4 MiB parts, part 2 fills
			// slots 8 to 11.
			int partSizeMb = this.getPartSizeMb();
			for (int chunk = 0; chunk < partSizeMb; chunk++) {
				if (chunk >= list.size()
						|| chunk + i * partSizeMb >= this.checksums.length)
					break;
				this.checksums[chunk + i * partSizeMb] = HexCodec
						.encode((byte[]) list.get(chunk));
			}
			// Closing hashInputStream already closed the range stream, so finally must not close
			// it again.
			rangeStream = null;
			return list;
		} catch (Exception exception) {
		} finally {
			if (rangeStream != null) {
				try {
					rangeStream.close();
				} catch (Exception exception) {
				}
			}
		}
		return null;
	}

	/**
	 * Method load.
	 *
	 * @param hashMap the hash map
	 */
	@Override
	protected final void load(HashMap hashMap) {
		super.load(hashMap);
		if (hashMap.containsKey("mus"))
			this.uploadState = ParamCodec.parseShort((String) hashMap
					.get("mus"), (short) 0);
		// Goes through setPartSize so stored sizes are rounded too; the -1 fallback ends as 1 MiB.
		if (hashMap.containsKey("mups"))
			this.setPartSize(ParamCodec.parseLong((String) hashMap
					.get("mups"), -1L));
		if (hashMap.containsKey("mul"))
			this.length = ParamCodec.parseLong((String) hashMap
					.get("mul"), -1L);
		if (hashMap.containsKey("mui"))
			this.uploadId = (String) hashMap.get("mui");
		// Must follow "mul": the checksum array is sized from length, and tokens beyond
		// getPartCount() are ignored.
		if (hashMap.containsKey("muc")) {
			String string;
			if ((string = (String) hashMap.get("muc")) != null) {
				// Empty fields are kept, so each checksum stays in its slot and a missing one is null.
				String[] tokens = string.split(";", -1);
				int i = this.getPartCount();
				for (int index = 0; index < i && index < tokens
						.length; index++)
					this.setChecksum(tokens[index].length() == 0 ? null : tokens[index],
							index);
			}
		}
	}

	/* (non-Javadoc)
	 * @see unnamed.OptionBase#serialize()
	 */
	@Override
	public final String serialize() {
		String string = super.serialize();
		if (string.length() > 0)
			string = string + ",";
		string = string + "mups=" + this.partSize;
		string = string + ",";
		string = string + "mul=" + this.length;
		string = string + ",";
		string = string + "mus=" + this.uploadState;
		if (this.uploadId != null)
			string = string + "," + "mui=" + this.uploadId;
		if (this.checksums != null && this.checksums.length > 0) {
			String joined = "";
			for (int i = 0; i < this.checksums.length; i++) {
				String checksum;
				// A null slot is written as an empty field between the ';' separators.
				if ((checksum = this.checksums[i]) != null)
					joined += checksum;
				if (i < this.checksums.length - 1)
					joined += ";";
			}
			string = string + "," + "muc" + "=" + joined;
		}
		return string;
	}
}
