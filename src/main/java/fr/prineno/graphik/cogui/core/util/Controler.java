/*
 * Collects messages in memory: each add method wraps its text, an optional list of concerned
 * objects and an optional list of Swing actions in a Message tagged with a severity, and appends
 * it to the messages list in call order. The Info, Warning and Error variants fix the severity to
 * one of the Message constants, while the addMessage variants take it as an int and store it as
 * given.
 */
package fr.prineno.graphik.cogui.core.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class Controler 
{

	/**
	 * Messages in the order they were added; duplicates are kept, and nothing in this class
	 * removes entries.
	 */
	protected ArrayList<Message> messages;
	
	public Controler() 
	{
		this.messages = new ArrayList<>();
	}

	/**
	 * kindOfMessage is stored unchecked, so any int ends up in the message, not only the three
	 * Message constants.
	 */
	public void addMessage(int kindOfMessage, String txt, List concerned, List<Action> proposedActions) {
		messages.add(new Message(kindOfMessage, txt, concerned, proposedActions));
	}
	public void addMessage(int kindOfMessage, String txt, List concerned) {
		messages.add(new Message(kindOfMessage, txt, concerned)); 
	}
	public void addMessage(int kindOfMessage, String txt) {
		messages.add(new Message(kindOfMessage, txt)); 
	} 
	public void addInfo(String txt, List concerned, List<Action> proposedActions) {
		messages.add(new Message(Message.INFO, txt, concerned, proposedActions));
	}
	public void addInfo(String txt, List concerned) {
		messages.add(new Message(Message.INFO, txt, concerned)); 
	}
	public void addInfo(String txt) {
		messages.add(new Message(Message.INFO, txt)); 
	} 
	public void addWarning(String txt, List concerned, List<Action> proposedActions) {
		messages.add(new Message(Message.WARNING, txt, concerned, proposedActions));
	}
	public void addWarning(String txt, List concerned) {
		messages.add(new Message(Message.WARNING, txt, concerned)); 
	}
	public void addWarning(String txt) {
		messages.add(new Message(Message.WARNING, txt)); 
	} 
	public void addError(String txt, List concerned, List<Action> proposedActions) {
		messages.add(new Message(Message.ERROR, txt, concerned, proposedActions));
	}
	public void addError(String txt, List concerned) {
		messages.add(new Message(Message.ERROR, txt, concerned)); 
	}
	public void addError(String txt) {
		messages.add(new Message(Message.ERROR, txt)); 
	}
 
	//***********************************************************
	public class Message implements Serializable
	{
		/**
		 * Severity codes, where a lower number is more severe: ERROR is 0, WARNING 1 and INFO 2.
		 */
		public static final int INFO=2;
		public static final int WARNING=1;
		public static final int ERROR=0;
		int err_type;
		String str;
		List concerned_objs;
		List<Action> proposedActions;
		
		/**
		 * The shorter constructors delegate to the full one, leaving the concerned objects and
		 * proposed actions null rather than empty.
		 */
		Message(int err_type,String text){
			this(err_type,text,null,null);
		}
		
		Message(int err_type,String text,List concerned){
			this(err_type,text,concerned,null);
		}
		
		Message(int err_type,String text,List concerned, List<Action> proposedActions){
			this.err_type=err_type;
			this.str=text;
			this.concerned_objs=concerned;
			this.proposedActions = proposedActions;
		}
		
	}
}
