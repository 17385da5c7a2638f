/*
 * Mails each investigator a notice listing their loaded chips, taken from the chip ids the caller
 * passes in, and returns the ids whose notice was sent. sendMails reads a body template file in
 * which lines beginning with "##" are header settings for checkParameter rather than mail text. It
 * then queries investigator, chip type, sample and experiment details for all ids in one
 * statement, ordered by investigator, and builds one mail for each run of rows that share an
 * investigator name. Each mail goes through sendmail, which opens a JavaMail session on the host
 * it is given. Header settings overwrite the instance fields, so they stay in effect for later
 * calls on the same object.
 */
package com.dalroRix;

import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.Summary;
import com.dalroRix.log.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * <p>Title:       mailsender class, sends mail to the investigator informing
 * 	that the chip data for particular chip id has been loaded into the database.</p>
 *
 */


public class mailsender {

    /**
     * The constructor sets defaults for these fields, and header lines in the body file or
     * setCCAddress can replace them; sendMails passes them on to sendmail.
     */
    private String toAddress, ccAddress;
    private String host, fromAddress, subject, signature;
    /**
     * When toFieldSet is true, sendMails sends every mail to toAddress instead of to each
     * investigator; ccFieldSet lets sendmail add ccAddress as a copy recipient.
     */
    private boolean toFieldSet;
    private boolean ccFieldSet;

    /**
     * toFieldSet starts false, so unless a To header is read, each mail goes to the address
     * returned by the query.
     */
    public mailsender() {
        toAddress = new String("chipdata@mailhost.example");
        host = "mailhost.example";
        fromAddress = "chipdata@mailhost.example";
        subject = "Your chipdata uploaded on Gene Chip Core's Server";
        signature = "regards,\nGeneChip Facility";
        toFieldSet = false;
	ccFieldSet = false;
    }

    /**
     * Setting the address also sets the flag, so every later sendmail copies this address for as
     * long as it is non-null.
     */
    public void setCCAddress(String ccAddress) {
        this.ccAddress = ccAddress;
        this.ccFieldSet = true;
    }

    /**
     * Sends msg as a single text part and returns true. On failure it logs the MessagingException
     * and any nested exception and returns false. The host and sender come from the arguments, not
     * from the fields.
     */
    public boolean sendmail(String address, String from, String host, String subject, String msg) {

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        // a new session each time, so the host of this call is the one used
        Session session = Session.getInstance(props, null);
        session.setDebug(false);

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // This local variable hides the field of the same name, so only the address argument
            // becomes the recipient.
            InternetAddress toAddress = new InternetAddress(address);
            message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { toAddress });
            if(ccFieldSet &&  (ccAddress != null)) {
                // This String overload parses ccAddress as an address list, so a comma-separated
                // value copies several recipients.
                message.setRecipients(Message.RecipientType.CC, this.ccAddress);	// setting the ccmail address
            }
            message.setSubject(subject);		 	// setting the subject of the mail and then sending
            message.setSentDate(new Date());
            MimeBodyPart mbp1 = new MimeBodyPart();	//creating a new message body part object
            mbp1.setText(msg);				// setting message body
            Multipart mp = new MimeMultipart();		// creating Multipart object and adding BodyPart to it.
            mp.addBodyPart(mbp1);
            message.setContent(mp);			// setting Multipart as message content
            Transport.send(message);			// finally send message.
            return true;
        }
        catch(MessagingException mex) {
            Logger.log("Unable to send mail to: "+address,Logger.WARNING);
            Logger.log("Exception= "+mex.getMessage(),Logger.WARNING);
            Exception ex = null;
            if((ex = mex.getNextException()) != null) {
                Logger.log("More Exception= "+ex.getMessage(),Logger.WARNING);
            }
            return false;
        }
    }




    /**
     * chips holds String[] entries whose element 0 is a chip id. Returns null when there are no
     * chips or no rows, or the body file cannot be read. Otherwise returns the ids of successfully
     * mailed groups joined by commas; for example, groups "101,102," and "205," give
     * "101,102,205". Ids of failed groups are left out, so the result can be empty.
     */
    public String sendMails(Vector chips, String BodyFileName,DBConnection db,Summary summary) {


        // An empty vector returns null before the body file is opened.
        if(chips.size()<1)
            return null;

        StringBuffer body = new StringBuffer();
        String line = new String();
        // The reader is closed on every path. Without the whole body no mail is sent, and null
        // is returned.
        try (BufferedReader datareader = new BufferedReader(new FileReader(BodyFileName))) {
            while((line = datareader.readLine())!=null) {
                // Header lines are applied while the template is read, before any mail is built,
                // so each setting covers every mail of this call wherever it appears in the file;
                // a later line for the same name wins.
                if(line.startsWith("##")) {
                	checkParameter(line);	//** check for header fields present in the mail body.
                	continue;
                }
                body.append(line).append("\n");
            }
        }
        catch(FileNotFoundException fnf) {
            Logger.log("IO0001: for body of the mail " +BodyFileName,Logger.WARNING);
            Logger.log("Exception= "+fnf.getMessage(),Logger.WARNING);
            return null;
        }
        catch(IOException ioe) {
            Logger.log("IO0004: "+BodyFileName,Logger.WARNING);
            Logger.log("Exception= "+ioe.getMessage(),Logger.WARNING);
            return null;
        }


        //form the query to fetch details for email
        StringBuffer query = new StringBuffer(
            "select "+
	    "INV_INVESTIGATORNAME, "+
	    "INV_EMAIL, "+
	    "CHP_CHIPID, "+
	    "CTY_CHIPNAME, "+
	    "SAM_SAMPLENAME, "+
	    "EXP_EXPERIMENTNAME "+
	    "from CHIPS, CHIPTYPES, SAMPLES, EXPERIMENTS, INVESTIGATORS "+
	    "where CHP_CHIPID in ("
        );

	// Ids are placed in the IN list exactly as given, so each must already be valid SQL literal
	// text. Element 0 is added outside the loop so that commas fall only between ids; ids 101 and
	// 102 give "in (101,102)".
	query.append(((String[])chips.elementAt(0))[0]);
        for (int i = 1; i < chips.size(); i++)
              query.append(",").append(((String[])chips.elementAt(i))[0]);

        query.append(") and "+
                     "CTY_CHIPTYPEID = CHP_CHIPTYPEID and "+
	             "SAM_SAMPLEID = CHP_SAMPLEID and "+
	             "EXP_EXPERIMENTID = SAM_EXPERIMENTID and "+
 	             "INV_INVESTIGATORID = EXP_INVESTIGATORID order by INV_INVESTIGATORID, CHP_CHIPID");


        Vector dbResult = null;
        try {
            // Each row is a String[] in select order: name, email, chip id, chip type, sample,
            // experiment. The loop below reads the fields by those indexes.
            dbResult = db.executeQuery(query.toString());
            // When no rows match, no mail is sent and null is returned, whereas a run in which
            // every send fails returns an empty string.
            if(dbResult.size() < 1) {
                Logger.log("No Records fetched for Experiment Details, Hence unable to send mail",Logger.WARNING);
                return null;
            }
        }
        catch (NonFatalException ex) {
            Logger.log("Unable to fetch Experiment Details, Hence unable to send mail",Logger.WARNING);
            return null;
         }

        int i = 0;


        StringBuffer mail_chipids = new StringBuffer();
        StringBuffer tempchipids = new StringBuffer();
        StringBuffer mail_body = new StringBuffer(body.length());

        String name = new String();
        String address = new String();


        String[] now;

        // Rows arrive ordered by investigator id, so each investigator's chips are adjacent. A new
        // group starts when the name differs, ignoring case, from the previous row's name. The i >
        // 0 guard keeps the first row from sending an empty mail. For rows A/101, A/102, B/205,
        // the mail for A is sent at B's row with ids "101,102,", and B's mail is sent after the
        // loop.
        for(i=0; i< dbResult.size(); i++) {

            now = (String[])dbResult.elementAt(i);

            if(now[0].equalsIgnoreCase(name) == false) {

            	if (i>0) {                //append the remaining details about the chip and send
                    mail_body.append("\n").append(signature);

                    // tempTo drops the trailing comma only for the log text. tempchipids keeps its
                    // comma, so groups appended to mail_chipids stay comma-separated.
                    String tempTo = tempchipids.toString();
                    if(tempTo.endsWith(",")) {
                        tempTo = tempTo.substring(0,tempTo.lastIndexOf(","));
                    }

                    if(this.toFieldSet)
			{
				if(sendmail(this.toAddress,fromAddress,host,subject,mail_body.toString()))
					mail_chipids.append(tempchipids);
				else {
					Logger.log("Unable to send mail to "+name+" For ChipIDs : "+tempTo, Logger.WARNING);
					// A failed send records the investigator name in the summary, and that group's
					// ids are left out of the result.
					summary.addMailSendFailure(name);
				}
		    }
		    else
			{
				if(sendmail(address,fromAddress,host,subject,mail_body.toString()))
					mail_chipids.append(tempchipids);
				else {
					Logger.log("Unable to send mail to "+name+" For ChipIDs : "+tempTo, Logger.WARNING);
					summary.addMailSendFailure(name);
				}
		    }

                    // Cleared after the send so the next group starts a fresh id list.
                    tempchipids.setLength(0);
                }

                // Updated only after the previous group's mail is sent, because that send still
                // needs the old address.
                name = new String(now[0]);
                address = new String(now[1]);

                // The body is rebuilt for each group from a To line with the investigator's own
                // email (only when all mail goes to one address), the greeting, the template text
                // and the table heading.
                mail_body.setLength(0);
                if(this.toFieldSet) {
                	mail_body.append("To: ").append(now[1]).append("\n\n");
                }
                mail_body.append("Dear ").append(reverseName(now[0])).append(",\n\n");
                mail_body.append(body.toString());		// now adding the details about the chip
                mail_body.append("\nChip #       ChipType        SampleName      ExperimentName\n");
            }

            // Each row adds its chip id to the group list and one table line of four values, each
            // followed by six spaces.
            tempchipids.append(now[2]).append(",");			// append the details for a particular chip
            mail_body.append(now[2]).append("      ");
            mail_body.append(now[3]).append("      ");
            mail_body.append(now[4]).append("      ");
            mail_body.append(now[5]).append("      ");
            mail_body.append("\n");

	} // end of for loop

        // The last group never meets a name change, so it is closed and sent here; the earlier
        // check guarantees the result had at least one row.
        mail_body.append("\n").append(signature);

        // send the last mail
        String tempTo = tempchipids.toString();
        if(tempTo.endsWith(",")) {
            tempTo = tempTo.substring(0,tempTo.lastIndexOf(","));
        }

        if(this.toFieldSet)
	{
		if(sendmail(this.toAddress,fromAddress,host,subject,mail_body.toString()))
			mail_chipids.append(tempchipids);
		else {
			Logger.log("Unable to send mail to addresses : "+this.toAddress+" For ChipIDs : "+tempTo,Logger.WARNING);
			summary.addMailSendFailure(name);
		}
	}
	else
	{
		if(sendmail(address,fromAddress,host,subject,mail_body.toString()))
			mail_chipids.append(tempchipids);
		else {
			Logger.log("Unable to send mail to "+name+" For ChipIDs : "+tempTo,Logger.WARNING);
			summary.addMailSendFailure(name);
		}
	}


        String mails = mail_chipids.toString();

        // removing hanging ,(comma)
        if(mails.endsWith(",")) {
            // Removes only the final comma, so "101,102,205," becomes "101,102,205".
            mails = mails.substring(0,mails.lastIndexOf(","));
        }
        return mails;		//return the comma separated chipids for which a mail has been sent.

    }


    /**
     * Swaps the two words of a two-word name, so "X Y" gives "Y X". Any other word count returns
     * an empty string, and the greeting then reads "Dear ,".
     */
    private String reverseName(String name) {

        StringTokenizer st = new StringTokenizer(name," ");
        StringBuffer reverseName = new StringBuffer("");
        String firstName = new String("");
        int toks = st.countTokens();
        int count = 0;

        if(toks == 2) {

            while(st.hasMoreTokens()) {
                if(count == 0) firstName = st.nextToken();
                else {
                    reverseName.append(st.nextToken());
                    reverseName.append(" ");
                }
                count++;
            }
            reverseName.append(firstName);
        }
        return reverseName.toString();

    }


	/**
	 * Takes the text after the last '#', splits it on ':' and '=', and uses the first two tokens
	 * as name and value; a line with fewer than two tokens is ignored. The value ends at the next
	 * delimiter, so "##Server=host:25" sets the host to "host". Names match without regard to case
	 * but are not trimmed, so a space after the hashes leaves the name unmatched. Unknown names
	 * are ignored.
	 */
	private void checkParameter(String line) {

		line = line.substring(line.lastIndexOf("#")+1,line.length());
		StringTokenizer st = new StringTokenizer(line,":=");

		if(!st.hasMoreElements()) return;
		String parameter = st.nextToken();

		if(!st.hasMoreElements()) return;
		String value = st.nextToken();


		if(parameter.equalsIgnoreCase("To")) {

			// From here on, sendMails sends every mail to this address and opens each body with
			// the investigator's own email.
			this.toAddress = value;
			this.toFieldSet = true;
			Logger.log("Found To Field as :"+value+" in mail body. All mails would be sent to this address.",Logger.INFO);

		} else if(parameter.equalsIgnoreCase("From")) {

			this.fromAddress = value;
			Logger.log("Found From Field as :"+value+" in mail body. All mails would be sent From this address.",Logger.INFO);

		} else if(parameter.equalsIgnoreCase("Server")) {

			this.host = value;
			Logger.log("Found Server Field as :"+value+" in mail body. All mails would be sent from this server.",Logger.INFO);

		}  else if(parameter.equalsIgnoreCase("CC")) {

			this.ccAddress = value;
			this.ccFieldSet = true;
			Logger.log("Found CC Field as :"+value+" in mail body. All mails would be CC'ed this address.",Logger.INFO);

		}  else if(parameter.equalsIgnoreCase("Subject")) {

			this.subject = value;
			Logger.log("Found subject as :"+value+" in mail body. All mails would be sent with this subject.",Logger.INFO);

		}   else if(parameter.equalsIgnoreCase("Signature")) {

			if(value.length()>0) {
				// '^' separates the lines of the signature
				StringTokenizer st1 = new StringTokenizer(value,"^");
				// "##Signature=Best^Lab" gives a signature of two lines, "Best" and "Lab".
				this.signature = new String(st1.nextToken());
				while(st1.hasMoreElements()) {
					this.signature += "\n";
					this.signature+= st1.nextToken();
				}
			}
			Logger.log("Found Signature Field as :"+value+" in mail body. All mails would have this signature.",Logger.INFO);

		}


	}

}
