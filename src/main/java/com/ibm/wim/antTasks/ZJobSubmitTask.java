/*
 * Ant task that submits a local job file to a JES-capable FTP server and saves the returned job
 * ID. execute() connects, logs in, switches the server to JES mode, uploads the file, and then
 * checks the reply code after each step. It takes the job ID from the upload reply and writes it
 * as property job.id to a file beside the job. The setters must run before execute(), as Ant does
 * from the task's attributes.
 */
package com.ibm.wim.antTasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ZJobSubmitTask extends Task {

	private String ipAddress = "";
	private int portNumber = 0;
	private String tsoUserID = "";
	private String tsoPassword = "";
	private String jobPath = "";
	private String mvsDSN = "";

	public void setIpAddress(String ip) {
		this.ipAddress = ip;
	}

	public void setPortNumber(int port) {
		this.portNumber = port;
	}

	public void setTsoUserID(String tsoID) {
		this.tsoUserID = tsoID;
	}

	public void setTsoPassword(String tsoPwd) {
		this.tsoPassword = tsoPwd;
	}

	public void setJobPath(String job) {
		this.jobPath = job;
	}

	public void setMvsDSN(String dsn) {

		this.mvsDSN = dsn;
	}

	public void execute() throws BuildException {

		FTPClient ftp = new FTPClient();
		int reply = 0;

		try {

			// A port of 0, the field's default, means no port was given, so the standard FTP port
			// 21 is used.
			if (portNumber == 0) {
				ftp.connect(ipAddress, 21);
			} else {
				ftp.connect(ipAddress, portNumber);
			}

			// Commons Net reports a refused connection through the reply code rather than an
			// exception, so each step checks the code itself.
			reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {

				this.log("CONNECT failed. FTP Reply is : " + reply, Project.MSG_ERR);
				throw new Exception("CONNECT failed. FTP Reply is : " + reply);
			}

			ftp.login(tsoUserID, tsoPassword);

			reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {

				this.log("LOGIN failed. FTP Reply is : " + reply, Project.MSG_ERR);
				throw new Exception("LOGIN failed. FTP Reply is : " + reply);
			}

			// In JES mode the uploaded file is submitted as a job rather than stored as data.
			ftp.site("filetype=jes");
			reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {

				this.log("SITE failed. FTP Reply is : " + reply, Project.MSG_ERR);
				throw new Exception("SITE failed. FTP Reply is : " + reply);
			}
			// An empty name falls back to a quoted default under the user's ID; user ABC gives
			// 'ABC.TEST.JOB'.
			if (mvsDSN.matches("")) {
				mvsDSN = "'" + this.tsoUserID + ".TEST.JOB'";
			}

			FileInputStream jobIn = new FileInputStream(
					new File(this.jobPath));

			ftp.storeUniqueFile(this.mvsDSN, jobIn);

			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {

				this.log("PUT failed. FTP Reply is : " + reply, Project.MSG_ERR);
				throw new Exception("PUT failed. FTP Reply is : " + reply);
			}

			this.log(jobPath + " put on " + ipAddress);
			this.log(ftp.getReplyString());

			String[] responseBreakdown = ftp.getReplyStrings();
			// The job ID is the last space-separated word of the first reply line, so "250 ...
			// JOB00042" yields "JOB00042".
			String[] jesData = responseBreakdown[0].split(" ");

			Properties prop = new Properties();
			prop.setProperty("job.id", jesData[jesData.length - 1]);

			// The path is the job path plus ".props", so jobs/a.jcl gives jobs/a.jcl.props.
			FileOutputStream propsOut = new FileOutputStream(new File(this.jobPath + ".props"));

			prop.store(propsOut,
					"The property to be used to look up the submitted job");
			propsOut.close();

			this.log("JOBID written to jobPath.props");

			jobIn.close();
			ftp.logout();

		} catch (SocketException se) {

			throw new BuildException(se.getMessage());
		} catch (FTPConnectionClosedException fcce) {

			throw new BuildException(fcce.getMessage());
		} catch (FileNotFoundException fnfe) {

			throw new BuildException(fnfe.getMessage());
		} catch (IOException ioe) {

			throw new BuildException(ioe.getMessage());
		} catch (Exception e) {

			// Every failure ends up here or above as a BuildException carrying only the message,
			// which fails the build.
			throw new BuildException(e.getMessage());
		}
	}
}
