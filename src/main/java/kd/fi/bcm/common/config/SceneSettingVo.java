/*
 * Serializable bean pairing a scene number with a string type, both null until set. Type codes are
 * strings, like the "2" held by CM053TypeEnum.EXCEPTION in this package.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;

/**
 * CM044 参数的情景设置：情景编码及设置类型
 */
public class SceneSettingVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sceneNumber;

	private String type;

	public String getSceneNumber() {
		return sceneNumber;
	}

	public void setSceneNumber(String sceneNumber) {
		this.sceneNumber = sceneNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
