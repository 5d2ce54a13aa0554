/*
 * Background task that deletes removed extended-data rows and saves changed ones in one
 * transaction, reporting progress and a result message. It reads a serialized list of save infos,
 * a serialized set of ids to delete and a group type from its parameter map.
 */
package kd.fi.bcm.formplugin.standingbook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ExtStandingBookSaveTask extends AbstractTask {

	private static final Log LOG = LogFactory.getLog(ExtStandingBookSaveTask.class);

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		List<StbSaveComInfo> saveComInfos = (List<StbSaveComInfo>) ObjectSerialUtil.deSerializedBytes(map.get("saveComInfos").toString());
		Set<Long> deleteIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(map.get("delIds").toString());
		String groupType = map.get("groupType").toString();
		HashMap<String, Object> feedbackData = new HashMap<>();
		try (TXHandle tx = TX.required("ExtStandingBookSaveTask")) {
			try {
				if(!deleteIds.isEmpty()) {
					// The common group type deletes from bcm_extenddata, and every other type
					// deletes from bcm_extenddata_bus. The entity type is taken from a freshly
					// created empty object.
					String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
					DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), deleteIds.toArray());
				}
				int i = 0;
				for(StbSaveComInfo s : saveComInfos) {
					i++;
					ExtDataServiceHelper.saveData(s);
					// Progress is an integer percentage after each save; with 3 items it reports
					// 33, 66 and 100.
					this.feedbackProgress(100 * i / saveComInfos.size());
				}
				feedbackData.put("msg", "success");
			} catch (Exception e) {
				LOG.error("extStandingBook save error:", e);
				tx.markRollback();
				feedbackData.put("msg", e.getMessage());
			} finally {
				// Feedback is sent in every case, so the caller always receives either "success"
				// or the error text.
				feedbackCustomdata(feedbackData);
			}
		}
	}
}
