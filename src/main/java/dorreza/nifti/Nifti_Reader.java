/*
 * Reads only the 348-byte NIfTI-1 header, whether the file is plain or gzip-compressed. From the
 * header it decides the byte order and takes the three dimensions, the data offset and the data
 * type. It then hands the file to ImageJ's raw FileOpener, which reads the voxels. A read failure
 * prints the error and returns null, while an unsupported data type throws.
 */
package dorreza.nifti;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.FileOpener;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * Reads a NIfTI-1 volume (.nii or .nii.gz) as an ImagePlus stack.
 */
public class Nifti_Reader {

	public ImagePlus load(String directory, String name) {
		// NIfTI-1 headers are always 348 bytes long.
		byte[] header = new byte[348];
		try (InputStream file = new FileInputStream(directory + name)) {
			InputStream in = file;
			// Compression is decided from the file name alone, not from the content.
			if (name.endsWith(".gz") || name.endsWith(".GZ")) {
				in = new GZIPInputStream(in);
			}
			DataInputStream din = new DataInputStream(in);
			// readFully throws EOFException on a file shorter than 348 bytes, which ends in the
			// catch block and a null return. Closing din also closes the streams underneath it.
			din.readFully(header);
			din.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// The sizeof_hdr field at offset 0 is 348 in the file's own byte order. If it does not
		// read as 348 in little-endian, the file is treated as big-endian.
		if (buffer.getInt(0) != 348) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		}
		FileInfo fi = new FileInfo();
		fi.fileFormat = FileInfo.RAW;
		fi.directory = directory;
		fi.fileName = name;
		fi.intelByteOrder = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		// dim[1], dim[2] and dim[3] sit at offsets 42, 44 and 46, right after dim[0] at 40.
		fi.width = buffer.getShort(42);
		fi.height = buffer.getShort(44);
		fi.nImages = buffer.getShort(46);
		// vox_offset is stored as a float. It is the position where the voxel data starts.
		fi.longOffset = (long) buffer.getFloat(108);
		// The datatype field at offset 70 uses the NIfTI codes: 2 for unsigned 8-bit, 4 for signed
		// 16-bit, 512 for unsigned 16-bit, 8 for signed 32-bit and 16 for 32-bit float.
		switch (buffer.getShort(70)) {
			case 2: fi.fileType = FileInfo.GRAY8; break;
			case 4: fi.fileType = FileInfo.GRAY16_SIGNED; break;
			case 512: fi.fileType = FileInfo.GRAY16_UNSIGNED; break;
			case 8: fi.fileType = FileInfo.GRAY32_INT; break;
			case 16: fi.fileType = FileInfo.GRAY32_FLOAT; break;
			default: throw new IllegalArgumentException("Unsupported NIfTI data type " + buffer.getShort(70) + " in " + name);
		}
		return new FileOpener(fi).openImage();
	}
}
