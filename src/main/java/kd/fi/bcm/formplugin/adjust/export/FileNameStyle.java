/*
 * Immutable holder of a file-style character, a number and a name, set once in the constructor and
 * read through getters.
 */
package kd.fi.bcm.formplugin.adjust.export;

public class FileNameStyle {
	private char fileStyle;
	private String number;
	private String name;
	public FileNameStyle(char fileStyle, String number, String name) {
		super();
		this.fileStyle = fileStyle;
		this.number = number;
		this.name = name;
	}
	public char getFileStyle() {
		return fileStyle;
	}
	public String getNumber() {
		return number;
	}
	public String getName() {
		return name;
	}
	
}
