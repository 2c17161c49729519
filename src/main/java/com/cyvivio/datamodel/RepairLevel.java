package com.cyvivio.datamodel;

/**
 * Three repair states; toString returns the display text, so CHECKING prints as "CHECKING...".
 */
public enum RepairLevel {

	CHECKING("CHECKING..."), OK("OK"), ERROR("ERROR");
	
	 private final String text;

	    RepairLevel(String message) {
	        this.text = message;
	    }
	@Override
	public String toString(){
		return text; 
	}
}
