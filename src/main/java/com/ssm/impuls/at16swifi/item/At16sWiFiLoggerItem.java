/*
 * Records one logged packet with its time value and a flag; every access is synchronized, so
 * threads see each other's updates.
 */
package com.ssm.impuls.at16swifi.item;

public class At16sWiFiLoggerItem {
	String packet;
	long   time;
	boolean isAndroid;
	/**
	 * Goes through the setters, so the first values are also written under the object's lock.
	 */
	public At16sWiFiLoggerItem(String packet, long time, boolean isAndroid) {
		setPacket(packet);
		setTime(time);
		setIsAndroid(isAndroid);
	}
	
	public synchronized String getPacket() {return packet;}
	public synchronized void setPacket(String packet) {this.packet = packet;}
	public synchronized long getTime() {return time;}
	public synchronized void setTime(long time) {this.time = time;}
	
	public synchronized boolean isAndroid() {return isAndroid;}
	public synchronized void setIsAndroid(boolean isAndroid) {this.isAndroid = isAndroid;}
}
