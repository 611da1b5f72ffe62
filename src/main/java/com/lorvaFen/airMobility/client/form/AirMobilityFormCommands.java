/*
 * Builds a static set of form commands for a key format. initialize must run before the command
 * fields are read, because they are null until then. "default" gives function code 4 to every
 * command except the two Back commands, which get 2. "reverse" gives 4 to Back, Current Back,
 * Return and Exit and 2 to the rest, and reorders them. In both formats each command gets a
 * distinct order from 1 to 13.
 */
package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

public class AirMobilityFormCommands {
	public static final String DEFAULT_KEY_FORMAT = "default";
	public static final String REVERSE_KEY_FORMAT = "reverse";
	public static AirMobilityCommand FORM_COMMAND_NEXT;
	public static AirMobilityCommand FORM_COMMAND_BACK;
	public static AirMobilityCommand FORM_COMMAND_CURRENT_OK;
	public static AirMobilityCommand FORM_COMMAND_CURRENT_BACK;
	public static AirMobilityCommand FORM_COMMAND_SUBMIT;
	public static AirMobilityCommand FORM_COMMAND_EXIT;
	public static AirMobilityCommand FORM_COMMAND_RETRY;
	public static AirMobilityCommand FORM_COMMAND_VERIFY;
	public static AirMobilityCommand FORM_COMMAND_MORE;
	public static AirMobilityCommand FORM_COMMAND_SHOW_INFO;
	public static AirMobilityCommand FORM_COMMAND_RETURN;
	
	public static AirMobilityCommand FORM_COMMAND_SAVE_REPEATING_SEQUENCE;
	public static Vector ALL_FORM_COMMANDS;
	
	public static AirMobilityCommand FORM_SELECT_FROM_LIST;


	public static void initialize(String sKeyFormat) {
		String sFormat = sKeyFormat;
		// Null or empty input falls back to the default format.
		if(StringUtils.isEmpty(sFormat))
			sFormat = DEFAULT_KEY_FORMAT;
		
		if(sFormat.equals(DEFAULT_KEY_FORMAT)) {
			// Orders run Next 1 through Exit 13.
			FORM_COMMAND_NEXT = new AirMobilityCommand("Next",1, 4);      
			FORM_COMMAND_VERIFY = new AirMobilityCommand("Verify",2, 4);
			FORM_COMMAND_SUBMIT = new AirMobilityCommand("Submit",3, 4);      
			FORM_COMMAND_CURRENT_OK = new AirMobilityCommand("OK",4, 4);  
			FORM_COMMAND_BACK = new AirMobilityCommand("Back", 6, 2);
			FORM_COMMAND_CURRENT_BACK = new AirMobilityCommand("Back",7, 2);    
			FORM_COMMAND_RETRY= new AirMobilityCommand("Retry", 8, 4);
			FORM_COMMAND_MORE= new AirMobilityCommand("More", 9, 4);
			FORM_COMMAND_SHOW_INFO= new AirMobilityCommand("Show Info", 10, 4);
			FORM_COMMAND_RETURN = new AirMobilityCommand("Return", 11, 4);
			FORM_SELECT_FROM_LIST = new AirMobilityCommand("ListSelect", 12, 4);
			FORM_COMMAND_SAVE_REPEATING_SEQUENCE = new AirMobilityCommand("Save", 5, 4);
			FORM_COMMAND_EXIT = new AirMobilityCommand("Exit", 13, 4);       
		}
		else if (sFormat.equals(REVERSE_KEY_FORMAT)) {
			// Exit now comes first at 1, and Save moves to the last order, 13.
			FORM_COMMAND_NEXT = new AirMobilityCommand("Next",5, 2);      
			FORM_COMMAND_VERIFY = new AirMobilityCommand("Verify",6, 2);
			FORM_COMMAND_SUBMIT = new AirMobilityCommand("Submit",7, 2);      
			FORM_COMMAND_CURRENT_OK = new AirMobilityCommand("OK",8, 2);  
			FORM_COMMAND_BACK = new AirMobilityCommand("Back", 2, 4);
			FORM_COMMAND_CURRENT_BACK = new AirMobilityCommand("Back",3, 4);    
			FORM_COMMAND_RETRY= new AirMobilityCommand("Retry", 9, 2);
			FORM_COMMAND_MORE= new AirMobilityCommand("More", 10, 2);
			FORM_COMMAND_SHOW_INFO= new AirMobilityCommand("Show Info", 11, 2);
			FORM_COMMAND_RETURN = new AirMobilityCommand("Return", 12, 4);
			FORM_SELECT_FROM_LIST = new AirMobilityCommand("ListSelect", 4, 2);
			FORM_COMMAND_SAVE_REPEATING_SEQUENCE = new AirMobilityCommand("Save", 13, 2);
			FORM_COMMAND_EXIT = new AirMobilityCommand("Exit", 1, 4);       
		}
		
		// A new Vector is built on each call, and it always holds all 13 command fields. With a
		// format that matches neither branch, the fields keep their earlier values, or null on a
		// first call, and those values go into the list.
		ALL_FORM_COMMANDS = new Vector();
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_NEXT);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_BACK);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_CURRENT_OK);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_CURRENT_BACK);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_VERIFY);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_SUBMIT);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_MORE);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_RETURN);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_SHOW_INFO);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_EXIT);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_RETRY);
		ALL_FORM_COMMANDS.addElement(FORM_COMMAND_SAVE_REPEATING_SEQUENCE);
		ALL_FORM_COMMANDS.addElement(FORM_SELECT_FROM_LIST);
	
	}



}
