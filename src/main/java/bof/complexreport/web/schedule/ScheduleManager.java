/*
 * Keeps an ordered list of ScheduleTask entries and a saved-directory path, and reads and writes
 * them as a ScheduleManager XML element. That element holds one Attributes element carrying the
 * path and one ScheduleTask element per task, in list order. readXML replaces the task list but
 * keeps the previous path unless the XML supplies one.
 */
package bof.complexreport.web.schedule;

import bof.complexreport.base.BaseUtils;
import bof.complexreport.base.XMLFileManager;
import bof.complexreport.base.core.BaseXMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduleManager extends XMLFileManager {

	private String savedDirectoryPath = null;
	
	private List scheduleTaskList = new ArrayList();
	
	public ScheduleManager() {
		
	}

	public String getSavedDirectoryPath() {
		return savedDirectoryPath;
	}

	public void setSavedDirectoryPath(String savedDirectoryPath) {
		this.savedDirectoryPath = savedDirectoryPath;
	}
	
	public int getScheduleTaskCount() {
		return scheduleTaskList.size();
	}

	public ScheduleTask getScheduleTask(int index) {
		return (ScheduleTask) scheduleTaskList.get(index);
	}
	
	/**
	 * Replaces the task at index, which must already exist; the task count does not change.
	 */
	public void setScheduleTaskCount(int index, ScheduleTask scheduleTask) {
		scheduleTaskList.set(index, scheduleTask);
	}
	
	public void addScheduleTask(ScheduleTask scheduleTask) {
		scheduleTaskList.add(scheduleTask);
	}
	
	public void clearScheduleTasks() {
		scheduleTaskList.clear();
	}

	/**
	 * Clears the tasks first so that reading replaces them rather than appending. Each
	 * ScheduleTask child becomes a new task in document order. An Attributes child changes the
	 * path only when it carries savedDirectoryPath, and any other tags are ignored.
	 */
	public void readXML(Element element) {
		this.clearScheduleTasks();
		
        NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element tmpElem = (Element) node;
				String name = tmpElem.getTagName();
				
				if ("ScheduleTask".equals(name)) {
					ScheduleTask scheduleTask = new ScheduleTask();
					scheduleTask.readXML(tmpElem);
					this.addScheduleTask(scheduleTask);
				} else {
					String tmpVal = null;
					if ("Attributes".equals(name)) {
						if ((tmpVal = BaseUtils.getAttrValue(tmpElem, "savedDirectoryPath")) != null) {
							this.setSavedDirectoryPath(tmpVal);
						}
					}
				}
			}
		}
	}

	/**
	 * Attributes is always written, even without a path, as an empty element that readXML then
	 * skips. Tasks are written in list order, so a write followed by a read keeps their sequence.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<ScheduleManager>");
		{
			writer.print("<Attributes");
			if (savedDirectoryPath != null) {
				writer.print(" savedDirectoryPath=\"" + BaseXMLUtils.xmlAttrEncode(this.getSavedDirectoryPath()) + "\"");
			}
			writer.println(" />");
		}
		
		int scheduleTaskCount = this.getScheduleTaskCount();
		for (int i = 0; i < scheduleTaskCount; i++) {
			ScheduleTask scheduleTask = this.getScheduleTask(i);
			scheduleTask.writeXML(writer);
		}

		writer.println("</ScheduleManager>");
	}
}
