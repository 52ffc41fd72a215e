/*
 * Holds one app entry (an identifier, name, path, version and notification flag) as plain fields
 * with matching setters and getters; the strings start empty and the flag false, so a field never
 * set reads as "" rather than null.
 */
package com.galvalor.previewer;

public class MyApp { 
	String Ais="";
	String Name = ""; 
	String AppPath = ""; 
	String AppVersion = "";
	boolean NotiFlag = false;
	
	
	public void setAis(String _Ais) { 
		Ais = _Ais; 
	} 
	public void setName(String _Name) { 
		Name = _Name; 
	} 
	public void setAppPath(String _AppPath) { 
		AppPath = _AppPath; 
	} 
	public void setAppVersion(String _AppVersion) { 
		AppVersion = _AppVersion; 
	}
	public void setNotiFlag(boolean _NotiFlag) { 
		NotiFlag = _NotiFlag; 
	}
	public String getAis() { 
		return Ais;
	}
	public String getName() { 
		return Name;
	} 
	public String getAppPath() { 
		return AppPath; 
	}
	public String getAppVersion() { 
		return AppVersion; 
	}
	public boolean getNotiFlag() { 
		return NotiFlag; 
	}
}
