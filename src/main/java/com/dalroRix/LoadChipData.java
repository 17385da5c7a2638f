/*
 * Drives a Swing form for a chip data import and metadata synchronization. It reads a properties
 * file into two parallel arrays, validates the Oracle settings and tables, and fills a form from
 * the saved values. Startup order is fixed: main prepares the result folders and opens the file,
 * and the constructor reads every key and configures Logger. It then checks the settings and
 * tables, builds the widgets with jbInit and copies the saved values into them. The
 * propertiesValue array is the shared state, reached everywhere by hard-coded index, and the
 * database connection made at startup is reused by both button handlers.
 */
package com.dalroRix;

import com.dalroRix.exception.ApplicationException;
import com.dalroRix.exception.FatalException;
import com.dalroRix.exception.NonFatalException;
import com.dalroRix.io.PropertiesFileHandeler;
import com.dalroRix.log.Logger;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Main window of the import utility. Construction reads the properties file, sets up logging and
 * verifies the Oracle tables, and only then builds and shows the GUI. The Import button runs
 * JobManager.dalroRix and the Synchronize button runs SynchUtility. Any failure during
 * construction or in either button handler ends the process through exitOnException.
 */
public class LoadChipData extends JFrame {
	
	
	/**
	 * Widgets are created with the frame, but jbInit configures them, attaches their listeners and
	 * places them. populateGuiFromVariables and the handlers read and write them afterwards.
	 */
	JLabel HeadingLabel = new JLabel();
	JPanel BodyPanel = new JPanel();
	JPanel BottomPanel = new JPanel();
	JLabel ChipFileLabel = new JLabel();
	JToggleButton ChipFileToggleButton = new JToggleButton();
	GridBagLayout bottomPanelLayout = new GridBagLayout();
	JButton DonejButton = new JButton();
	JButton CanceljButton = new JButton();
	JButton SynchjButton = new JButton();
	/**
	 * Operator password, used only for authenticate in the two button handlers. It is never copied
	 * into propertiesValue and is cleared after a failed login and before an import runs.
	 */
	JPasswordField PasswordField = new JPasswordField();
	JTextField FTPChipFilesTextField = new JTextField();
	JToggleButton FTPChipFilesToggleButton = new JToggleButton();
	GridBagLayout bodyPanelLayout = new GridBagLayout();
	JLabel CellFilesLabel = new JLabel();
	JLabel LoginLabel = new JLabel();
	JLabel PasswordLabel = new JLabel();
	JLabel FtpLabel = new JLabel();
	JTextField FtpTextField = new JTextField();
	JLabel FtpLoginLabel = new JLabel();
	JTextField FtpLoginTextField = new JTextField();
	JLabel FtpPasswordLabel = new JLabel();
	JPasswordField FtpPasswordField = new JPasswordField();
	JTextField LoginTextField = new JTextField();
	JTextField ChipFileTextField = new JTextField();
	JPanel HeadingPanel = new JPanel();
	GridBagLayout headingPanelLayout = new GridBagLayout();
	GridBagLayout contentPaneLayout = new GridBagLayout();
	/**
	 * The nine tables whose presence checkAllTablesExistance requires. Entry 5 also names the
	 * table the chip format list is read from, and connectToDatabase passes the whole array to
	 * DBConnection.
	 */
	private String tabelNames[] = {"CHIPHEADER"                     
			   ,"CHIPS"                          
			   ,"CHIPTYPES"
			   ,"CHIP_PRIVILEGES"                 
			   ,"EXPERIMENTS"                    
			   ,"FORMAT_DESCRIPTION"
			   ,"INVESTIGATORS"                  
			   ,"MAS5_0CHIPDATA"                 
			   ,"SAMPLES"
	};
	
	
	
	JLabel ChipFormatLabel = new JLabel();
	JComboBox ChipFormatComboBox = new JComboBox();
	JLabel FtpFolderLabel = new JLabel();
	JTextField TargetDirectoryTextField = new JTextField();
	JCheckBox FullImportCheckBox = new JCheckBox();
	JCheckBox FTPOnlyCheckBox = new JCheckBox();
	JCheckBox EMailCheckBox = new JCheckBox();
	JLabel EMailLabel = new JLabel();

	/**
	 * Set by main before the constructor runs. The constructor treats null as a missing file and
	 * ends the process, and the Import handler writes the form back through this handler.
	 */
	private static PropertiesFileHandeler parametersFile = null;
	private static String defaultPropertiesFileName = "DalroRixUtility.properties"; 
	
	/**
	 * Default free-space figure passed to dalroRix. It is replaced by 95% of the diskSize property
	 * when that parses as a double.
	 */
	private double diskSize = 37473589657.6;
	/**
	 * Passed to dalroRix as its last argument. It stays 1000 unless the maxInExpressions property
	 * parses as an integer.
	 */
	private int maxInExpressions =1000;
	private DBConnection database;
	/**
	 * Lower-cased extensions parsed from the extensions property. The set is empty when the
	 * property is absent or contains a * token.
	 */
	private HashSet ext_List;   
	/**
	 * Property keys, read and saved in this order. Every method addresses values by position (0
	 * oracleDriver through 28 maxInExpressions), so inserting or reordering a name shifts the
	 * meaning of every hard-coded index in this class.
	 */
	private String[] propertiesName = {"oracleDriver","oracleURL", "oracleLogin", "oraclePwd", "accessURL"
									   ,"accessDriver","accessLogin", "accessPwd", "userName", "fullImportChecked"
									   ,"fullImportPath"
									   ,"FTPOnlyChecked", "FTPOnlyPath" , "sendEMailChecked" , "FTPUrl"
									   , "FTPFolder"        , "FTPLogin" , "logFileName" , "errorMessageList"
									   , "diskSize" ,"controlFile" , "localMachineSID", "messageLevel" ,"FTPPwd",
									      "extensions", "allowSynchronization","insertRow","deleteRow","maxInExpressions"};
	
	/**
	 * Parallel to propertiesName: slot i holds the value of key i, or null when that key could not
	 * be read. After construction slot 23 holds the FTP password as plain text; after
	 * populateVariablesFromGUI it holds the encoded form again.
	 */
	private String[] propertiesValue = new String[propertiesName.length];
	JToggleButton HelpToggleButton = new JToggleButton();
	
	/**
	 * Copies the operator-editable parts of the form into their slots just before they are saved.
	 * Check boxes become the strings True or False, which populateGuiFromVariables reads back
	 * ignoring case. Connection settings and file paths are not touched, and neither the operator
	 * password nor the chosen chip format is stored.
	 */
	private void populateVariablesFromGUI() {
		propertiesValue[8] = LoginTextField.getText();
		propertiesValue[10] = ChipFileTextField.getText();
		propertiesValue[12] = FTPChipFilesTextField.getText();
		propertiesValue[14] = FtpTextField.getText();
		propertiesValue[15] = TargetDirectoryTextField.getText();
		propertiesValue[16] = FtpLoginTextField.getText();
		propertiesValue[9] = (FullImportCheckBox.isSelected() == true ? "True":"False");
		propertiesValue[11] = (FTPOnlyCheckBox.isSelected() == true ? "True":"False");
		propertiesValue[13] = (EMailCheckBox.isSelected() == true ? "True":"False");
		// The FTP password is stored as JobManager.encode returns it. The constructor applies
		// decode to this slot when the file is next loaded.
		propertiesValue[23] = JobManager.encode(new String(FtpPasswordField.getPassword()));
	}
	
	
    /**
     * Fills the form from the loaded properties and reads settings the form does not show. It must
     * run after jbInit, which ticks Import by default: only an explicit False unticks Import, and
     * only an explicit True ticks FTP Only or E-Mail, so a missing value keeps the default. It
     * connects to the database if needed and fills the chip format list. An empty format table
     * raises FatalException, which the constructor turns into an exit.
     */
    private void populateGuiFromVariables() throws FatalException, NonFatalException {
	   	LoginTextField.setText(propertiesValue[8]);
		ChipFileTextField.setText(propertiesValue[10]);
	    FTPChipFilesTextField.setText(propertiesValue[12]);
	    FtpLoginTextField.setText(propertiesValue[16]);
	    FtpTextField.setText(propertiesValue[14]);
	    TargetDirectoryTextField.setText(propertiesValue[15]);
	    FtpPasswordField.setText(propertiesValue[23]);	
	    if ((propertiesValue[9] !=null) && (propertiesValue[9].equalsIgnoreCase("False")) )  {
	    	FullImportCheckBox.setSelected(false); 
	    	// setSelected does not fire the action listener, so the handler is called directly.
	    	// This disables the chip folder field, its button and the format list.
	    	FullImportCheckBox_actionPerformed( null);
	    }
	    if ((propertiesValue[11] !=null) && (propertiesValue[11].equalsIgnoreCase("True")) ) {
	    	FTPOnlyCheckBox.setSelected(true); 
	    	// Called directly for the same reason, here to enable the FTP folder field and its
	    	// button.
	    	FTPOnlyCheckBox_actionPerformed( null );
	        }
	    if ((propertiesValue[13] !=null) && (propertiesValue[13].equalsIgnoreCase("True")) )  {
	    	EMailCheckBox.setSelected(true); 
	    }
	   // diskSize
		if ((null != propertiesValue[19]) && propertiesValue[19].length() !=0 ) {
			// A missing or empty diskSize keeps the default unchanged. A value that fails to parse
			// also keeps it, without the 95% reduction.
			try {
				 String dSize = propertiesValue[19];
				 if ( dSize.length() > 0) {
					diskSize = Double.parseDouble(dSize);
					Logger.log("Taking just 95% of disk size: " + diskSize, Logger.INFO);
					// Math.round gives a whole number. For example, a property of 1000.7 is logged
					// as 1000.7 and then becomes 951, which is 950.665 rounded.
					diskSize = Math.round(diskSize * 0.95);
					Logger.log("New value of disk size: " + diskSize, Logger.INFO);
				 } else {
					 Logger.log("Property, Disk Size not found", Logger.WARNING);
				 }
			} catch(NumberFormatException e) {
			     Logger.log("Could not convert String to double", Logger.WARNING);
			     Logger.log("Exception= " +e.getMessage(), Logger.WARNING);
			} 
		} else {
			Logger.log("Property Disk Size not found", Logger.WARNING);
		}
		
		//Allow Synchronization Option
		if ( (null != propertiesValue[25]) && (propertiesValue[25].compareToIgnoreCase("FALSE") == 0) ) {
			// Only a value equal to FALSE, ignoring case, disables Synchronize. A missing or any
			// other value leaves it enabled.
			this.SynchjButton.setToolTipText(" Synchronization not Allowed");
			this.SynchjButton.setEnabled(false);
			Logger.log("Metadata Synchronization Facility disabled", Logger.INFO);
		}
		
		//get In expression Max Count Allowed
		if (null != propertiesValue[28]) {
			try {
				 // Blanks around the value are trimmed before parsing. An empty or non-numeric
				 // value throws NumberFormatException, which is logged, and 1000 is kept.
				 maxInExpressions = Integer.parseInt((propertiesValue[28]).trim());
				 Logger.log("New value of maxInExpression Count : " + maxInExpressions, Logger.INFO);
			} catch(NumberFormatException e) {
			     Logger.log("Could not convert String to integer", Logger.WARNING);
			     Logger.log("Exception= " +e.getMessage(), Logger.WARNING);
			} 
		} else {
			Logger.log("No maxInExpression Property found. Default Value taken as : " + maxInExpressions, Logger.INFO);
		}
		
		//read all the format description from table Format_Description
		// Normally already connected by checkAllTablesExistance during construction.
		if ( null == database ) {
			this.connectToDatabase();
		}
		// Reads the format display names in sorted order. Each row becomes one combo item.
		String query = "select FDE_Display_Name from " + tabelNames[5] + " order by FDE_DISPLAY_NAME";
		Vector result = null;
		try {
			result = database.executeQuery(query);
			// An empty result is raised as NonFatalException so that it shares the catch below,
			// which rethrows it as FatalException. The form is therefore never shown without any
			// format to choose.
			if (0 == result.size() ) {
				throw new NonFatalException("No Display name found");
			} 
		} catch(NonFatalException e) {
			Logger.log("DB1008:. Unable to find any format that is supported", Logger.WARNING);
			Logger.log("Exception= " +e.getMessage(), Logger.WARNING);
			throw new FatalException(e.getMessage());
		}
		Enumeration displayNames =  result.elements();
		while (displayNames.hasMoreElements()) {
			// Each row is a String array whose first column is the display name. Items are
			// appended, so a second call to this method would add them again.
			String[] row = (String[])displayNames.nextElement();
			ChipFormatComboBox.addItem(row[0]); 
		}
		
	}
    
    /**
     * Replaces any current connection with a new DBConnection built from the Oracle driver, URL
     * and login slots, the decoded Oracle password and the required table names.
     */
    private void connectToDatabase() throws FatalException {
        database = new DBConnection(
	       						propertiesValue[0],
	       						propertiesValue[1],
	       						propertiesValue[2],
	       						this.decode(propertiesValue[3]),
	       						tabelNames
								);        
     }  
    
    /**
     * Returns true only when the import may start. If a required field is blank, it shows one
     * error dialog and returns false. If both modes are ticked and the two folders match ignoring
     * case, it returns false. If neither mode is ticked, it asks for confirmation of a
     * metadata-only run: Continue returns true, and Cancel or closing the dialog returns false.
     */
    private boolean checkGUIFields() {
		// Starts true and is cleared by any blank field; the blank-field dialog is shown only
		// after every check has been made.
		boolean allOK = true;
		
		// Check for any blank field
		if ( 	(0 == LoginTextField.getText().length()) 
				|| (0 == PasswordField.getPassword().length)
				|| (0 == FtpTextField.getText().length())
				|| (0 == FtpLoginTextField.getText().length())
				|| (0 == FtpPasswordField.getPassword().length)
				|| (0 == TargetDirectoryTextField.getText().length())
			 ) {
			allOK = false;
		}
		
		// Each folder field is required only when its mode box is ticked.
		if  ( (FullImportCheckBox.isSelected()) && ((0 == ChipFileTextField.getText().length()))	
		  ) 	allOK = false;
		if  ( (FTPOnlyCheckBox.isSelected())    && ((0 == FTPChipFilesTextField.getText().length())) 
			 ) 	allOK = false;
		
		if ( !allOK ) {
			 JOptionPane.showMessageDialog(
											this, 
											"No field can be left Blank",
											" E R R O R",
											JOptionPane.ERROR_MESSAGE
								);
		} else if ( (true == FullImportCheckBox.isSelected())
					&& (true == FTPOnlyCheckBox.isSelected())
					&& (ChipFileTextField.getText().equalsIgnoreCase(FTPChipFilesTextField.getText())) 
		) {
			JOptionPane.showMessageDialog(
					this, 
					"Both Import and FTP folders cannot have same value.\nEither change folders or deselect FTP folders checkbox.",
					" E R R O R",
					JOptionPane.ERROR_MESSAGE
					);
			return false;
		} else if  ((false == FullImportCheckBox.isSelected())
					&& (false == FTPOnlyCheckBox.isSelected() )
					    ){
			String ObjButtons[] = {"Continue", "Cancel"};
			int PromptResult = JOptionPane.showOptionDialog(null,
			                "You have not chosen any Import mode\n This will only populate metadata information from Access\n Do you wish to continue",
			                "Only Metadata Import", 
			                JOptionPane.YES_NO_OPTION,
			                JOptionPane.QUESTION_MESSAGE,
			                null,
			                ObjButtons,
			         		ObjButtons[0]
			);
			// Continue is option index 0, which equals YES_OPTION. Cancel gives 1 and closing the
			// dialog gives CLOSED_OPTION, and both lead to false.
			if(PromptResult == JOptionPane.YES_OPTION)
				return allOK;
			return false;
		} 
    	
		return allOK;
	}
	
	/**
	 * Turns a stored password back into text. Each pair of lowercase hex digits becomes one byte,
	 * the bytes become a string, and only the characters at even positions are kept. For example,
	 * 41424344 gives bytes 41 42 43 44, then the string ABCD, then AC. Null input or any other
	 * failure is logged and returns null.
	 */
	private String decode(String inPwd){
		try{
			// Integer division gives one byte per two digits and drops a final unpaired digit.
			byte[] inPwdBytes=new byte[inPwd.length()/2];
			int b1,b2;
			
			for(int i=0;i<inPwdBytes.length;i++){
				b1=(int)inPwd.charAt(i*2);
				b2=(int)inPwd.charAt(i*2+1);
				// Codes 48 to 57 are the digits 0 to 9 and codes 97 to 102 are a to f, which map
				// to 10 to 15. The first digit of each pair is shifted four bits to form the high
				// half.
				if (b1>=48 && b1<=57) b1-=48;
				else if(b1>=97 && b1<=102) b1-=87;
				if (b2>=48 && b2<=57) b2-=48;
				else if(b2>=97 && b2<=102) b2-=87;
				inPwdBytes[i]=(byte)((b1<<4)+b2);
			} 
			
			// The bytes are read with the platform default charset before every second character
			// is dropped.
			String pwd = new String(inPwdBytes);
			String decode = "";
			
			for(int i=0;i<pwd.length();i=i+2)
				decode = decode + pwd.substring(i,i+1); 
			return decode;     	   
			
		}catch(Exception e)
		{
			Logger.log("Problems in Decription/Encription", Logger.WARNING);
			Logger.log("Exception= " +e.getMessage(), Logger.WARNING);
			return null;
		}
	}
	
	
	/**
	 * Returns false if the Oracle driver, URL or login slot, or the Access URL, driver or login
	 * slot, is missing or empty. Every problem is logged before the result is returned, so one run
	 * reports all bad keys. The two password slots are not checked.
	 */
	private boolean CheckMandatoryFields() {
		/**
			Checks that the mandatory Oracle and Access connection properties
			are present and not empty in the properties file.
		 */
		boolean result = true;
		
		// Null means the key could not be read; empty means it is present without a value. Both
		// make the result false but are logged with different codes, US1002 and US1001.
		if ( null == propertiesValue[0]) {
			Logger.log("US1002: ," + propertiesName[0] , Logger.WARNING);
			result = false;
		} else {
			if ( 0 == propertiesValue[0].length() ) {
				Logger.log("US1001: ," + propertiesName[0] , Logger.WARNING);
				result = false;
			}
		}
		if ( null == propertiesValue[1]) {
			Logger.log("US1002: ," + propertiesName[1] , Logger.WARNING);

			result = false;
		} else {
			if ( 0 == propertiesValue[1].length() ) {
				Logger.log("US1001: ," + propertiesName[1] , Logger.WARNING);
				result = false;
			}
		}
		if ( null == propertiesValue[2]) {
			Logger.log("US1002: ," + propertiesName[2] , Logger.WARNING);

			result = false;
		} else {
			 if ( 0 == propertiesValue[2].length() ) {
				Logger.log("US1001: ," + propertiesName[2] , Logger.WARNING);
				result = false;
			}
		}
		if ( null == propertiesValue[4]) {
			Logger.log("US1002: ," + propertiesName[4] , Logger.WARNING);

			result = false;
		} else {
			 if ( 0 == propertiesValue[4].length() ) {
				Logger.log("US1001: ," + propertiesName[4] , Logger.WARNING);
				result = false;
			}
		}
		if ( null == propertiesValue[5]) {
			Logger.log("US1002: ," + propertiesName[5] , Logger.WARNING);

			result = false;
		} else {
			 if ( 0 == propertiesValue[5].length() ) {
				Logger.log("US1001: ," + propertiesName[5] , Logger.WARNING);
				result = false;
			}
		}
		if ( null == propertiesValue[6]) {
			Logger.log("US1002: ," + propertiesName[6] , Logger.WARNING);
			result = false;
		} else {
			 if ( 0 == propertiesValue[6].length() ) {
				Logger.log("US1001: ," + propertiesName[6] , Logger.WARNING);
				result = false;
			}
		}
		
		return result;
	}
	
	private String decrypt(String src) {
		return src;
	}
	
	
	/**
	 * An optional first argument names the properties file; otherwise DalroRixUtility.properties
	 * is used. The result folders are prepared before the file is opened. If the file cannot be
	 * opened, the error is printed and logged and no window is created.
	 */
	public static void main( String[] args ) {
		try {
		    // Runs before the properties file is opened and before Logger is pointed at today's
		    // folder, so that folder exists when the log file is placed there. It may end the
		    // process itself if an old folder cannot be moved aside.
		    checkAndCrateFolders(); 
		    if ( args.length >= 1) {
		    	// The first argument is taken as the properties file path; any further arguments
		    	// are ignored.
		    	parametersFile = new PropertiesFileHandeler(args[0]);	
		    } else {
		    	parametersFile = new PropertiesFileHandeler(defaultPropertiesFileName);
		    }
			new LoadChipData();
		}catch(NonFatalException e ) {
			e.printStackTrace();
			Logger.log("IO0001:, Unable to access properties file, hence exiting", Logger.WARNING);
			Logger.log("Exception= "+ e.getMessage(), Logger.WARNING);
		}
	}

	/**
	 * Loads every property, sets up logging, validates the configuration and tables, then builds,
	 * fills and shows the window, in that order. Logging is configured before the checks report,
	 * and the widgets exist before populateGuiFromVariables fills them. Any exception, including
	 * the FatalExceptions thrown here, ends the process through exitOnException.
	 */
	public LoadChipData() {
		try {
		    if ( null != parametersFile ) {
		        for (int eachKey = 0 ;eachKey < propertiesName.length;eachKey++ ) {
					try {
						// A key that cannot be read is logged and leaves its slot null; later
						// steps treat null as missing.
						propertiesValue[eachKey] = parametersFile.getValue(propertiesName[eachKey]);
					} catch(ApplicationException e) {
						Logger.log( e.getMessage(), Logger.WARNING);
						Logger.log("Exception= "+ e.getMessage(), Logger.WARNING);
					}
				}
				// Slot 23 is decoded once here, so it holds the plain FTP password that
				// populateGuiFromVariables puts into its field. A null slot stays null after
				// decode logs the failure.
				propertiesValue[23] = decode(propertiesValue[23]);    
				
				int messageLevel = 0;
				// A missing, negative or non-numeric message level gives 0; for example, -3
				// becomes 0.
				if ( null != propertiesValue[22]) {
					try {
						messageLevel = Integer.parseInt(propertiesValue[22]);
						if (messageLevel < 0 ) messageLevel = 0;
					} catch(NumberFormatException e) {
						Logger.log("Unable to get value for Message level, working with default value", Logger.WARNING);
						Logger.log("Exception= "+e.getMessage(), Logger.WARNING);
						messageLevel=0;
					}
				}
			    // log file goes to today's result folder,
			    // error message file goes to the current running directory
				String tmp = System.getProperty("user.dir");
				// An unset or blank user.dir falls back to the current directory.
				String currentDir = (null != tmp) ? tmp.trim() : new String("");
				if ( 0 == currentDir.length() ) currentDir = "."; 
				
				String logFileName = Logger.defaultFileName;
				// The log file name is placed in today's result folder, while the error message
				// file is resolved against the working directory. Without these properties,
				// Logger's default names are used.
				if (null != propertiesValue[17] ) {
					// Paths are joined with File.separator.
					logFileName = Constants.todayPath + File.separator + propertiesValue[17];
				}
				String errorMessageFileName = Logger.defaultErrorMessageFile;
				if ( null != propertiesValue[18]) {
					// For example, with user.dir /ciu and value msgs.txt, the error message file
					// is /ciu/msgs.txt.
					errorMessageFileName = currentDir + File.separator + propertiesValue[18];
				}
				
				if ( null != propertiesValue[24] ) {
					// A missing extensions key gives an empty set, the same as a * entry.
					ext_List = getExtensions(propertiesValue[24]);
				} else {
					ext_List   = new HashSet();   
				}
				// Logger switches to the chosen files and level only here; everything logged above
				// came before this call.
				Logger.setLogFile(logFileName, errorMessageFileName,messageLevel);				
				
				for (int eachKey = 0 ;eachKey < propertiesName.length;eachKey++ ) {
					// Keys ending in Pwd (oraclePwd, accessPwd and FTPPwd) are kept out of the
					// log. All other values are logged, including nulls.
					if ( false == propertiesName[eachKey].endsWith("Pwd")) {
						Logger.log("Value for " + propertiesName[eachKey] + "=" + propertiesValue[eachKey], Logger.INFO);
					}
				}
				if ( !CheckMandatoryFields() ) {
					Logger.log("Mandarory fields not found", Logger.WARNING);
					Logger.log("Exiting since some mandatory fields were missing in the properies file. Please read Readme.txt and fill fields accordingly.", Logger.FATAL);
					throw new FatalException("Mandarory fields not found");
				}
				
				// Besides the check, this leaves a fresh connection in database, which
				// populateGuiFromVariables and the handlers reuse.
				if (false == checkAllTablesExistance() ) {
					Logger.log("Some tables were missing from database, Please check all mandatory databases", Logger.FATAL);
					throw new FatalException("Not all tables were present.");
				}
				
				jbInit();
				// FTP Only starts unticked, so this disables its folder field and button.
				// populateGuiFromVariables may enable them again.
				FTPOnlyCheckBox_actionPerformed( null);
				this.populateGuiFromVariables();
				this.setVisible(true);
				pack();
		    } else {
				Logger.log("Could not locate parameters file, please check the file", Logger.FATAL);
				throw new FatalException("Properties File not found.");
			}
		} catch (Exception e) {
			exitOnException(e);
		}
	}

	/**
	 * Splits the list at commas, dots, semicolons and colons and lower-cases each token, so
	 * .CEL;.Txt gives cel and txt. Blanks are not separators, so CEL, TXT gives cel and a token
	 * with a leading blank. A * token empties the set and stops parsing, so CEL;*.dat gives an
	 * empty set. Duplicates collapse into one entry.
	 */
	HashSet getExtensions ( String ext) {
		HashSet extensionList = new HashSet();
		StringTokenizer parser = new StringTokenizer(ext,",.;:");
		String token = new String();
		
		while (parser.hasMoreElements() ) {
			token = (String)parser.nextElement();
			if ( token.equalsIgnoreCase("*")) {
				extensionList.clear();
				break;
			} else {
				extensionList.add(token.toLowerCase());
			}
		}
		return extensionList;
	}
	
	
	/**
	 * Returns true only when all nine tables are found. As a side effect, it always leaves
	 * database connected through connectToDatabase. If no connection exists yet, a temporary one
	 * without table names runs the count query.
	 */
	private boolean checkAllTablesExistance() throws FatalException {
		int eachTableCount = 0;
		if (null == database) {
			database = new DBConnection(propertiesValue[0],
					                    propertiesValue[1],
										propertiesValue[2],
										decode(propertiesValue[3]),null);
		}
		// Builds one IN list of quoted names, such as ('CHIPHEADER','CHIPS',...,'SAMPLES'), and
		// counts the matching rows in Oracle's TAB view.
		StringBuffer qryBuffer = new StringBuffer("Select count(*) from TAB where TNAME in ('");
		for ( int each = 0 ; each < tabelNames.length; each++) {
			if (each != 0) {
				qryBuffer.append("','");
			} 
			qryBuffer.append(tabelNames[each]) ;
		}
		qryBuffer.append("')");
		try {
			eachTableCount = database.getIntFormQuery(qryBuffer.toString());
		} catch ( ApplicationException e ) {
			// A failed query leaves the count at 0, so the method returns false and the
			// constructor exits.
			Logger.log("Problems in getting All tables list", Logger.WARNING);
			Logger.log("Exception= "+e.getMessage(), Logger.WARNING);
		}
		// The connection is replaced even when the count query failed.
		connectToDatabase();
		
		// The count must equal the nine listed table names exactly.
		if (eachTableCount == tabelNames.length) { 
			return true;
		} 
		
		return false;
		
	}
	
	/**
	 * Prepares the result folder tree. Today's folder is reused if it was last modified today;
	 * otherwise it is renamed as a backup and created again. It runs from main, before the
	 * properties file is read.
	 */
	private static void checkAndCrateFolders() {
		//create result folder as top folder
		File file = new File(Constants.resultPath);
		if ( false == file.exists() ) file.mkdir();
        
        // create the directory of today
        file = new File(Constants.todayPath);
        if ( false == file.exists() ) {
        	file.mkdir();
        } else {
        	//check if directory is old
        	String modifiedStr = Constants.sdf.format(new Date(file.lastModified()));
        	String todayStr = Constants.sdf.format(new Date());
        	
        	if ( false == modifiedStr.equals(todayStr) ) {
        		// rename and backup old directory
        		String backupDirName = Constants.resultPath + File.separator + "Result" + modifiedStr;
        		boolean backupOK = file.renameTo(new File(backupDirName));
        		if ( true == backupOK ) { // folder backedup
        			file = new File(Constants.todayPath);
        			file.mkdir();
        		} else { // retry backup  with a different folder name
        			backupDirName += "_a";
        			File newFolder = new File(backupDirName);
        			backupOK = file.renameTo(newFolder);
        			if ( true == backupOK ) { // folder backedup
        				file = new File(Constants.todayPath);
            			file.mkdir();
        			} else { // backup failed, tell the user and exit
        				String alertMessage="";
        				// If the _a folder already exists, the message reports a naming clash;
        				// otherwise it blames an open file. Either way, the process then ends with
        				// status 0.
        				if ( newFolder.exists())
        					alertMessage = "Error renaming the " + Constants.todayPath + " folder.\nPlease rename/remove the folder and execute CIU again."; 
        				else
        					alertMessage = "Some file is open inside " + Constants.todayPath + " folder.\nPlease close all files and execute CIU again.";
        					
	        			JOptionPane.showMessageDialog(null,alertMessage, "ERROR",JOptionPane.ERROR_MESSAGE);
	        			System.exit(0);
        			}
        		}
        	}
        }
        
        // create folder for SQL Loader Controls
        file = new File(Constants.sqlLoaderPath);
        // The remaining folders are created only when missing. mkdir makes a single level, and its
        // result is not checked.
        if ( false == file.exists() ) file.mkdir();
		
        // create folder for BAD files for SQL Loader
        file = new File(Constants.badPath);
        if ( false == file.exists() ) file.mkdir();

        // create folder for log for SQL Loader
        file = new File(Constants.logPath);
        if ( false == file.exists() ) file.mkdir();

        // create folder for control files
        file = new File(Constants.controlPath);
        if ( false == file.exists() ) file.mkdir();

	}
	

	/**
	 * Sets widget texts and tooltips and attaches the listeners that route events to the handlers
	 * below. It then lays out the heading in row 0, the body panel in row 1, and the Import,
	 * Synchronize, Exit and Help buttons in row 2. Import starts ticked and FTP Only unticked.
	 */
	private void jbInit() throws Exception {
		CanceljButton.setToolTipText("Quit Application");
		CanceljButton.setText("Exit");
		CanceljButton.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				CanceljButton_actionPerformed(e);
			}
		});
		DonejButton.setToolTipText("Start Importing");
		DonejButton.setMnemonic('0');
		DonejButton.setText("Import");
		// Import is the root pane's default button, so pressing Enter in the window can start an
		// import.
		getRootPane().setDefaultButton(DonejButton);
		DonejButton.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				DonejButton_actionPerformed(e);
			}
		});
		SynchjButton.setToolTipText("Synchronize Tables");
		SynchjButton.setText("Synchronize MetaData");
		SynchjButton.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				synchjButton_actionPerformed(e);
			}
		});
		BottomPanel.setLayout(bottomPanelLayout);
		HeadingLabel.setFont(new Font("Monospaced", 1, 18));
		HeadingLabel.setRequestFocusEnabled(false);
		HeadingLabel.setText("Chip Data Import Utility");
		ChipFileLabel.setLabelFor(ChipFileTextField);
		ChipFileLabel.setText("Chip Data Files folder:");
		ChipFileToggleButton.setToolTipText("Chip Data Files Folder");
		ChipFileToggleButton.setHorizontalAlignment(SwingConstants.LEFT);
		ChipFileToggleButton.setText("Select Folder");
		ChipFileToggleButton.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				ChipFileToggleButton_actionPerformed(e);
			}
		});
		BodyPanel.setLayout(bodyPanelLayout);
		FTPChipFilesToggleButton.setToolTipText("Chip Data Files Folder for FTP Only");
		FTPChipFilesToggleButton.setText("Select Folder");
		FTPChipFilesToggleButton.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				FTPChipFilesToggleButton_actionPerformed(e);
			}
		});
		CellFilesLabel.setLabelFor(FTPChipFilesTextField);
		CellFilesLabel.setText("Chip Data Files folder:");
		LoginLabel.setLabelFor(LoginTextField);
		LoginLabel.setText("Login Name");
		PasswordLabel.setLabelFor(PasswordField);
		PasswordLabel.setText("Password");
		
		// Closing the window ends the process at once, without the confirmation shown by the Exit
		// button.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setResizable(false);
		setTitle("Chip Import Utility");
		getContentPane().setLayout(contentPaneLayout);
		FtpLabel.setLabelFor(FtpTextField);
		FtpLabel.setText("FTP Site URL");
		FtpLoginLabel.setLabelFor(FtpLoginTextField);
		FtpLoginLabel.setText("FTP Login");
		FtpPasswordLabel.setLabelFor(FtpPasswordField);
		FtpPasswordLabel.setText("FTP Password");
		HeadingPanel.setLayout(headingPanelLayout);
		ChipFormatLabel.setText("Chip Format");
		FtpFolderLabel.setText("Folder at FTP site");
		FullImportCheckBox.setToolTipText("Import data into database & FTP chip files");
		FullImportCheckBox.setSelected(true);
		FullImportCheckBox.setText("Import");
		FullImportCheckBox.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				FullImportCheckBox_actionPerformed(e);
			}
		});
		FTPOnlyCheckBox.setToolTipText("FTP Chip files");
		FTPOnlyCheckBox.setText("FTP Only");
		FTPOnlyCheckBox.addActionListener(new ActionListener() { 

			public void actionPerformed(ActionEvent e) {
				FTPOnlyCheckBox_actionPerformed(e);
			}
		});
		EMailCheckBox.setToolTipText("(Not Implemented )  Send E-Mail to investigator");
		EMailCheckBox.setText("Send after Import / FTP");
		EMailLabel.setText("E-Mail to Investigator");
		LoginTextField.setToolTipText("Login Name of person operating the utility");
		PasswordField.setToolTipText("Password of person operating the utility");
		ChipFileTextField.setToolTipText("Path of folder containing Chip Data");
		FTPChipFilesTextField.setToolTipText("Path of folder containing Chip Data");
		ChipFormatComboBox.setToolTipText("Formats Supported");
		FtpTextField.setToolTipText("Address of the FTP site");
		TargetDirectoryTextField.setToolTipText("Folder to store Files");
		FtpLoginTextField.setToolTipText("Login name to connect using FTP");
		FtpPasswordField.setToolTipText("Password to connect using FTP");
		HelpToggleButton.setText("Help");
		HelpToggleButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				HelpToggleButton_actionPerformed(e);
			}
		});
		// GridBagConstraints arguments are gridx, gridy, width, height, weights, anchor, fill,
		// insets and then internal padding. Here the body panel spans five columns of row 1.
		getContentPane().add(BodyPanel, new GridBagConstraints(0, 1, 5, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 21, 0, 17), 19, 54));
		getContentPane().add(HeadingPanel, new GridBagConstraints(0, 0, 6, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(14, 78, 13, 67), 84, 7));
		HeadingPanel.add(HeadingLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 11, 0), 0, 0));
		BodyPanel.add(ChipFileLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 1, 0, 2), 8, 10));
		BodyPanel.add(LoginLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(10, 1, 7, 24), 21, 7));
		BodyPanel.add(CellFilesLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 1, 3, 0), 9, 4));
		BodyPanel.add(FtpLabel, new GridBagConstraints(0, 9, 3, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 4, 24), 0, 6));
		BodyPanel.add(FtpLoginLabel, new GridBagConstraints(0, 12, 3, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 1, 15, 46), 0, 0));
		BodyPanel.add(FtpPasswordLabel, new GridBagConstraints(0, 13, 3, 2, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 10, 23), 0, 0));
		BodyPanel.add(FtpFolderLabel, new GridBagConstraints(0, 10, 1, 2, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 9, 0), 0, 0));
		// Labels sit in column 0, mode check boxes in column 1, inputs in column 3 and folder
		// buttons in column 5, each on or near its label's row.
		BodyPanel.add(FTPOnlyCheckBox, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 6, 1), 19, 0));
		BodyPanel.add(FullImportCheckBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 0, 15), -2, 0));
		BodyPanel.add(PasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 3, 5, 72), 0, 6));
		BodyPanel.add(ChipFormatLabel, new GridBagConstraints(0, 5, 1, 3, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 1, 0, 0), 0, 12));
		BodyPanel.add(EMailLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		BodyPanel.add(PasswordField, new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 1), 138, 4));
		BodyPanel.add(FTPChipFilesTextField, new GridBagConstraints(3, 4, 1, 2, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 2, 0), 99, 5));
		BodyPanel.add(ChipFormatComboBox, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 1, 11, 0), 5, 3));
		BodyPanel.add(EMailCheckBox, new GridBagConstraints(3, 8, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 5, 1), -3, 0));
		BodyPanel.add(FtpTextField, new GridBagConstraints(3, 9, 1, 2, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 0, 7, 1), 91, 6));
		BodyPanel.add(TargetDirectoryTextField, new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 1, 10, 2), 100, 6));
		BodyPanel.add(FtpLoginTextField, new GridBagConstraints(3, 12, 1, 2, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, -1, 0, 2), 100, 5));
		BodyPanel.add(LoginTextField, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 100, 5));
		BodyPanel.add(FTPChipFilesToggleButton, new GridBagConstraints(5, 4, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 1, 12), 5, 0));
		BodyPanel.add(ChipFileToggleButton, new GridBagConstraints(5, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 2, 13), 6, 0));
		BodyPanel.add(FtpPasswordField, new GridBagConstraints(3, 14, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(9, 0, 15, 2), 91, 4));
		BodyPanel.add(ChipFileTextField, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 2, 0), 39, 5));
		getContentPane().add(BottomPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(DonejButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(9, 0, 18, 24), 0, 0));
		getContentPane().add(SynchjButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
		         ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(9, 0, 18, 24), 0, 0));
		getContentPane().add(CanceljButton, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0
		         ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(11, 47, 20, 52), 0, 0));
		getContentPane().add(HelpToggleButton, new GridBagConstraints(4, 2, 1, 2, 0.0, 0.0
		            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(9, 7, 16, 116), 0, 0));
	}
	

	/**
	 * Requires only the operator login and password, not the full form check that Import uses. A
	 * userID of 0 means the login failed: the password field is cleared and nothing else happens.
	 * Otherwise, SynchUtility is built from the Oracle settings with the decoded Oracle password,
	 * the Access settings and two row flags, and then shown. Any exception ends the process.
	 */
	private void synchjButton_actionPerformed(ActionEvent e) {
		try {
			if ( (0 != LoginTextField.getText().length()) 
				 && (0 != PasswordField.getPassword().length) ) {
				JobManager job = new JobManager();
				if ( null == database ) {
					this.connectToDatabase();
				}		
				// The same database connection is reused for authentication, after one is made if
				// none exists.
				long userID = job.authenticate(LoginTextField.getText(),
						new String(PasswordField.getPassword()),
						database);

				if (0 == userID) {
					JOptionPane.showMessageDialog(this, "Incorrect Login / Password.",
							"Chip Import Utility",JOptionPane.ERROR_MESSAGE);
					PasswordField.setText("");
				}else {
					Logger.log("====================================================================", Logger.INFO);
					Logger.log("                     Start of Tables Synchronization", Logger.INFO);
					Logger.log("--------------------------------------------------------------------", Logger.INFO);

					boolean insertRow = false;
					boolean deleteRow = false;

					// insertRow and deleteRow are true only when equal to TRUE ignoring case. Any
					// other value gives false, and a missing key also gives false and is logged.
					if ( null != propertiesValue[26] ) {
						if ( (propertiesValue[26]).compareToIgnoreCase("TRUE") == 0 )
							insertRow = true;
					} else {
						Logger.log(propertiesName[26] + " property Not found in Properties File", Logger.WARNING);
						Logger.log(propertiesName[26] + " Defult value taken as False", Logger.WARNING);
					}

					if ( null != propertiesValue[27] ) {
						if ( (propertiesValue[27]).compareToIgnoreCase("TRUE") == 0 )
							deleteRow = true;
					} else {
						Logger.log(propertiesName[27] + " property Not found in Properties File", Logger.WARNING);
						Logger.log(propertiesName[27] + " Defult value taken as False", Logger.WARNING);
					}

					// The Access driver in slot 5 is passed before the Access URL in slot 4, and
					// slot 7 is passed as it was read.
					SynchUtility synchUtil = new SynchUtility(
							propertiesValue[0],
							propertiesValue[1],
							propertiesValue[2],
							decode(propertiesValue[3]),
							propertiesValue[5],
							propertiesValue[4],
							propertiesValue[6],
							propertiesValue[7],
							insertRow,
							deleteRow
					);
					synchUtil.show();

					Logger.log("--------------------------------------------------------------------", Logger.INFO);
					Logger.log("                    End Of Tables Synchronization", Logger.INFO);
					Logger.log("====================================================================", Logger.INFO);
				}
			} else {
				JOptionPane.showMessageDialog(this,
						"Login / Password. Not Specified",
						"Chip Import Utility",JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			Logger.log("Unable to continue, hence Exiting", Logger.FATAL);
			Logger.log("Exception = " + ex.getMessage(), Logger.WARNING);
			Logger.log("class= " + ex.getClass(), Logger.WARNING);
			exitOnException(ex);
		}					
	}
	
	
	/**
	 * Only an approved choice replaces the folder text; Cancel leaves it as it was. A new chooser
	 * is made each time, so it opens at its default location.
	 */
	private void ChipFileToggleButton_actionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle("select Folder to import");
		int returnval = jFileChooser.showDialog(this, "open");
		if(returnval == JFileChooser.APPROVE_OPTION) {
			ChipFileTextField.setText( jFileChooser.getSelectedFile().getAbsolutePath() );
		}
	}
	

	private void FTPChipFilesToggleButton_actionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle("select Folder to FTP");
		int returnval = jFileChooser.showDialog(this, "open");
		if(returnval == JFileChooser.APPROVE_OPTION) {
			FTPChipFilesTextField.setText( jFileChooser.getSelectedFile().getAbsolutePath());
		}
	}
	

	/**
	 * Quit is option 0, which equals YES_OPTION, so only that choice ends the process, with status
	 * 1. Cancel or closing the dialog keeps the window open.
	 */
	private void CanceljButton_actionPerformed(ActionEvent e) {
		String ObjButtons[] = {"Quit", "Cancel"};
		int PromptResult = JOptionPane.showOptionDialog(null,
		                "This will quit the Import Utility\n Do you really want to quit?",
		                "Quit Confirmation",
		                JOptionPane.YES_NO_OPTION,
		                JOptionPane.QUESTION_MESSAGE,
		                null,
		                ObjButtons,
		         		ObjButtons[0]
		);
		if(PromptResult == JOptionPane.YES_OPTION) {
			System.exit(1);
		}
	}

	
	/**
	 * Enables or disables the chip folder field, its chooser button and the format list together,
	 * following the Import box. It reads only the box state and ignores the event, so other
	 * methods call it with null.
	 */
	private void FullImportCheckBox_actionPerformed(ActionEvent e) {
		if(FullImportCheckBox.isSelected()) {
			ChipFileTextField.setEnabled(true);
			ChipFileToggleButton.setEnabled(true);
			ChipFormatComboBox.setEnabled(true);
		} else {
			ChipFormatComboBox.setEnabled(false);
			ChipFileTextField.setEnabled(false);
			ChipFileToggleButton.setEnabled(false);
		}
	}
	

	/**
	 * Keeps the FTP folder field and its button in step with the FTP Only box. Like the Import
	 * handler, it ignores the event and is called with null.
	 */
	private void FTPOnlyCheckBox_actionPerformed(ActionEvent e) {
		if(FTPOnlyCheckBox.isSelected()) {
			FTPChipFilesTextField.setEnabled(true);
			FTPChipFilesToggleButton.setEnabled(true);
		}else {
			FTPChipFilesTextField.setEnabled(false);
			FTPChipFilesToggleButton.setEnabled(false);
		}
	}
	
	
    /**
     * The order matters here. Fields are checked and credentials verified, then the form is copied
     * into propertiesValue and saved before dalroRix runs, so the saved file reflects this run
     * even if the import fails. The button stays disabled and the wait cursor stays shown until
     * dalroRix returns.
     */
    private void DonejButton_actionPerformed(ActionEvent e) {
        try {
	        // When checkGUIFields returns false, it has already told the operator why, so nothing
	        // more happens.
	        if ( checkGUIFields() )	{                
	            JobManager job = new JobManager();
	            if ( null == database ) {
		            this.connectToDatabase();
		         }		
	            long userID = job.authenticate(
		    		        LoginTextField.getText(),
		    		        new String(PasswordField.getPassword()),
							database
		            );
		        // A result of 0 from authenticate is treated as a failed login. The password is
		        // cleared and the form stays as it is.
		        if (0 == userID)  {
			        JOptionPane.showMessageDialog(this, "Incorrect Login / Password.",
					"Chip Import Utility",JOptionPane.ERROR_MESSAGE);
			        PasswordField.setText("");                    
		        } else {
					// The disabled button and wait cursor stay until dalroRix returns. They are
					// restored below only on a normal return, because an exception leads to
					// exitOnException.
					DonejButton.setEnabled(false);
					this.setCursor ( new Cursor( Cursor.WAIT_CURSOR ) );
		         	// The operator password was needed only for authenticate, so it is cleared
		         	// before the long run.
		         	PasswordField.setText("");
			        this.populateVariablesFromGUI();
			        String currentPath = System.getProperty("user.dir");
			        if ( null != parametersFile ) {
						// Log, error message and control file paths under the working directory
						// are saved relative to it. With user.dir /ciu, /ciu/logs/a.log
						// becomes logs/a.log, since the +1 drops the separator. A property missing
						// from the file is left as it is and saved empty.
						if (null != propertiesValue[17] && propertiesValue[17].startsWith(currentPath)) {
					        propertiesValue[17] = propertiesValue[17].substring(currentPath.length()+1,propertiesValue[17].length());
						}
						if ( null != propertiesValue[18] && propertiesValue[18].startsWith(currentPath) ) {
					        propertiesValue[18] = propertiesValue[18].substring(currentPath.length()+1,propertiesValue[18].length());
						}
						if ( null != propertiesValue[20] && propertiesValue[20].startsWith(currentPath)) {
					        propertiesValue[20] = propertiesValue[20].substring(currentPath.length()+1,propertiesValue[20].length());
						}
						
						// Every key is written back, and null slots are saved as empty strings.
						// Keys that were missing from the file therefore appear in it afterwards
						// with no value.
						for (int eachKey = 0 ; eachKey < propertiesName.length; eachKey++ ) {
							try {
						        parametersFile.putValue (
				                     propertiesName[eachKey],
				                     propertiesValue[eachKey]==null ? "" : propertiesValue[eachKey]
						        );
							} catch(ApplicationException ex) {
								Logger.log(ex.getMessage(), Logger.WARNING);
								Logger.log("Exception= " + ex.getMessage(), Logger.WARNING);
							}
						}
			            parametersFile.savePropertiesFile();
			        }
					int messageLevel = 0;
					try { 
						// Integer.parseInt throws NumberFormatException for null or non-numeric
						// text, which is logged and leaves level 0. Unlike the constructor, this
						// code passes a negative level through unchanged.
						messageLevel = Integer.parseInt(propertiesValue[22]);
						Logger.log("Message level = " + messageLevel, Logger.INFO);
					} catch(NumberFormatException ex) {
						Logger.log ( "AB0006: for messageLevel" , Logger.WARNING);
						Logger.log ( "value got = " + propertiesValue[22], Logger.WARNING);
						Logger.log("Exception= " + ex.getMessage(), Logger.WARNING);
					}
			        // Arguments follow dalroRix's parameter order. The e-mail flag is passed
			        // negated, and the control file path is rebuilt from the working directory and
			        // slot 20, which may have just been made relative.
			        job.dalroRix (
				     	FullImportCheckBox.isSelected(),
					        	ChipFileTextField.getText(),
					        	FTPOnlyCheckBox.isSelected(),
					        	FTPChipFilesTextField.getText(),
					        	(String)ChipFormatComboBox.getSelectedItem(),
					        	!EMailCheckBox.isSelected(),
					        	FtpTextField.getText(),
					        	TargetDirectoryTextField.getText(),
					        	FtpLoginTextField.getText(),
				        		new String(FtpPasswordField.getPassword()),
								propertiesValue[0],
								propertiesValue[1],
								propertiesValue[2],
								decode(propertiesValue[3]),
								propertiesValue[5],
								propertiesValue[4],
							    propertiesValue[6],
							    decode(propertiesValue[7]),
								diskSize,
								currentPath + File.separator + propertiesValue[20],
								propertiesValue[21],
					            messageLevel,
					            userID,
					            ext_List,
								maxInExpressions
					 );
				
					// Reached only when dalroRix returns normally.
					this.setCursor ( new Cursor( Cursor.DEFAULT_CURSOR ) );
					DonejButton.setEnabled(true);
					Logger.log("Finished Exceution", Logger.INFO);

					JOptionPane.showMessageDialog( this, "Finished Execution", "Chip Import Utility", JOptionPane.INFORMATION_MESSAGE);
		        }
	        } 
        }catch (Exception ex) {
			Logger.log("Unable to continue, hence Exiting", Logger.FATAL);
			Logger.log("Exception = " + ex.getMessage(), Logger.WARNING);
			Logger.log("class= " + ex.getClass(), Logger.WARNING);
			exitOnException(ex);
       }
   }
	

	/**
	 * Starts notepad.exe on GUI_HELP.txt in the working directory, so that program must be found
	 * through the system path. If the process cannot start, the IOException is logged and the
	 * window stays open.
	 */
	private void HelpToggleButton_actionPerformed(ActionEvent e) {
		Runtime rt = Runtime.getRuntime();
		String currentDir = System.getProperty("user.dir");
		try {
			// pass the path as one argument so folders with spaces work
			rt.exec(new String[] {"notepad.exe", currentDir + File.separator + "GUI_HELP.txt"});
		} catch (IOException ex) {
			Logger.log("Unable to open GUI_Guidelines.htm", Logger.WARNING);
			Logger.log("command was : notepad.exe " + currentDir + File.separator + "GUI_Guidelines.htm", Logger.DEBUG);
			Logger.log("Exception= " + ex.getMessage(), Logger.WARNING);
		}
		
	}

	
	/**
	 * Reports the failure on standard output, in the log and in a modal dialog, then ends the
	 * process with status 1 once the dialog is closed. The constructor also calls it before the
	 * window is shown, so the dialog can appear with no visible parent.
	 */
	private void exitOnException(Exception ex) {
		System.out.println( "Some Error occured, Exiting Application."
				+ "\nplease check the log file: " + Logger.getLogFileName() );
		Logger.log("Inside exitOnException about to exit", Logger.DEBUG);
		Logger.log(ex.getMessage(), Logger.WARNING);
		JOptionPane.showMessageDialog( this, "Some Error occured, Exiting Application."
				+ "\nplease check the log file: " + Logger.getLogFileName(),
				"ERROR in Execution",JOptionPane.ERROR_MESSAGE);
		
		System.exit(1);
	}
	
	
}
