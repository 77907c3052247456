/*
 * Loads a whole file into memory by copying it through a 4 KB buffer; the stream is closed whether
 * the read succeeds or throws.
 */
package com.normevia.heart.util.i6update;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a downloaded firmware file whole.
 */
public final class FirmwareFileReader {
	private FirmwareFileReader() {
	}

	public static byte[] readBytes(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 only at end of file; a short read just copies fewer bytes on that
			// pass.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
