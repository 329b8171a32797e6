/*
 * Stand-in for the FTP server the app uploads to and browses (a router's storage, for example):
 * Apache FtpServer on 127.0.0.1:21 with one user who may write in a home folder. It prints each
 * folder made and each file stored.
 *   FtpHost [--host H] [--port P] [--user U] [--password P] [--home DIR]
 */
package de.zalriza.stubs.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Runs Apache FtpServer on one listener with a single account that has write permission in its
 * home folder, made first, and prints a line after each folder is made and each upload ends; main
 * takes each option from the command line, or its default when the option or its value is missing.
 */
public class FtpHost {
	public static final String USER = "ftpuser";
	public static final String PASSWORD = "secret";

	public static FtpServer start(String host, int port, String user, String password, File home) throws FtpException {
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		account.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(account);
		factory.setFtplets(new HashMap<>(Collections.singletonMap("print", new DefaultFtplet() {
			@Override
			public FtpletResult onMkdirEnd(FtpSession session, FtpRequest request) throws FtpException {
				System.out.println("ftp: made folder " + request.getArgument());
				return null;
			}

			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
				System.out.println("ftp: stored " + session.getFileSystemView().getWorkingDirectory().getAbsolutePath() + "/" + request.getArgument());
				return null;
			}
		})));
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		String host = option(options, "--host", "127.0.0.1");
		int port = Integer.parseInt(option(options, "--port", "21"));
		String user = option(options, "--user", USER);
		String password = option(options, "--password", PASSWORD);
		File home = new File(option(options, "--home", "target/ftp-home")).getAbsoluteFile();
		start(host, port, user, password, home);
		System.out.println("ftp: on " + host + ":" + port + ", user " + user + ", password " + password + ", home " + home);
	}

	private static String option(List<String> options, String name, String fallback) {
		int at = options.indexOf(name);
		return at >= 0 && at + 1 < options.size() ? options.get(at + 1) : fallback;
	}
}
