/*
 * Serializable, cloneable type with no fields or methods of its own.
 */
package bof.complexreport.web.schedule;

import java.io.Serializable;

public class ScheduleTrigger implements Serializable, Cloneable {





}
