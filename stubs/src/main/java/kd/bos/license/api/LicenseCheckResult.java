// Stand-in for the platform's LicenseCheckResult (kd.bos.license.api): whether a licence was granted, with the message.
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Boolean hasLicense;

	private final String msg;

	public LicenseCheckResult(boolean hasLicense, String msg) {
		this.hasLicense = hasLicense;
		this.msg = msg;
	}

	public Boolean getHasLicense() {
		return hasLicense;
	}

	public String getMsg() {
		return msg;
	}

	/** The message window to show instead of the refused form. */
	public String getCancelFormShowParameter() {
		return msg;
	}
}
