/*
 * Holds the intent action strings that MainActivity and ForegroundService exchange, and the id
 * under which the service posts its foreground notification.
 */
package com.poc.poc_md;

public class Constants {
	public interface ACTION {
		public static String MAIN_ACTION = "com.poc.poc_md.action.main";
		public static String PAUSE_ACTION = "com.poc.poc_md.action.pause";
		public static String PLAY_ACTION = "com.poc.poc_md.action.play";
		public static String STARTFOREGROUND_ACTION = "com.poc.poc_md.action.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.poc.poc_md.stopforeground";
	}

	public interface NOTIFICATION_ID {
		public static int FOREGROUND_SERVICE = 101;
	}
}
