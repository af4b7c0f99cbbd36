package library.fs;

/**
 * The file system that a FilePtr belongs to.
 */
public class FileSystem {
}
