// Stand-in for the platform's AppInfo (kd.bos.entity): an application's id and number; in the stand-in the id is the number.
package kd.bos.entity;

public class AppInfo {

	private final String id;

	private final String number;

	public AppInfo(String id, String number) {
		this.id = id;
		this.number = number;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
