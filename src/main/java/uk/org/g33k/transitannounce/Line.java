/*
 * Mutable record of a transit line's code, name, alert text and parent code.
 */
package uk.org.g33k.transitannounce;

public class Line {
	public String code;
	public String name;
	/**
	 * Null means the line has no current alert.
	 */
	public String alert;
	/**
	 * Null marks a root line; otherwise holds another line's code.
	 */
	public String parentCode;
	
	public  Line(String code, String name) {
		this.code = code;
		this.name = name;
	}
}
