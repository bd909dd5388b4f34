/*
 * Jackson data bean with two string properties; null properties are left out when written, and
 * unknown JSON properties are ignored when read.
 */
package dorreza.main;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MeceNames {

	String name;
	/**
	 * Jackson derives the property name "mece_name" from getMece_name, so it matches a JSON key
	 * spelled the same way.
	 */
	String mece_name;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMece_name() {
		return mece_name;
	}
	public void setMece_name(String mece_name) {
		this.mece_name = mece_name;
	}
}
