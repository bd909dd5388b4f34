package dorreza.main;

import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CellBodiesAcrossGalLinesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the printed tail: correct, excitatory, false positives, inhibitory, fraction correct
	private static final String N = System.lineSeparator();

	@Test
	public void processGalLineCountsTheCellsOnBrightSignal() throws IOException {
		// z 20 is slice 10; x and y are scaled by 1.25
		String printed = processGalLine("[{\"x\":8,\"y\":8,\"z\":20,\"othertypes\":\"-1\"},{\"x\":24,\"y\":24,\"z\":20,\"othertypes\":\"3\"}]", 0);
		assertTrue(printed, printed.endsWith("1.0" + N + "1.0" + N + "0.0" + N + "1.0" + N + "1.0" + N));
	}

	@Test
	public void processGalLineTakesACellBelowZ2FromTheFirstSlice() throws IOException {
		// z 1 halves to slice 0
		String printed = processGalLine("[{\"x\":8,\"y\":8,\"z\":1,\"othertypes\":\"-1\"}]", 0);
		assertTrue(printed, printed.endsWith("1.0" + N + "1.0" + N + "0.0" + N + "0.0" + N + "1.0" + N));
	}

	@Test
	public void processGalLineUsesTheOtsuThreshold() throws IOException {
		// the cell's box x 20..35 lies partly on the square of 120: mean 51; Otsu puts the threshold at 10, the default method at 85
		String printed = processGalLine("[{\"x\":16,\"y\":8,\"z\":20,\"othertypes\":\"-1\"}]", 120);
		assertTrue(printed, printed.endsWith("1.0" + N + "1.0" + N + "0.0" + N + "0.0" + N + "1.0" + N));
	}

	// every slice: background 10 and a 16 pixel square of 200 at (10, 10), or one of the given value there and one of 200 at (30, 30)
	private String processGalLine(String cells, int square) throws IOException {
		File json = folder.newFile("cells.json");
		FileWriter writer = new FileWriter(json);
		writer.write(cells);
		writer.close();
		ImageStack stack = new ImageStack(48, 48);
		// every slice is the same, so only a cell's x and y decide what signal it sits on
		for (int z = 0; z < 105; z++) {
			ByteProcessor ip = new ByteProcessor(48, 48);
			ip.setValue(10);
			ip.fill();
			// a square of 0 stands for the default: one square of 200 and no second one
			ip.setValue(square > 0 ? square : 200);
			ip.fillRect(10, 10, 16, 16);
			if (square > 0) {
				ip.setValue(200);
				ip.fillRect(30, 30, 16, 16);
			}
			stack.addSlice(ip);
		}
		File lines = folder.newFolder("lines");
		IJ.saveAsTiff(new ImagePlus("line", stack), lines.getPath() + "/line.tif");

		// stdout is swapped to catch the counts and restored in finally, so a failure never leaves
		// later output in this buffer
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// autoflush, so everything printed is in the buffer when it is read
		System.setOut(new PrintStream(printed, true));
		try {
			new CellBodiesAcrossGalLines().processGalLine(lines.getPath() + "/", json.getPath());
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}
}
