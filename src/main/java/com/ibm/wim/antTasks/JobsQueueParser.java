package com.ibm.wim.antTasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;

/*
 * JobsQueueParser custom FTPFileEntryParser
 * Used by ZJobRCTask to figure out the return code for a submitted job after it has completed executing
 */

public class JobsQueueParser implements FTPFileEntryParser {

/**
 * Returns null for a listing line with fewer than six whitespace-separated fields.
 */
public FTPFile parseFTPEntry(String listing) {
	
	SubmittedJob job = new SubmittedJob();
	String[] jobListParts = listing.split("\\s+");	
	if(jobListParts.length < 6) return null; // a job still queued or running has no return code yet, so it is skipped
	
	job.setJobName(jobListParts[0]);
	job.setJobID(jobListParts[1]);
	String remainder = ""; 
	
	// A parenthesised code such as (JCL error) is broken in two by the whitespace split, so the
	// later fields are joined without spaces and cut at the first ")".
	if(jobListParts[5].startsWith("(")) {
		for(int i=6; i < jobListParts.length; i++)
			remainder += jobListParts[i];
	} 
	
	String[] moreParts = remainder.split(Pattern.quote(")"));
	
	// For example, "(JCL" and "error)3spoolfiles" give "(JCL error)". Otherwise field 5 is taken
	// as it is, e.g. RC=0000.
	job.setJobRC(jobListParts[5].startsWith("(") ? jobListParts[5]+" "+moreParts[0] + ")" : jobListParts[5]);	
	return job;
}

  // drops the listing's header line and TSO user entries before parsing
public List<String> preParse(List<String> jobsList) {
	
	for(Iterator<String> it = jobsList.iterator(); it.hasNext(); ) {
		String jobsListItem = it.next();
		String[] jobsListItemParts = jobsListItem.split("\\s+");
		if(jobsListItemParts[0].matches("JOBNAME") || jobsListItemParts[1].startsWith("TSU")) { // remove jobs whose ID starts with TSU
			it.remove();
		}
			
	}
	
	return jobsList;
}

/**
 * Reads one listing line per entry. Null ends the listing.
 */
public String readNextEntry(BufferedReader br) throws IOException {
	return br.readLine();
}

}
