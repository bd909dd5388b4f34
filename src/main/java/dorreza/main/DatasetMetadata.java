/*
 * Holds a source id, a destination id and a datatype string with getters and setters; the fields
 * are package-private, so classes in dorreza.main can also read them directly.
 */
package dorreza.main;

public class DatasetMetadata {
	
	int sourceid;
	int destinationid;
	String datatype;
	
	public DatasetMetadata(int sourceid, int destinationid, String datatype) {
		this.sourceid=sourceid;
		this.destinationid=destinationid;
		this.datatype=datatype;
	}
	
	public int getSourceid() {
		return sourceid;
	}
	public void setSourceid(int sourceid) {
		this.sourceid = sourceid;
	}
	public int getDestinationid() {
		return destinationid;
	}
	public void setDestinationid(int destinationid) {
		this.destinationid = destinationid;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
	

}
