// Stand-in for the platform's HasPermDimObjResult (kd.bos.permission.api): the data objects (e.g. models) a user has a permission on, or all of them.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResult {

	private final boolean allDimObjPerm;

	private final List<Long> hasPermDimObjs;

	public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
		this.allDimObjPerm = allDimObjPerm;
		this.hasPermDimObjs = hasPermDimObjs == null ? new ArrayList<>(0) : hasPermDimObjs;
	}

	public boolean hasAllDimObjPerm() {
		return allDimObjPerm;
	}

	public List<Long> getHasPermDimObjs() {
		return hasPermDimObjs;
	}
}
