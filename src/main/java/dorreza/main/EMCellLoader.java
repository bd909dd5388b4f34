/*
 * Reads a JSON list of cells, each an integer id with a flat x, y, z voxel array, and turns them
 * into 2000 by 1400 by 518 outputs. processCells and processCellsColor paint voxels into one
 * stack. processEMCells, the path main runs, groups each cell's voxels into one polygon per
 * flipped slice, then writes a binary polygon file and a PNG for each slice.
 */
package dorreza.main;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Polygon;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMCellLoader {
	
	public static void main(String[] args) throws IOException {
		
		
		EMCellLoader cellLoader=new EMCellLoader();
		String fileName="D:\\ZIB_DATA\\EM\\EM_data\\Cells_test.json";
		String outLabel="D:\\ZIB_DATA\\EM\\EM_Atlas\\labels\\";
		String outPath="D:\\ZIB_DATA\\EM\\EM_Atlas\\binary\\";
		
		cellLoader.processEMCells(fileName,outLabel,outPath);
	}
	
	public void processCells(String fileName) {
		
		
		List<EMCell> cells=loadRoiJson(fileName);
		int width=2000;
		int height=1400;
		int depth=518;
		ImageStack imagenew = new ImageStack(width, height); 	
		for (int i=1;i<=depth;i++) {
			ImageProcessor ip = new ByteProcessor(width,height);
	        imagenew.addSlice(ip);
		}
		
		for(EMCell cell:cells) {
			System.out.println(cell.getId());
			int id=cell.getId();
			int[] voxels=cell.getVoxels();
			// Voxels are consecutive x, y, z triples, and the integer division drops an incomplete
			// trailing triple. z is used directly as the 1-based slice index, so it must lie in 1
			// to 518.
			for(int i=0;i<voxels.length/3;i++) {
				int x=voxels[3*i];
				int y=voxels[(3*i)+1];
				int z=voxels[(3*i)+2];
				ImageProcessor ip = imagenew.getProcessor(z);
				ip.set(x,y,255);
				
			}
			
		}
		IJ.save(new ImagePlus("test",imagenew), "D:\\ZIB_DATA\\EM\\binary_seg1.tif");
		
	}
	
	public void processEMCells(String fileName,String outLabel,String outPath) throws IOException {
		List<EMCell> cells=loadRoiJson(fileName);
		int width=2000;
		int height=1400;
		int depth=518;
		
		// Every slice from 1 to depth gets an empty list up front, so slices without cells still
		// get output files and the lookup below finds a list for any flipped z in that range.
		Map<Integer,List<PolygonEM>> sliceMap=new HashMap<Integer, List<PolygonEM>>();
	
		for (int i=1;i<=depth;i++) {
			List<PolygonEM> roisList=new ArrayList<PolygonEM>();
			sliceMap.put(i, roisList);
		}
		
		for(EMCell cell:cells) {
			System.out.println(cell.getId());
			int id=cell.getId();
			int[] voxels=cell.getVoxels();
			Map<Integer,PolygonEM> cellsMap=convertVoxelsRoi(id,voxels);
			
			for(Integer key:cellsMap.keySet()) {
				PolygonEM pol=cellsMap.get(key);
				System.out.println(key);
				List<PolygonEM> roisList=sliceMap.get(key);
				roisList.add(pol);
			}
			
			
		}
		
		for(Integer key:sliceMap.keySet()) {
			List<PolygonEM> roisList=sliceMap.get(key);
			String outputfile=outPath+"//"+key;
			String outname=outLabel+"//"+key;
			
			
			writePolygons(outputfile,roisList);
			createImage(roisList, width, height, outname);
		}
	}

	private void createImage(List<PolygonEM> roisList, int width, int height, String outname) {
			ImageProcessor ip = new ColorProcessor(width, height);
			for(int i=0;i<roisList.size();i++) {
				PolygonEM polygon=roisList.get(i);
				Roi roi=new PolygonRoi(polygon.getPolygon(), Roi.POLYLINE);
				// The cell id is split into bytes to pick the fill colour: the lowest byte is red,
				// then green, blue and alpha, so id 0x00030201 gives r=1, g=2, b=3, a=0.
				int rgba=polygon.getId();
				int r=(rgba )&0xFF ;
			    int g=(rgba >> 8)&0xFF ;
			    int b=(rgba >> 16)&0xFF ;
			    int a=(rgba >> 24)&0xFF ;
			    ip.setColor(new Color(r,g,b,a));
			    ip.setLineWidth(2);
			    ip.fill(roi);
			}
		    
		    
		    ImagePlus image = new ImagePlus("test", ip);
		    IJ.save(image, outname+".png");
	}

	/**
	 * Builds, for one cell, a map from flipped slice number to one polygon tagged with the cell
	 * id. Each voxel on that slice is appended as a vertex in array order, so the polygon's shape
	 * depends on that order.
	 */
	public Map<Integer,PolygonEM> convertVoxelsRoi(int id,int[] voxels){
		
		Map<Integer,PolygonEM> roiMap=new HashMap<Integer,PolygonEM>();
		for(int i=0;i<voxels.length/3;i++) {
			int x=voxels[3*i];
			int y=voxels[(3*i)+1];
			// Flips the z axis: voxel z 1 maps to slice 518 and z 518 maps to slice 1.
			int z=519-voxels[(3*i)+2];
			
			if(roiMap.containsKey(z)) {
				PolygonEM polygonEM=roiMap.get(z);
				Polygon polygon=polygonEM.getPolygon();
				polygon.addPoint(x, y);
			}
			else {
				Polygon polygon=new Polygon();
				
				polygon.addPoint(x, y);
				PolygonEM poly=new PolygonEM(polygon, id);
				
				roiMap.put(z, poly);
			}
			
			
			
			
		}
		return roiMap;
		
	}
	
	public void writePolygons(String outputfile,List<PolygonEM> roisList) throws IOException {
		
		// Layout, all little-endian 4-byte ints written through ByteBuffer: the polygon count N,
		// then N offsets, then for each polygon its id followed by its x, y pairs.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputfile)));
        ByteBuffer faceOut = ByteBuffer.allocate(4); 
		faceOut.order(ByteOrder.LITTLE_ENDIAN);
		
		faceOut.putInt(roisList.size());
		out.write(faceOut.array());
		// Offsets count ints from the file start: the first polygon follows the count and the N
		// offsets, and each polygon takes 1 + 2 * npoints ints. With two polygons of 3 and 4
		// points the offsets are 3 and 10.
		int count=(roisList.size()+1);
		for(int i=0;i<roisList.size();i++) {
			PolygonEM polygon=roisList.get(i);
			Roi roi=new PolygonRoi(polygon.getPolygon(), Roi.POLYLINE);
			ByteBuffer faceOut1 = ByteBuffer.allocate(4); 
			faceOut1.order(ByteOrder.LITTLE_ENDIAN);
			faceOut1.putInt(count);
			out.write(faceOut1.array());
			Polygon p=roi.getPolygon();
			int npoints=p.npoints*2;
			count=count+npoints+1;
		}
		// This pass must keep the first pass's order so each offset points at its own record.
		for(int i=0;i<roisList.size();i++) {
			PolygonEM polygon=roisList.get(i);
			Roi roi=new PolygonRoi(polygon.getPolygon(), Roi.POLYLINE);
			Polygon p=roi.getPolygon();
			
			int npoints=p.npoints;
			int[] xpoints=p.xpoints;
			int[] ypoints=p.ypoints;
			ByteBuffer faceP = ByteBuffer.allocate(4); 
			faceP.order(ByteOrder.LITTLE_ENDIAN);
			faceP.putInt(polygon.getId());
			out.write(faceP.array());
			for(int k=0;k<npoints;k++) {
				int x=xpoints[k];
				int y=ypoints[k];
				
				ByteBuffer face = ByteBuffer.allocate(4*2); 
				face.order(ByteOrder.LITTLE_ENDIAN);
				face.putInt(x);
				face.putInt(y);
				out.write(face.array());
			}
			
			
		}
		
		out.close();
	}
	
	
	public void processCellsColor(String fileName) {
		
		
		List<EMCell> cells=loadRoiJson(fileName);
		int width=2000;
		int height=1400;
		int depth=518;
		ImageStack imagenew = new ImageStack(width, height); 	
		for (int i=1;i<=depth;i++) {
			ImageProcessor ip = new ColorProcessor(width,height);
	        imagenew.addSlice(ip);
		}
		
		for(EMCell cell:cells) {
			System.out.println(cell.getId());
			// color reassembles the same bytes in the same positions, so it equals the id; the id
			// itself is stored as the pixel value.
			int rgba=cell.getId();
			int r=(rgba )&0xFF ;
		    int g=(rgba >> 8)&0xFF ;
		    int b=(rgba >> 16)&0xFF ;
		    int a=(rgba >> 24)&0xFF ;
		    
		    int color = a << 24 | b << 16 | g << 8 | r;
		    System.out.println(color);
		    
			int[] voxels=cell.getVoxels();
			for(int i=0;i<voxels.length/3;i++) {
				int x=voxels[3*i];
				int y=voxels[(3*i)+1];
				int z=voxels[(3*i)+2];
				ImageProcessor ip = imagenew.getProcessor(z);
				ip.set(x,y,rgba);
				
			}
			
		}
		IJ.save(new ImagePlus("test",imagenew), "D:\\ZIB_DATA\\EM\\EM_data\\binary_seg.tif");
		
	}

	/**
	 * Deserialises the whole file as a list of EMCell with Jackson; any read or mapping failure is
	 * printed and then raised as an IllegalArgumentException naming the file, so callers never
	 * receive null.
	 */
	public List<EMCell> loadRoiJson(String fileName){
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			File projectFile=new File(fileName);
			
			List<EMCell> cellrois=mapper.readValue(projectFile,new TypeReference<List<EMCell>>() {});

			return cellrois;
		
		} catch (UnrecognizedPropertyException e) {
			e.printStackTrace();
		}catch (JsonGenerationException e) {
			e.printStackTrace();
		}catch (JsonMappingException  e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException("could not read the cells file " + fileName);
	}
}
