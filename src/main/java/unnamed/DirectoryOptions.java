package unnamed;

/**
 * Options of a new remote directory. Glacier takes none, so callers pass null.
 */
public final class DirectoryOptions
{
}
