/*
 * Keeps one manager per string key and offers search, save and delete of allowed-error records
 * through the DAO from ManageDAOFactory, which it fetches again on each call. Saving is an upsert:
 * a record with no id first gets a generated id and is inserted, then the stored row is looked up
 * by id and is either inserted (when none is found) or overwritten field by field and updated.
 * Deletion removes each listed record by its id.
 */
package com.galtanor.managereport.allowerror;

import bof.managereport.repository.AllowError;
import bof.managereport.repository.AllowErrorDAO;
import bof.managereport.repository.ManageDAOFactory;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllowErrorManager {
	
	
	
	/**
	 * Registry behind getInstance; entries are only ever added, so the same key always yields the
	 * same instance.
	 */
	private static Map<String,AllowErrorManager> allowErrorMap = new HashMap<String,AllowErrorManager>();
	
	
	private AllowErrorManager(){
		
	}
	
	
	
	public static AllowErrorManager getInstance(String key){
		AllowErrorManager allowErrorManager = allowErrorMap.get(key);
		if(allowErrorManager == null){
			allowErrorManager = new AllowErrorManager();
			allowErrorMap.put(key, allowErrorManager);
		}
		
		return allowErrorManager;
	}
	
	
	public List<AllowError> getSearchResult(AllowError allowError){
		AllowErrorDAO  allowErrorDAO = ManageDAOFactory.getAllowErrorDAO();
		List<AllowError> list = allowErrorDAO.getAllowErrorListByObj(allowError);
		
		return list;
	}
	
	
	public AllowError  saveAllowError(AllowError allowError){
		AllowErrorDAO  allowErrorDAO = ManageDAOFactory.getAllowErrorDAO();
		if(StringUtil.isNullOrEmpty(allowError.getId())){
			allowError.setId(UUIDGenerator.generate());
			allowErrorDAO.save(allowError);
		}
		
		// For a supplied id that matches no stored row this is null, and the record is then
		// inserted as given, keeping its id.
		AllowError allowErrors = allowErrorDAO.getInfoById(allowError.getId());
		
		if(allowErrors==null){
			allowErrorDAO.save(allowError);
			return allowError;
			
		}
		allowErrors.setReportid(allowError.getReportid());
		allowErrors.setReportname(allowError.getReportname());
		allowErrors.setMetric(allowError.getMetric());
		allowErrors.setAttribute(allowError.getAttribute());
		allowErrors.setDepartment(allowError.getDepartment());
		allowErrors.setCurrency(allowError.getCurrency());
		allowErrors.setInterval(allowError.getInterval());
		allowErrors.setType(allowError.getType());
		allowErrors.setTime(allowError.getTime());
		allowErrors.setAllowerror(allowError.getAllowerror());
		
		
		// For the GLOBAL type the report id and name copied just above are cleared, but only on
		// this update path; the insert path keeps whatever the caller sent.
		if(allowError.getType() == AllowErrorType.GLOBAL){
			allowErrors.setReportid(null);
			allowErrors.setReportname(null);
		}
		
		allowErrorDAO.update(allowErrors);
		return allowErrors;
	}
	
	
	
	
	public void deleteAllowError(List<AllowError> allowErrorList){
		AllowErrorDAO  allowErrorDAO = ManageDAOFactory.getAllowErrorDAO();
		
		for(AllowError allowError: allowErrorList){
			allowErrorDAO.delById(allowError.getId());
		}
	}
}
