/*
 * Holds the name, ID and return code that the JES listing parser extracts from one queue line,
 * typed as an FTPFile so FTP listings can return it.
 */
package com.ibm.wim.antTasks;

import org.apache.commons.net.ftp.FTPFile;

public class SubmittedJob extends FTPFile {
	
private static final long serialVersionUID = 1L;
/**
 * All three fields stay empty strings until a setter runs.
 */
private String jobName = "";
private String jobID = "";
private String jobRC = "";
	
public SubmittedJob() {
	super();
}

public void setJobName(String _jobName) {
	this.jobName = _jobName;
}

public void setJobID(String _jobID) {
	this.jobID = _jobID;
}

public void setJobRC(String _jobRC) {
	this.jobRC = _jobRC;
}

public String getJobName() {
	return this.jobName;
}

public String getJobID() {
	return this.jobID;
}

public String getJobRC() {
	return this.jobRC;
}

}
