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

	@Test
	public void processGalLineCountsTheCellsOnBrightSignal() throws IOException {
		File json = folder.newFile("cells.json");
		FileWriter writer = new FileWriter(json);
		// z 20 is slice 10; x and y are scaled by 1.25
		writer.write("[{\"x\":8,\"y\":8,\"z\":20,\"othertypes\":\"-1\"},{\"x\":24,\"y\":24,\"z\":20,\"othertypes\":\"3\"}]");
		writer.close();
		ImageStack stack = new ImageStack(48, 48);
		for (int z = 0; z < 105; z++) {
			ByteProcessor ip = new ByteProcessor(48, 48);
			ip.setValue(10);
			ip.fill();
			ip.setValue(200);
			ip.fillRect(10, 10, 16, 16);
			stack.addSlice(ip);
		}
		File lines = folder.newFolder("lines");
		IJ.saveAsTiff(new ImagePlus("line", stack), lines.getPath() + "/line.tif");

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new CellBodiesAcrossGalLines().processGalLine(lines.getPath() + "/", json.getPath());
		} finally {
			System.setOut(stdout);
		}
		// correct, excitatory, false positives, inhibitory, fraction correct
		String n = System.lineSeparator();
		assertTrue(printed.toString(), printed.toString().endsWith("1.0" + n + "1.0" + n + "0.0" + n + "1.0" + n + "1.0" + n));
	}
}
