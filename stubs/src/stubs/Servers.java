/*
 * Stand-in servers for a run and the tests: an FTP server (Apache FtpServer) on port 21, which
 * FtpTool uses, and an SMTP server (GreenMail) on port 25, which mailsender uses.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Servers {

	/** Starts the FTP server with one user whose home holds the target folder. */
	public static FtpServer startFtp(String user, String password, File home, String targetFolder)
			throws Exception {
		new File(home, targetFolder).mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		serverFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		account.setAuthorities(List.of(new WritePermission()));
		users.save(account);
		serverFactory.setUserManager(users);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	/** Starts the SMTP server on localhost. */
	public static GreenMail startSmtp() {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	/** Saves every mail that arrives as <n>.eml in the folder, checking every second. */
	public static void saveMails(GreenMail mail, File folder) {
		folder.mkdirs();
		Thread saver = new Thread(() -> {
			int saved = 0;
			while (true) {
				try {
					MimeMessage[] received = mail.getReceivedMessages();
					for (; saved < received.length; saved++) {
						try (OutputStream out = new FileOutputStream(new File(folder, (saved + 1) + ".eml"))) {
							received[saved].writeTo(out);
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					return;
				}
			}
		});
		saver.setDaemon(true);
		saver.start();
	}
}
