/* Stand-in for the platform's BusinessViewService (com.galtanor.client.businessview.BusinessViewService, not part of this product). */
package com.galtanor.client.businessview;

import bof.BOFException;
import bof.oltp.FreeQueryModule;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the platform's business view service (not part of this product): a business view here
 * is a (temporary) text query over one data source: SQL text whose ^P_&lt;parameter id&gt;^ macros name the
 * parameters it uses. Views are session attributes of the state module, under their client id and
 * under "BusinessView:" + their BO id; a query report can be built from one
 * (ClientReportService.initFromBizView).
 */
public class BusinessViewService {

	private static final String BO_KEY = "BusinessView:";

	private static final BusinessViewService INSTANCE = new BusinessViewService();

	/** One business view: BO id, data source id and text query. */
	public static class BusinessView implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String boId;
		private final String dataSourceId;
		private String textQuery;

		BusinessView(String boId, String dataSourceId) {
			this.boId = boId;
			this.dataSourceId = dataSourceId;
		}

		public String getBoId() {
			return boId;
		}

		public String getDataSourceId() {
			return dataSourceId;
		}

		public String getTextQuery() {
			return textQuery;
		}
	}

	private BusinessViewService() {
	}

	public static BusinessViewService getInstance() {
		return INSTANCE;
	}

	private static IStateModule state() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	/** Opens a new view on data source dsId (every view here is temporary: it lives in the session); returns {clientId, boId}. */
	public Object[] createBusinessView(String dsId, boolean temporary) {
		String clientId = UUID.randomUUID().toString().replace("-", "");
		String boId = UUID.randomUUID().toString().replace("-", "");
		BusinessView view = new BusinessView(boId, dsId);
		state().setSessionAttribute(clientId, view);
		state().setSessionAttribute(BO_KEY + boId, view);
		return new Object[] {clientId, boId};
	}

	/** Sets the text query of the view opened under clientId. */
	public void setTextQueryValue(String clientId, String sql) {
		view(clientId).textQuery = sql;
	}

	public String getBOIdByClientId(String clientId) {
		return view(clientId).getBoId();
	}

	/** The open view with this BO id, or null. */
	public BusinessView getBusinessView(String boId) {
		Object o = boId == null ? null : state().getSessionAttribute(BO_KEY + boId);
		return o instanceof BusinessView ? (BusinessView) o : null;
	}

	/** Closes the view opened under clientId (nothing happens for an unknown id). */
	public void closeBusinessView(String clientId) {
		Object o = clientId == null ? null : state().getSessionAttribute(clientId);
		if (o instanceof BusinessView) {
			state().removeSessionAttribute(clientId);
			state().removeSessionAttribute(BO_KEY + ((BusinessView) o).getBoId());
		}
	}

	private static BusinessView view(String clientId) {
		Object o = clientId == null ? null : state().getSessionAttribute(clientId);
		if (!(o instanceof BusinessView)) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID).setDetail("no business view open under " + clientId);
		}
		return (BusinessView) o;
	}
}
