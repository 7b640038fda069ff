/*
 * Lazily creates one shared helper, whose private method ends the process with exit status zero.
 */
package com.melravo.quit_helper;

public class BKQuitHelper {

	private static BKQuitHelper m_insatance;
	public static BKQuitHelper Instance(){
		if(m_insatance == null)
			m_insatance = new BKQuitHelper();
		return m_insatance;
	}
	
	@SuppressWarnings("unused")
	private void AN_Exit(){
		System.exit(0);
	}
}
