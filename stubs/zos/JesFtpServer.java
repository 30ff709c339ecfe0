/*
 * A plain stand-in for the FTP server of a z/OS system in JES mode (SITE filetype=jes), so that the
 * Ant tasks can be run and tested without a mainframe. It is not z/OS: it runs no JCL. It keeps each
 * job sent with STOU in memory, numbered JOB00001, JOB00002, ... from 1 in each run, with its name,
 * owner and text, and lists the logged-on user's jobs in the shape of JES interface level 2: RC=0000
 * for a job with an EXEC statement, (JCL error) for one with none.
 * Start: java stubs/zos/JesFtpServer.java PORT USER PASSWORD (loopback only; port 0 takes a free one)
 */
package zos;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JesFtpServer extends Thread {

	private static final Pattern EXEC = Pattern.compile("(?m)^//(?!\\*)\\S*\\s+EXEC\\b");
	private static final Pattern JOB_NAME = Pattern.compile("(?m)^//(\\S+)\\s+JOB\\b");

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final List<String[]> jobs = new ArrayList<String[]>(); // id, name, owner, text

	public JesFtpServer(int port, String user, String password) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket control = server.accept()) {
				serve(control);
			} catch (IOException e) {
				// the connection or the server was closed: take the next one, if any
			}
		}
	}

	private void serve(Socket control) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
		OutputStream out = control.getOutputStream();
		reply(out, "220 JES stand-in ready");
		String login = null, owner = null, dataHost = null;
		int dataPort = 0;
		// Commands are served without a login check, unlike a real FTP server, which answers STOU
		// and LIST with 530 until USER and PASS succeed.
		for (String line; (line = in.readLine()) != null; ) {
			String[] command = line.split(" ", 2);
			String verb = command[0].toUpperCase(), argument = command.length > 1 ? command[1] : "";
			if (verb.equals("USER")) {
				login = argument;
				reply(out, "331 Send password please.");
			} else if (verb.equals("PASS")) {
				owner = user.equals(login) && password.equals(argument) ? login : null;
				reply(out, owner != null ? "230 " + owner + " is logged on." : "530 PASS command failed");
			} else if (verb.equals("SITE")) {
				reply(out, "200 SITE command was accepted");
			} else if (verb.equals("PORT")) {
				String[] p = argument.split(",");
				dataHost = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
				dataPort = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
				reply(out, "200 Port request OK.");
			} else if (verb.equals("STOU")) {
				reply(out, "125 Sending Job to JES internal reader");
				String text;
				try (Socket data = new Socket(dataHost, dataPort)) {
					text = read(data.getInputStream());
				}
				String id = String.format("JOB%05d", jobs.size() + 1);
				Matcher name = JOB_NAME.matcher(text);
				jobs.add(new String[] { id, name.find() ? name.group(1) : owner, owner, text });
				reply(out, "250-It is known to JES as " + id);
				reply(out, "250 Transfer completed successfully.");
			} else if (verb.equals("LIST")) {
				reply(out, "125 List started OK for JESJOBNAME=*, JESSTATUS=ALL and JESOWNER=" + owner);
				try (Socket data = new Socket(dataHost, dataPort)) {
					reply(data.getOutputStream(), "JOBNAME  JOBID    OWNER    STATUS CLASS");
					for (String[] job : jobs) {
						if (job[2].equals(owner)) {
							String rc = EXEC.matcher(job[3]).find() ? "RC=0000" : "(JCL error)";
							reply(data.getOutputStream(), String.format("%-8s %-8s %-8s OUTPUT A        %s 3 spool files", job[1], job[0], job[2], rc));
						}
					}
				}
				reply(out, "250 List completed successfully.");
			} else if (verb.equals("QUIT")) {
				reply(out, "221 Quit command received. Goodbye.");
				return;
			} else {
				// PASV gets 502 here, unlike z/OS, which supports passive mode, so clients must
				// stay in active (PORT) mode.
				reply(out, "502 Command not implemented.");
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("ISO-8859-1");
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		JesFtpServer server = new JesFtpServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("JES stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
		server.run();
	}
}
