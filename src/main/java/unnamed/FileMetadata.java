package unnamed;

/**
 * Metadata of a remote file. Glacier keeps none, so callers pass null.
 */
public final class FileMetadata
{
}
