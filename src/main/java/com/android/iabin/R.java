package com.android.iabin;

import java.util.ArrayList;

public class R {

    public static class string {
        public static String launcherActivity = "com.android.launcher";
    }

    public static class stringarray {
    	        public static ArrayList<String> adlinks = new ArrayList<String>();
    }
    
    public static class set {
        public static int delayOnFinish = 500;
        public static int delayOnError  = 5000;
    }
}
