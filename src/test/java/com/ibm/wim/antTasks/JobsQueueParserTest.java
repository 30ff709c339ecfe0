/*
 * Checks JobsQueueParser on JES job listing lines: preParse drops the column header and the TSU
 * user line, and parseFTPEntry reads the name, the job ID and the whole return-code field, even
 * one with a space in it.
 */
package com.ibm.wim.antTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JobsQueueParserTest {

	@Test
	public void dropsHeaderAndTsoUsersAndKeepsTheWholeReturnCode() {
		JobsQueueParser parser = new JobsQueueParser();
		String job = "HELLO    JOB00001 IBMUSER  OUTPUT A        RC=0000 3 spool files";
		List<String> lines = new ArrayList<String>(Arrays.asList("JOBNAME  JOBID    OWNER    STATUS CLASS",
				"IBMUSER  TSU00003 IBMUSER  ACTIVE TSU", job));
		assertEquals(Arrays.asList(job), parser.preParse(lines));

		SubmittedJob bad = (SubmittedJob) parser.parseFTPEntry("BADJOB   JOB00007 IBMUSER  OUTPUT A        (JCL error) 3 spool files");
		assertEquals("BADJOB", bad.getJobName());
		assertEquals("JOB00007", bad.getJobID());
		assertEquals("(JCL error)", bad.getJobRC());
		// A job that is still ACTIVE has no return-code field and parses to null.
		assertNull(parser.parseFTPEntry("HELLO    JOB00002 IBMUSER  ACTIVE A"));
	}
}
