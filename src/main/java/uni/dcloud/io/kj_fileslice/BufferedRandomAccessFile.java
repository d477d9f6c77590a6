package uni.dcloud.io.kj_fileslice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file that FileSliceModule reads the original from and writes each slice with.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		// Adds no buffer of its own; every read and write is plain RandomAccessFile.
		super(file, mode);
	}
}
