/*
 * Runs targets of example/build.xml through Ant against a JesFtpServer on a free loopback port,
 * started before and closed after each test, and checks the props file or log the build leaves.
 * The job file is copied into a temporary folder first, so the props file written beside it stays
 * there.
 */
package com.ibm.wim.antTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zos.JesFtpServer;

public class ZJobTasksTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JesFtpServer server;
	private File job;

	@Before
	public void start() throws IOException {
		// Port 0 takes a free port, and getPort later hands the chosen one to the build as
		// zos.port.
		server = new JesFtpServer(0, "IBMUSER", "SECRET");
		server.start();
		job = new File(folder.getRoot(), "hello.jcl");
		Files.copy(new File("example/hello.jcl").toPath(), job.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	/** Runs a target of example/build.xml against the stand-in, as a user's build does, and returns its log. */
	private String runExample(String target, String password) {
		Project project = new Project();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		// INFO level is enough for the rc target's return-code line to reach the captured log.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.init();
		// These are set as user properties before configureProject, so property definitions in
		// build.xml cannot replace the port, password or job path.
		project.setUserProperty("zos.port", String.valueOf(server.getPort()));
		project.setUserProperty("zos.password", password);
		project.setUserProperty("job", job.getPath());
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		project.executeTarget(target);
		return log.toString();
	}

	@Test
	public void submitWritesTheJobIdToProps() throws IOException {
		runExample("submit", "SECRET");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(job.getPath() + ".props")) {
			props.load(in);
		}
		// Each test starts a new server whose job numbers begin at 1, so the first submit gets
		// JOB00001.
		assertEquals("JOB00001", props.getProperty("job.id"));
	}

	@Test
	public void rcLogsTheReturnCodeOfTheSubmittedJob() {
		String log = runExample("rc", "SECRET");
		assertTrue(log, log.contains("HELLO JOB00001 completed with RC=0000" + System.lineSeparator()));
	}

	@Test
	public void wrongPasswordFailsTheLogin() {
		try {
			runExample("submit", "WRONG");
			throw new AssertionError("the build did not fail");
		} catch (BuildException e) {
			// The 530 reply to PASS comes back as the build's failure message.
			assertEquals("LOGIN failed. FTP Reply is : 530", e.getMessage());
		}
	}
}
