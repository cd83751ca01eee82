/*
 * Holds one signed-in user's key and type, a current and a previous coordinate pair, and the ID,
 * type and status of one real-time task as strings. Every field except the type has a setter, so
 * changing the type means building a new object, as the tests do. Coordinates start at 0.0 and the
 * task fields start at null.
 */
package com.symeza.symeza.cn_nndc_20002.model;

public class UserModel {

	private String key;
	//2: 司机
	private int userType;

	private double myLatitude;
	private double myLongitude;
	/**
	 * CoreServiceTest expects a successful UUL_CB answer to copy the current pair into this pair.
	 */
	private double myOldLatitude;
	private double myOldLongitude;

	private String v2TaskID;
	private String v2TaskType;
	private String v2TaskStatus;

	public UserModel(String key, int userType) {
		this.key = key;
		this.userType = userType;
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public int getUserType() { return userType; }

	public double getMyLatitude() { return myLatitude; }
	public void setMyLatitude(double myLatitude) { this.myLatitude = myLatitude; }
	public double getMyLongitude() { return myLongitude; }
	public void setMyLongitude(double myLongitude) { this.myLongitude = myLongitude; }
	public double getMyOldLatitude() { return myOldLatitude; }
	public void setMyOldLatitude(double myOldLatitude) { this.myOldLatitude = myOldLatitude; }
	public double getMyOldLongitude() { return myOldLongitude; }
	public void setMyOldLongitude(double myOldLongitude) { this.myOldLongitude = myOldLongitude; }

	public String getV2TaskID() { return v2TaskID; }
	public void setV2TaskID(String v2TaskID) { this.v2TaskID = v2TaskID; }
	public String getV2TaskType() { return v2TaskType; }
	public void setV2TaskType(String v2TaskType) { this.v2TaskType = v2TaskType; }
	public String getV2TaskStatus() { return v2TaskStatus; }
	public void setV2TaskStatus(String v2TaskStatus) { this.v2TaskStatus = v2TaskStatus; }

	//清空实时任务状态，保留用户
	public void clearV2Status() {
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
