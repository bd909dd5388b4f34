/*
 * Builds minimal NIfTI-1 files for five voxel types, in both byte orders, plain and gzipped.
 * Nifti_Reader.load must return the same dimensions and calibrated voxel values for each. A file
 * with datatype 64 must be refused with IllegalArgumentException.
 */
package dorreza.nifti;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Nifti_ReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Writes a NIfTI-1 single file (gzipped if the name ends with .gz), data after a 4 byte extension
	public static void writeNifti(File file, boolean little, int datatype, int width, int height, int depth,
			double[] values) throws IOException {
		// Bytes per voxel are 1 for type 2, 2 for types 4 and 512, and 4 for every other type,
		// including 64.
		int bytes = datatype == 2 ? 1 : (datatype == 4 || datatype == 512) ? 2 : 4;
		// 352 is the 348-byte header plus the 4-byte extension field. The extension field stays
		// zero, like every unset header field, because a new ByteBuffer is zero-filled.
		ByteBuffer buffer = ByteBuffer.allocate(352 + values.length * bytes);
		buffer.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		// Header fields are written at their NIfTI-1 offsets: sizeof_hdr, dim[0..3], datatype,
		// bitpix, vox_offset and the single-file magic, whose fourth byte stays zero.
		buffer.putInt(0, 348);
		buffer.putShort(40, (short) 3);
		buffer.putShort(42, (short) width);
		buffer.putShort(44, (short) height);
		buffer.putShort(46, (short) depth);
		buffer.putShort(70, (short) datatype);
		buffer.putShort(72, (short) (bytes * 8));
		buffer.putFloat(108, 352f);
		buffer.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
		buffer.position(352);
		for (double v : values) {
			if (bytes == 1) buffer.put((byte) v);
			else if (bytes == 2) buffer.putShort((short) v);
			else if (datatype == 8) buffer.putInt((int) v);
			else buffer.putFloat((float) v);
		}
		OutputStream out = new FileOutputStream(file);
		// The whole buffer, header included, is compressed.
		if (file.getName().endsWith(".gz")) {
			out = new GZIPOutputStream(out);
		}
		out.write(buffer.array());
		out.close();
	}

	@Test
	public void readsByteOrdersAndDataTypes() throws IOException {
		int w = 3, h = 2, d = 4;
		int[] types = {2, 4, 512, 8, 16};
		String dir = folder.getRoot().getPath() + "/";
		for (int type : types) {
			// signed types get negative values, uint16 values above 32767
			double shift = type == 2 ? 0 : type == 512 ? 40000 : type == 16 ? -10.5 : -10;
			double[] values = new double[w * h * d];
			for (int i = 0; i < values.length; i++) {
				values[i] = i + shift;
			}
			// Each type is read back from four files, twenty files in all.
			for (boolean little : new boolean[] {true, false}) {
				for (String ext : new String[] {".nii", ".nii.gz"}) {
					String name = type + (little ? "_le" : "_be") + ext;
					writeNifti(new File(dir + name), little, type, w, h, d, values);
					ImagePlus image = new Nifti_Reader().load(dir, name);
					assertEquals(name, w, image.getWidth());
					assertEquals(name, h, image.getHeight());
					assertEquals(name, d, image.getStackSize());
					ImageStack stack = image.getImageStack();
					for (int z = 0; z < d; z++) {
						for (int y = 0; y < h; y++) {
							for (int x = 0; x < w; x++) {
								// getCValue maps the raw voxel through the image calibration, so
								// any offset the reader applies to signed data is undone. The
								// index puts x fastest, matching the write loop.
								double value = image.getCalibration().getCValue(stack.getVoxel(x, y, z));
								assertEquals(name, values[x + w * y + w * h * z], value, 1e-6);
							}
						}
					}
				}
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsUnhandledDataType() throws IOException {
		String dir = folder.getRoot().getPath() + "/";
		// datatype 64: 64-bit float
		writeNifti(new File(dir + "double.nii"), true, 64, 2, 2, 1, new double[8]); // 32 data bytes
		new Nifti_Reader().load(dir, "double.nii");
	}
}
