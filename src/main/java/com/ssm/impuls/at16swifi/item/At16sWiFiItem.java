/*
 * Holds one port pin's settings: its position, pin name, mode text, mode index and a file name;
 * only the mode and the mode index can change after construction.
 */
package com.ssm.impuls.at16swifi.item;

public class At16sWiFiItem {
	String portpin;
	String mode;
	String mode_index;
	String fileName;
	int index;
	
	public At16sWiFiItem(int index, String portpin, 
							 			 String mode_index, String mode, String fileName) {
		this.portpin  = portpin;
		this.mode     = mode;
		this.fileName = fileName;
		this.mode_index = mode_index;
		this.index = index;
	}
	
	public int getIndex() {return index;}
	
	public void setModeIndex(String s){this.mode_index=s;}
	public String getModeIndex(){return this.mode_index;}
	
	public String getPortPin(){return this.portpin;}

	public String getMode(){return this.mode;}
	public void setMode(String s){this.mode=s;}
	
	public String getFileName(){return this.fileName;}
	
	/**
	 * True only for mode index "5" or "6". A null mode index throws NullPointerException here.
	 */
	public boolean isPWM() {
		return getModeIndex().equals("5") || 
							getModeIndex().equals("6") ;
	}
}
