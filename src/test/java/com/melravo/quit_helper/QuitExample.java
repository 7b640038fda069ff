package com.melravo.quit_helper;

import java.lang.reflect.Method;

/**
 * What the Unity game does when it quits: BKQuitHelper.Instance(), then the private AN_Exit by
 * reflection, which ends the process with status 0. Run outside the test runner.
 */
public class QuitExample {
    public static void main(String[] args) throws Exception {
        System.out.println("Quitting through BKQuitHelper.AN_Exit");
        BKQuitHelper helper = BKQuitHelper.Instance();
        Method exit = BKQuitHelper.class.getDeclaredMethod("AN_Exit");
        exit.setAccessible(true);
        exit.invoke(helper);
        System.out.println("AN_Exit returned; the process did not end");
    }
}
