package fi.dallatra.ape;

import java.io.Serializable;

public class ID implements Serializable {
	public int Id;
	public String FullId;

	/**
	 * Sets Id to the event or cargo id and FullId to "job/id"
	 * @param job jobid
	 * @param eventid_or_lcargoid mandatory
	 */
	public ID(int job, int eventid_or_lcargoid) {
		  // For example, job 12 and id 7 give FullId "12/7".
		  Id=eventid_or_lcargoid;
		  FullId=String.format("%d/%d",job,eventid_or_lcargoid);
	  }
}
