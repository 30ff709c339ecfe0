/*
 * An Ant task that looks up the return code of a submitted job over FTP. It connects to the
 * configured host and port, logs in, switches the session to JES mode, and lists the job queue
 * through the JobsQueueParser. It then logs the first listed job whose ID matches jobID. Every
 * failure ends the build with a BuildException.
 */
package com.ibm.wim.antTasks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ZJobRCTask extends Task {

private String ipAddress = "";
/**
 * Zero, the default, makes execute connect on the standard FTP port 21.
 */
private int portNumber = 0;
private String tsoUserID = "";
private String tsoPassword = "";
/**
 * Used as a regular expression in execute, so the whole job ID must match and any regex characters
 * in it are interpreted.
 */
private String jobID = "";

public ZJobRCTask() {
	super();
}

public void setIpAddress(final String _ipAddress) {
	this.ipAddress = _ipAddress;
}

public void setPortNumber(final int _portNumber) {
	this.portNumber = _portNumber;
}

public void setTsoUserID(final String _tsoUserID) {
	this.tsoUserID = _tsoUserID;
}

public void setTsoPassword(final String _tsoPassword) {
	this.tsoPassword = _tsoPassword;
}

public void setJobID(final String _jobID) {
	this.jobID = _jobID;
}

public void execute() throws BuildException {

	FTPClient ftpClient = new FTPClient();
	// Passing the parser's class name as the system key makes the client use JobsQueueParser for
	// listings, which is why execute can cast each entry to SubmittedJob.
	FTPClientConfig fConf = new FTPClientConfig("com.ibm.wim.antTasks.JobsQueueParser");
	ftpClient.configure(fConf);
	
	int reply = 0; // FTP reply code
	try {
		if(this.portNumber == 0) {
			ftpClient.connect(this.ipAddress, 21);
		} else {
			ftpClient.connect(this.ipAddress, this.portNumber);
		}
		
		reply = ftpClient.getReplyCode();
		// Only 2xx replies pass; any other reply is logged and thrown, and the generic catch below
		// turns it into a BuildException.
		if (!FTPReply.isPositiveCompletion(reply)) {
			log("CONNECT failed. FTP Reply is : "+reply, Project.MSG_ERR);
			throw new Exception("CONNECT failed. FTP Reply is : "+reply);
		}
		
		ftpClient.login(this.tsoUserID, this.tsoPassword);
		reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			log("LOGIN failed. FTP Reply is : "+reply, Project.MSG_ERR);
			throw new Exception("LOGIN failed. FTP Reply is : "+reply);
		}
		
		// Without this SITE command the listing below would show data sets instead of job queue
		// lines.
		ftpClient.site("filetype=jes");
		reply = ftpClient.getReplyCode();
		if(!FTPReply.isPositiveCompletion(reply)) {
			log("SITE failed. FTP Reply is : "+reply, Project.MSG_ERR);
			throw new Exception("SITE failed. FTP Reply is : "+reply);
		}
		
		// retrieve the job's return code using the custom parser created for this purpose
		FTPFile[] jobsList = ftpClient.listFiles("*");
		for (int i=0; i < jobsList.length; i++) {
			SubmittedJob job = (SubmittedJob)jobsList[i];
			// Only the first match is logged. If nothing matches, nothing is logged and the task
			// still succeeds.
			if(job.getJobID().matches(jobID)) {
				log(job.getJobName()+" "+job.getJobID()+" completed with "+job.getJobRC());
				break;
			}
		}
		
		ftpClient.logout();
		
	} catch (SocketException se) {
		throw new BuildException(se.getMessage());
	} catch(FTPConnectionClosedException fcce) {
		throw new BuildException(fcce.getMessage());
	} catch (FileNotFoundException fnfe) {
		throw new BuildException(fnfe.getMessage());
	} catch (IOException ioe) {
		throw new BuildException(ioe.getMessage());
	} catch (Exception e) {
		// Checked failures from the reply checks end up here and lose everything but their
		// message.
		throw new BuildException(e.getMessage());
	}
}

}
