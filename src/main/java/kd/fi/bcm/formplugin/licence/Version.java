/*
 * Plain holder for a released version's id, product number, version string and upgrade time;
 * equality ignores the time.
 */
package kd.fi.bcm.formplugin.licence;

import java.util.Date;
import java.util.Objects;

/**
 * 发布版本信息：产品编码、版本号、升级时间
 */
public class Version {

	private String id;
	private String productNumber;
	private String version;
	private Date upgradeTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getUpgradeTime() {
		return upgradeTime;
	}

	public void setUpgradeTime(Date upgradeTime) {
		this.upgradeTime = upgradeTime;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use id, productNumber and version only, so two records that differ
		// only in upgradeTime are equal and hash alike.
		if (this == o)
			return true;
		// instanceof also accepts subclasses of Version.
		if (!(o instanceof Version))
			return false;
		Version other = (Version) o;
		return Objects.equals(id, other.id) && Objects.equals(productNumber, other.productNumber)
				&& Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, productNumber, version);
	}
}
