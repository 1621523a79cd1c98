package quararix.freequery.client.simplereport;

import java.util.List;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStorePool;
import quararix.state.IStateModule;
import quararix.util.UUIDGenerator;

/**
 * The simple (list) reports of the session: each is kept in the session under its client id.
 */
public class ClientReportService implements IModule {

	private static final ClientReportService instance = new ClientReportService();

	public static ClientReportService getInstance() {
		return instance;
	}

	public void activate() {
	}

	private IStateModule state() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	/**
	 * A new, empty report, kept in the session under a new client id.
	 */
	public ClientReportView createSimpleReport() {
		// Every call makes a new client id of the form "REPORT." followed by a UUID.
		SimpleReportBO report = new SimpleReportBO("REPORT." + UUIDGenerator.generate());
		state().setSessionAttribute(report.getClientId(), report);
		return new ClientReportView(report.getClientId());
	}

	/**
	 * Makes the report (by client id) show the business view (by id, as the session or the pool
	 * of views keeps it).
	 */
	public void initFromBizViewInternal(String reportId, String bizViewId) {
		// A view in neither the session nor the pool fails with BUSINESSVIEW_VIEW_DELETED.
		BusinessViewBO view = MetaDataRuntimeContext.getInstance().searchBusinessView(bizViewId);
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED).setDetail(bizViewId);
		report(reportId).initFromBizView(view);
	}

	/**
	 * Switches the report's grand total on: the row after the others holds the sums of the fields
	 * (by the id of the report field or of the field it shows); an empty list switches it off.
	 */
	public void setTotal(String reportId, List<String> fieldIds) {
		SimpleReportBO report = report(reportId);
		SubtotalSetting total = new SubtotalSetting();
		for (ReportField f : report.getAllFields()) {
			// Matches by the report field's id or by the id of the field it shows, so report field
			// "R1" showing "F9" is summed for either "R1" or "F9". Each report field is added at
			// most once, and a null list throws.
			if (fieldIds.contains(f.getId()) || fieldIds.contains(f.getRefId()))
				total.getYAxis().add(new SubtotalFieldDefine(f.getId(), AggregateMethod.SUM));
		}
		// When nothing matched, including a list of unknown ids only, the setting becomes null and
		// the total is off.
		report.setSubtotalSetting(total.getYAxis().isEmpty() ? null : total);
	}

	/**
	 * Ends the report's query: the results pooled for its view are let go and the report leaves
	 * the session.
	 */
	public void closeQuery(String reportId) {
		Object report = state().getSessionAttribute(reportId);
		// Pooled results are released only for a report that has a view, but whatever is kept
		// under the id still leaves the session.
		if (report instanceof SimpleReportBO && ((SimpleReportBO) report).getBusinessViewId() != null)
			DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(((SimpleReportBO) report).getBusinessViewId());
		state().removeSessionAttribute(reportId);
	}

	private SimpleReportBO report(String reportId) {
		// A missing entry, or one that is not a simple report, fails with REPORT_NOT_EXIST.
		Object report = state().getSessionAttribute(reportId);
		if (!(report instanceof SimpleReportBO))
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(reportId);
		return (SimpleReportBO) report;
	}
}
