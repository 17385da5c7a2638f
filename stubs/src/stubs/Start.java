/*
 * Starts a run on the stand-ins: creates the Oracle and Access stand-in databases under data/
 * when they are missing, starts the FTP and SMTP servers, then LoadChipData.main.
 * The values here are the ones DalroRixUtility.properties and the README name.
 */
package stubs;

import com.dalroRix.LoadChipData;

import java.io.File;

public class Start {

	public static void main(String[] args) throws Exception {
		new File("data").mkdirs();
		SetUp.createOracle("./data/oracle", "CIU", "ciu", "ciuadmin", "admin123");
		SetUp.createAccess("./data/metadata.accdb", "admin");
		Servers.startFtp("ciu", "ciu", new File("data/ftp"), "chipdata");
		Servers.saveMails(Servers.startSmtp(), new File("data/mail"));
		LoadChipData.main(args);
	}
}
