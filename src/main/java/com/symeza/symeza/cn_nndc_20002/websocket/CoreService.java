/*
 * Runs as a long-lived Android service that keeps one Socket.IO connection in static fields, logs
 * in over it, and turns server pushes into notifications, sounds, vibration, broadcasts and
 * activity launches. connectSocket builds the socket and passes this service as the callback.
 * onConnect sends the login package, on() hands each event's first argument to
 * serverPushMessageToMe, and onError/onDisconnect clear the shared state and may retry against
 * another URL. Pushed arrays are dispatched item by item to per-type handlers that update
 * SymeZaUtil.userModel, broadcast an action guarded by the socketevent permission, and repost the
 * one shared Notification object under a per-type id. onCreate prepares the notification and the
 * reconnect receiver before the first connect, and onDestroy disconnects and frees the wake lock
 * and media players.
 */
package com.symeza.symeza.cn_nndc_20002.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_nndc_20002.SymeZa;
import com.symeza.symeza.cn_nndc_20002.SymeZaUtil;
import com.symeza.symeza.cn_nndc_20002.R;
import com.symeza.symeza.cn_nndc_20002.StringUtil;
import com.symeza.symeza.cn_nndc_20002.base.EmptyService;
import com.symeza.symeza.cn_nndc_20002.main.Content;
import com.symeza.symeza.cn_nndc_20002.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_nndc_20002.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_nndc_20002.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_nndc_20002.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_nndc_20002.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,IOCallback{
	
	/**
	 * Window in milliseconds (7000). A disconnect or error arriving sooner than this after
	 * mConnectTime counts as a failed connection, and changeSocketUrl may then switch URL. It is a
	 * double, but it is compared against a long difference of epoch milliseconds.
	 */
	private static final double CONNECT_DISCONNECT_GAP_TIME=7*1000;
	
	/**
	 * Action handled by ReconnectSocketListener, which calls connectSocket. The receiver is
	 * registered in onCreate with the socketevent permission, so only senders holding that
	 * permission reach it.
	 */
	public static final String RE_CONNECT_SOCKET_BROADCAST="com.symeza.symeza.cn_nndc_20002.reconnectsocket";
	
	/**
	 * Delay in milliseconds before resending the login package after a "0" or global socket
	 * exception login reply. The sleep blocks whichever thread delivered the socket event to on().
	 */
	private static final int RECONNECT_TIMEOUT=2000;

	private static final String TAG = CoreService.class.getSimpleName();
	/**
	 * Returned from onBind, so a bound client can call getService and invoke this instance's
	 * public methods directly.
	 */
	private final IBinder mBinder = new CoreServiceBinder();
	
	/**
	 * Fetched once in onCreate and used for every cancel/notify pair in the push handlers.
	 */
	public NotificationManager notificationManager;					    
	/**
	 * One Notification built in onCreate and reused for every post. Each handler overwrites its
	 * ticker, time and latest event info before notify, so posts under different ids share the
	 * same underlying object.
	 */
	public Notification notification;
	
	private static final int ID_NOTIFICATION = 1;
	
	/**
	 * Single shared socket. Null means no socket exists. connectSocket replaces it, and
	 * onError/onDisconnect null it. Being static, sendMessageStatic can emit through it without a
	 * service reference.
	 */
	public static SocketIO socketStatic=null;
	
	/**
	 * True from the start of a connect or login attempt until a login reply, error or disconnect.
	 * connectSocket returns early while it is set, so overlapping attempts cannot replace the
	 * socket mid-login.
	 */
	public static boolean isLogining=false;
	
	/**
	 * Becomes true only when a loginCallBack reply says global.success. sendLoginPackage, onError,
	 * onDisconnect, an unlogon push and endService all clear it. startService reconnects whenever
	 * it is false.
	 */
	public static boolean isLogined=false;
	
	/**
	 * Formats the month-day and 24-hour time shown as the content text of each posted
	 * notification.
	 */
	private static SimpleDateFormat dateformat=new SimpleDateFormat("MM-dd HH:mm:ss");
	
	/**
	 * Players in this group are created lazily in playSound on first use, reused on later pushes,
	 * and released together in onDestroy.
	 */
	private MediaPlayer locationUpdateFailedSound=null;
	private MediaPlayer newCallSoundForDriver=null;
	private MediaPlayer newCallSoundForRider=null;
	private MediaPlayer newDriverSound=null;
	private MediaPlayer newTaxiSound=null;
	private MediaPlayer newRiderSound=null;
	private MediaPlayer riderCreateOrderTaxiSound=null;
	private MediaPlayer driverGrabOrderSound=null;
	private MediaPlayer riderCancelOrderTaxiSound=null;
	private MediaPlayer driverCancelOrderTaxiSound=null;
	
	/**
	 * Created on the first TASK_CANCELED push. It is played on every cancellation, outside
	 * playSound's 30-second gap and silent-mode checks.
	 */
	private MediaPlayer mTaskCanceledSound=null;
	
	/**
	 * Sound for a NEW_DELIVERY_TASK item. progressNewDispatchEvent stops and releases it if it is
	 * still playing, then recreates it before the next play.
	 */
	private MediaPlayer mV2NewDispatchSound;
	//UI状态：前台
	public static final int STATUS_FRONT=2;
	//UI状态：后台
	public static final int STATUS_BACKGROUND=1;
	//UI状态：正在开关闭UI
	public static final int STATUS_ON_PROGRESS=0;
	
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy. Public and static, so code
	 * outside the class can test whether a service instance is running.
	 */
	public static boolean CoreServiceIsAlive=false;
	
	/**
	 * Epoch milliseconds of the last prompt sound. playSound plays again only when at least
	 * SOUND_PLAY_GAP has passed. Example: a sound at t=0 s means a push at t=20 s is silent, while
	 * one at t=31 s plays.
	 */
	private static long last_sound_play_time=0;
	/**
	 * Shared by the NEW_REAL_TIME_TAXI, DRIVER and RIDER front-screen branches. A taxi refresh
	 * broadcast at t=0 s therefore also suppresses a driver refresh at t=10 s; the next broadcast
	 * of any of the three can go out after t=30 s.
	 */
	private static long last_get_arround_person_time=0;
	/**
	 * Compared against GET_ORDER_TAXI_TIME in the NEW_RESERVE and RESERVE_TASK_* branches before
	 * they send their refresh broadcasts.
	 */
	private static long last_get_order_taxi_time=0;
	
	/**
	 * All three throttle gaps are 30000 ms, compared against differences of epoch milliseconds.
	 */
	private static final long SOUND_PLAY_GAP=30*1000;
	private static final long GET_ARROUND_PERSON_GAP=30*1000;
	private static final long GET_ORDER_TAXI_TIME=30*1000;
	
	/**
	 * Registered once in onCreate, guarded by the null check, and unregistered and nulled in
	 * onDestroy.
	 */
	private ReconnectSocketListener mReconnectListener;
	
	/**
	 * Epoch milliseconds of the latest connect call, reset again in onConnect. changeSocketUrl
	 * measures how quickly a failure followed it.
	 */
	private long mConnectTime;
	
	/**
	 * Set the first time changeSocketUrl handles a failure. Because both onError and onDisconnect
	 * call it, only the first failure of a connect attempt can switch the URL. connectSocket and
	 * onConnect reset it.
	 */
	private boolean mSocketIsDisConnected;
	
	/**
	 * True once onConnect fires for the current socket. A drop after a successful connect never
	 * triggers the URL switch.
	 */
	private boolean mCanConnect;
	
	/**
	 * Screen wake lock taken for a new dispatch. A timer releases it after 10 s and clears this
	 * field only if the field still holds that same lock.
	 */
	private PowerManager.WakeLock mNewDispatchWL;
	
	
	/**
	 * Handed out by onBind; getService returns the running service instance.
	 */
	public class CoreServiceBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}
	
	/**
	 * Called from onCreate. It connects only when no socket exists or login has not succeeded.
	 * While a login attempt is running, connectSocket itself returns at once, so repeated calls
	 * add nothing.
	 */
	@SuppressWarnings("deprecation")
	public void startService() {
		
		
		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService startService");
		
		
		
		if (socketStatic==null || !isLogined){
			connectSocket();
		}  
		
	}
	
	/**
	 * Requires a user model with a non-empty key and otherwise returns without changing any state.
	 * It takes a partial wake lock so the CPU stays up through connect and login. That lock is
	 * released by the next connectSocket, onError, onDisconnect or onDestroy. The method then
	 * drops any existing socket and opens a new one at SymeZaUtil.socketUrl with this service as
	 * the callback.
	 */
	public void connectSocket() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG,
						"Usermodel is null or key is null");
			}
			return;
		}
		if(SymeZaUtil.isDebug)
			Log.i(TAG, "connectSocket");
		// Callers include startService, the reconnect broadcast and changeSocketUrl. Returning
		// here keeps them from tearing down a socket whose login is still in flight.
		if (isLogining) { // 如果已经在做登陆操作
				return;
			}
		
		// Releases the previous lock before acquiring a new one, so each attempt holds at most one
		// partial wake lock.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();
		
		// Set before the socket is built, so that onError or onDisconnect caused by this attempt
		// can clear it.
		isLogining = true;
				
		try {
			
			// The old socket's callbacks also point at this service, so it is disconnected and
			// dropped before the replacement is assigned.
			if(socketStatic!=null){
				socketStatic.disconnect();
				socketStatic=null;
			}
			
			// If construction throws, socketStatic stays null, the connect block below is skipped,
			// and isLogining is cleared so a later call can retry.
			socketStatic = new SocketIO(SymeZaUtil.socketUrl);
			
			
		
		} catch (Exception e) {
			isLogining = false;
			Log.e(TAG, "create socket error : "+e.getMessage());
		}
		
		if(socketStatic!=null){
			try{
				// The time and both flags are reset just before connect, so a fast failure is
				// measured against this attempt and changeSocketUrl treats it as not yet
				// connected.
				mConnectTime=new Date().getTime();
				mSocketIsDisConnected=false;
				mCanConnect=false;
				socketStatic.connect(this);
			}catch(Exception ee){
				isLogining = false;
				Log.e(TAG, "socket connect error : "+ee.getMessage()+", socket : "+socketStatic);
			}
		}
				
	}


	
	/**
	 * socket 发送过来的消息
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		// Unnamed messages are only logged in debug builds. Every handled push arrives through a
		// named event in on().
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:"+json.toString());
		
	}

	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:" + data);
		
	}
	

	/**
	 * Clears all shared connection state and frees the wake lock. changeSocketUrl may then
	 * reconnect against another URL.
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		Log.e(TAG, "socket connect error : "+socketIOException.getMessage()+", socket : "+socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		changeSocketUrl();
	}
	
	/**
	 * Performs the same reset as onError, so a drop from either path leaves socketStatic null and
	 * isLogined false.
	 */
	@Override
	public void onDisconnect() {
		
		if(SymeZaUtil.isDebug)
			Log.e(TAG, "Socket disconnect!!!");
		
		isLogining = false;
		isLogined = false;
		socketStatic = null;
		
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		changeSocketUrl();
		
	}
	
	/**
	 * Acts only on the first failure of an attempt that never reached onConnect. If the failure
	 * came within 7000 ms of mConnectTime and SymeZaUtil allows a change, it switches URL and
	 * reconnects at once. Example: connect at t=0 and error at t=3000 ms gives a new URL and
	 * connectSocket. An error at t=9000 ms does nothing; reconnecting is then left to the
	 * reconnect broadcast or to startService.
	 */
	private void changeSocketUrl(){
		if(!mSocketIsDisConnected && !mCanConnect){
			mSocketIsDisConnected=true;
				
			//如果连接后很快断开，改变socket url，重新连接
					
			long curTime=new Date().getTime();
			
			if((curTime - mConnectTime) < CONNECT_DISCONNECT_GAP_TIME && SymeZaUtil.couldChangeSocketUrl()){
				
				//修改socket连接地址
				SymeZaUtil.changeSocketUrl();
				
				//直接尝试连接
				connectSocket();
						
			}
			
		}
	}
	
	
	/**
	 * Marks the socket as reachable so later drops skip URL switching, restamps mConnectTime, and
	 * starts login. isLogining stays true until the loginCallBack reply.
	 */
	@Override
	public void onConnect() {
		isLogining = true;
		mSocketIsDisConnected=false;
		mCanConnect=true;
		mConnectTime=new Date().getTime();
		sendLoginPackage();
			
	}

	/**
	 * socket on 某个事件
	 * 
	 * @params:event 事件名
	 * @params:args[0] 服务器返回的对象
	 */
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		// Only args[0] is used, and events without arguments are ignored. Any exception from the
		// handler, such as a cast or JSON error, is caught and logged here, so one bad push does
		// not propagate into the socket library.
		if (args != null && args.length > 0) {
			if (SymeZaUtil.isDebug)
				Log.e(TAG, "on:"+args[0].toString());
			
			try {
				serverPushMessageToMe(event, args[0]);
			} catch (Exception e) {
				Log.e(TAG, "string to json error : "+e.getMessage());
			}
		}
	}
	
	
	
	/**
	 * 发送带有事件的信息
	 * 
	 * @params:event 事件名
	 * @params:json  信息体
	 */
	@SuppressWarnings("deprecation")
	public void sendMessage(String event, JSONObject json) {
		
		// Emits only while the socket exists and reports itself connected; otherwise the message
		// is dropped without any error.
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, json);
		}
	}
	
	/**
	 * 发送带有事件的信息
	 * 
	 * @params:event 事件名
	 * @params:json  信息体
	 */
	@SuppressWarnings("deprecation")
	public static void sendMessageStatic(String event, JSONObject json) {
		
		// Static twin of sendMessage with the same connected check. Callers without a service
		// reference can use it.
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, json);
		}
	}
	
	/**
	 * 接收服务器返回的消息
	 * 
	 * @params:event 事件名
	 * @params:Object obj 服务器返回的对象
	 */
	private void serverPushMessageToMe(String event, Object obj) {
		
		// loginCallBack carries a string reply. A global socket exception marker leads to a
		// delayed login retry. Any other reply ends the attempt and is parsed as JSON.
		if("loginCallBack".equals(event)){//登陆事件
			
			// Assumes the server sends a string. Any other payload type throws ClassCastException,
			// which on() catches.
			String str =(String)obj;

			//全站socket异常
			if(!StringUtil.isEmpty(str) && str.indexOf("global.socket.exception")>0){
				// The retry keeps isLogining true. sendLoginPackage runs again after
				// RECONNECT_TIMEOUT ms, and its own reply comes back through this same branch.
				try {
		            
					Thread.sleep(RECONNECT_TIMEOUT);
		            
					sendLoginPackage();
				
				} catch (Exception e) {
					Log.e(TAG, "get login result json error : "+e.getMessage());
					
				}
			}else{
				
				// Any reply without the marker ends the login attempt, so connectSocket will
				// accept a new call.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(str);
					// Replies with msg or message but no messageType are login results. When both
					// keys exist, message takes precedence over msg.
					if ((json.has("msg") || json.has("message")) && !json.has("messageType")) { 
						try {
							
							String message="";
							if(json.has("message")){
								message=json.getString("message");
							}else if(json.has("msg")){
								message=json.getString("msg");
							}
							
							if (SymeZaUtil.isDebug)
								Log.e(TAG, message);
							
							// global.success is the only reply that sets isLogined, which also
							// stops startService from reconnecting.
							if ("global.success".equals(message)) {
								if (SymeZaUtil.isDebug)
									Log.e(TAG, "socket login success!!!");
								
								isLogined = true;
								
							} else if ("0".equals(message)) {
								//登陆失败
								
								// sleep + 重新登陆
					            
								Thread.sleep(RECONNECT_TIMEOUT);
					            
								// A "0" reply means login failed. The thread sleeps 2000 ms and
								// then resends the same key and signType.
								sendLoginPackage();

							//全站socket异常
							} else if("global.socket.exception".equals(message)){
								//登陆失败
								
								// sleep + 重新登陆
					            
					            Thread.sleep(RECONNECT_TIMEOUT);
					            
					            sendLoginPackage();
							} else if("mobileapp.user.unlogon".equals(message) || "global.key.invalid".equals(message)){
								// An unlogon or invalid-key reply clears the key and drops the
								// user model, then broadcasts socket_logout to holders of the
								// socketevent permission. Later connectSocket and sendLoginPackage
								// calls return early because the user model is null.
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel=null;
								
								Intent intent=new Intent();
								intent.setAction("com.symeza.symeza.cn_nndc_20002.socket_logout");
					    		
								if (Build.VERSION.SDK_INT > 7) {
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    		}
								sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
							}
						}catch (Exception e) {
							Log.e(TAG, "get login result json error : "+e.getMessage());
						}
					}else if(json.has("messageType")){
						try {
							
							String message="";
							if(json.has("message")){
								message=json.getString("message");
							}else if(json.has("msg")){
								message=json.getString("msg");
							}

							if (SymeZaUtil.isDebug){
								Log.e(TAG, message);
							}
							
							if ("mobileapp.user.unlogon".equals(message)){
								isLogined = false;
								socketStatic.disconnect();
								SymeZaUtil.userModel.setKey("");
							}
								
						}catch (Exception e) {
							Log.e(TAG, "get login result json error : "+e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : "+e.getMessage());
					
				}
			}
		}
		else{//其他事件
			
			// UUL_CB carries a JSON object string holding the result of a location upload.
			if("UUL_CB".equals(event)){
				try {
					JSONObject json = new JSONObject((String) obj);
					
					updateLocationPush(json);
					
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : "+e.getMessage());
					
				}
			}else if("UUL_CB".equals(event)){
				try {
					JSONObject json = new JSONObject((String) obj);
					
					updateLocationPush(json);
					
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : "+e.getMessage());
					
				}
			}else{
				try {
					
					// Every other event carries a JSON array of message objects. A payload that is
					// not an array throws and is logged.
					JSONArray obj_array = new JSONArray((String) obj);
					if (SymeZaUtil.isDebug)
						Log.i(TAG, "serverPushMessageToMe : "+obj_array.toString());
					
					if(obj_array==null || obj_array.length()<=0)
						return; //obj_array也有可能为null或"[]"， 对于这种情况暂不做任务处理
					
					// Items are walked from last to first. Posts under the same id replace earlier
					// ones, so if two items share a type, the one at index 0 is posted last and
					// stays visible.
					int index=obj_array.length()-1;//显示最新的信息
						
					// 震动
					 Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);  
			         // Runs once per non-empty array, not once per item. Values alternate off/on
			         // in milliseconds (100 off, 1000 on, 200 off, 1000 on, 300 off, 1000 on),
			         // which is 3600 ms in total. The -1 means the pattern does not repeat.
			         long[] pattern = {100, 1000, 200, 1000, 300, 1000};   // 停止 开启 停止 开启  
			  
			         vibrator.vibrate(pattern,-1);   
					  
					while(index>=0){
						// Casting throws if an element is not a JSON object. The outer catch then
						// skips every remaining item.
						JSONObject jsonObject = (JSONObject) obj_array.get(index);
						
						// Items with both type and msg go to showNotification. A NEW_DELIVERY_TASK
						// item is dispatched only when it lacks msg; with msg it takes this first
						// branch instead.
						if(jsonObject.has("type") && jsonObject.has("msg")){	
								showNotification(jsonObject.getString("type"),jsonObject.getString("msg"),jsonObject);
						
						}else if(jsonObject.has("type") && "NEW_DELIVERY_TASK".equals(jsonObject.getString("type"))){
							progressNewDispatchEvent(jsonObject);
						}
							
						index--;
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json array : "+e.getMessage());
				}
				
			}
			
		}
	}
	
	/**
	 * A message of "1" means the upload succeeded. Unlogon or invalid-key replies clear the key
	 * and broadcast socket_logout, but keep the user model. Any other message, or a reply with
	 * neither field, calls alertLocationUpdateError.
	 */
	private void updateLocationPush(JSONObject json){
		try {
			
			if (json.has("msg") || json.has("message")) { 
				
				String message="";
				if(json.has("message")){
					message=json.getString("message");
				}else if(json.has("msg")){
					message=json.getString("msg");
				}
				
				if (SymeZaUtil.isDebug)
					Log.i(TAG, "updateLocationPush result : "+ message);
				
				if ("1".equals(message)) {
					//提交位置成功
					updateLocationSuccess();
					
				} else if("mobileapp.user.unlogon".equals(message) || "global.key.invalid".equals(message)){
					SymeZaUtil.userModel.setKey("");
					
					
					Intent intent=new Intent();
					intent.setAction("com.symeza.symeza.cn_nndc_20002.socket_logout");
		    		
					if (Build.VERSION.SDK_INT > 7) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		}
					sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
					

				} else{
					//更新位置失败
					alertLocationUpdateError();
					
				}
				
			}else{
				alertLocationUpdateError();
			}
		} catch (Exception e) {
			Log.e(TAG, "update location error : "+e.getMessage());
		}
	}
	
	/**
	 * Copies the current coordinates into the old-position fields and stamps
	 * StaticUtil.lastTimeForUpdateLocationError with the current time.
	 */
	private void updateLocationSuccess(){
		
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());
		
		StaticUtil.lastTimeForUpdateLocationError=new Date().getTime();
		
		updateLastTimeNotify();
		
	}
	
	private void updateLastTimeNotify(){
		
	}
	
	private void alertLocationUpdateError(){
	}
	
	/**
	 * Briefly wakes the screen and lifts the keyguard, fills the shared notification, plays the
	 * type's sound, then branches on type. Each branch chooses a tap intent from the related
	 * screen's UI status, may broadcast to that screen, and posts under a fixed id, cancelling
	 * that id first. Task-progress types are handed to dedicated handlers.
	 */
	private void showNotification(String type,String msg,JSONObject jsonObject){
        
        try {
            /* 获取键盘锁, 并点亮屏幕 */

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Acquired and released within this block. ACQUIRE_CAUSES_WAKEUP makes acquiring turn
            // the screen on, and the keyguard is re-enabled right after being disabled.
            PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"bright");
            
            wl.acquire();
            
            /* 移除键盘锁 */
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            kl.disableKeyguard();
           
            /* 释放电源锁, 恢复键盘锁 */
            wl.release();
            kl.reenableKeyguard();
        } catch (Exception e) {
            
            Log.e(TAG, e.getMessage());
        }
	    // Computed once and used as content text by every branch below.
	    String date = dateformat.format(new Date());
	    	    
	    notification.tickerText =msg;
		// With defaults at 0, notify adds no system sound or vibration. Sound comes from playSound
		// and vibration from the array handler.
		notification.defaults=0;
	  
		notification.when = new Date().getTime();
	    
	    //播放声音
	    playSound(type);
	    
		// progressStatus returns one of the STATUS_* values read from the screen related to this
		// type. That value selects the tap intent in the switches below.
		int progressStatus= progressStatus(type);
		if(SymeZaUtil.isDebug)
			Log.e(TAG,"progressStatus : "+progressStatus);
	    
	    if("SYSTEM_NOTIFY".equals(type)){//系统通知
	    	
	    	processSystemMessage(jsonObject);
	    	
	    }else if("NEW_REAL_TIME_TAXI".equals(type)){ //出租车乘客实时通知
	    	
	    	PendingIntent contentIntent = null; 
	    	
	    	// For ON_PROGRESS the tap opens SymeZa, and for BACKGROUND it opens Content. For FRONT
	    	// it targets EmptyService and also asks the visible screen, by broadcast, to refresh.
	    	// Any other value leaves contentIntent null.
	    	switch(progressStatus){
	    	case STATUS_ON_PROGRESS:
	    			
		    		Intent taxiIntent = new Intent(this,SymeZa.class);
		    				
		    		contentIntent=PendingIntent.getActivity(this, 0,taxiIntent, 0);
	    			
	    			break;
	    	case STATUS_BACKGROUND:
	    		   			
	    		Intent newTaxiIntent = new Intent(this,Content.class);
	    			
	    		contentIntent=PendingIntent.getActivity(this, 0,newTaxiIntent, 0);
	    			
	    			break;
				
	    	case STATUS_FRONT:
				contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
				// Example: if the last refresh broadcast went out at t=0, a push at t=25 s only
				// updates the notification, while one at t=31 s broadcasts again and restamps the
				// time.
				if ((new Date().getTime() - last_get_arround_person_time) > GET_ARROUND_PERSON_GAP) {
					Intent getArroundPersonIntent=new Intent("com.symeza.symeza.cn_nndc_20002.newrealtimetaxi");
					getArroundPersonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(getArroundPersonIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");	
					last_get_arround_person_time = new Date().getTime();
				}
				
				break;
	    	
	    	}
	    	
	    	// Ids used here: 106 taxi, 105 driver, 104 rider, 103 ride call, 100 new reserve, 107
	    	// reserve created, 101 reserve canceled, 110 system, 109 new event, and 108 for every
	    	// real-time task update.
	    	notificationManager.cancel(106);
		    
		    // 把PendingIntent设置到Notification对象中去  
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(106, notification);
	    	
	    	
	    }else if("NEW_REAL_TIME_DRIVER".equals(type)){//司机实时通知
	    	
	    	PendingIntent contentIntent = null; 
	    	
	    	switch(progressStatus){
	    	case STATUS_ON_PROGRESS:
	    			
		    		Intent driverIntent = new Intent(this,SymeZa.class);
		    				
		    		contentIntent=PendingIntent.getActivity(this, 0,driverIntent, 0);
	    			
	    			break;
	    	case STATUS_BACKGROUND:
	    		   			
	    		Intent newDriverIntent = new Intent(this,Content.class);
	    		contentIntent=PendingIntent.getActivity(this, 0,newDriverIntent, 0);
	    			
	    			break;
				
	    	case STATUS_FRONT:
				contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
				if ((new Date().getTime() - last_get_arround_person_time) > GET_ARROUND_PERSON_GAP) {
					Intent getArroundPersonIntent=new Intent("com.symeza.symeza.cn_nndc_20002.newrealtimedriver");
					getArroundPersonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(getArroundPersonIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");	
					last_get_arround_person_time = new Date().getTime();
				}
				
				break;
	    	
	    	}
	    	
	    	notificationManager.cancel(105);
		    
		    // 把PendingIntent设置到Notification对象中去  
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(105, notification);
	    	
	    	
	    }else if("NEW_REAL_TIME_RIDER".equals(type)){//乘客实时通知
	    	
	    	PendingIntent contentIntent = null; 
	    	
	    	switch(progressStatus){
	    	case STATUS_ON_PROGRESS:
	    			
		    		Intent riderIntent = new Intent(this,SymeZa.class);
		    				
		    		contentIntent=PendingIntent.getActivity(this, 0,riderIntent, 0);
	    			
	    			break;
	    	case STATUS_BACKGROUND:
	    		   			
	    		Intent newRiderIntent = new Intent(this,Content.class);
	    		contentIntent=PendingIntent.getActivity(this, 0,newRiderIntent, 0);
	    			
	    			break;
				
	    	case STATUS_FRONT:
				contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
				if ((new Date().getTime() - last_get_arround_person_time) > GET_ARROUND_PERSON_GAP) {
					Intent getArroundPersonIntent=new Intent("com.symeza.symeza.cn_nndc_20002.newrealtimerider");
					getArroundPersonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(getArroundPersonIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");	
					last_get_arround_person_time = new Date().getTime();
				}
				
				break;
	    	
	    	}
	    	
	    	notificationManager.cancel(104);
		    
		    // 把PendingIntent设置到Notification对象中去  
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(104, notification);
	    	
	    	
	    }else if("NEW_RIDE_CALL".equals(type)){//叫车
	    	
	    	PendingIntent contentIntent = null; 
	    	
	    	switch(progressStatus){
	    	case STATUS_ON_PROGRESS:
	    			
		    		Intent rideCallIntent = new Intent(this,SymeZa.class);
		    				
		    		contentIntent=PendingIntent.getActivity(this, 0,rideCallIntent, 0);
		    			
		    		break;
	    	
	    	case STATUS_BACKGROUND:
					
				Intent rideCallContentIntent = new Intent(getApplicationContext(),Content.class);
				rideCallContentIntent.setAction("android.intent.action.MAIN");
				
				// FLAG_UPDATE_CURRENT with request code 0 updates any matching existing
				// PendingIntent instead of creating a second one.
				contentIntent=PendingIntent.getActivity(this, 0,rideCallContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    		break;
	    	
	    	case STATUS_FRONT:
	    		contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
    			// Unlike the other three real-time types, ride calls broadcast on every
    			// front-screen push, with no 30-second throttle.
    			Intent newRideCallIntent=new Intent();
    			newRideCallIntent.setAction("com.symeza.symeza.cn_nndc_20002.newridecall");
    			
    			newRideCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			sendBroadcast(newRideCallIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
    			
    			break;
	    	}
	    	
	    	notificationManager.cancel(103);
		    
		    // 把PendingIntent设置到Notification对象中去  
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(103, notification);
		    
	    	
	    }else if("NEW_RESERVE".equals(type)){
	
			// The ridercreateorder broadcast goes out only when more than 30 s have passed since
			// last_get_order_taxi_time; the notification is posted either way.
			PendingIntent contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
			if ((new Date().getTime() - last_get_order_taxi_time) > GET_ORDER_TAXI_TIME) {
				Intent createOrderIntent=new Intent();
				createOrderIntent.setAction("com.symeza.symeza.cn_nndc_20002.ridercreateorder");
	    		
				if (Build.VERSION.SDK_INT > 7) {
					createOrderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		}
				sendBroadcast(createOrderIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
			}
			
		    
		    notificationManager.cancel(100);
		    
		    // 把PendingIntent设置到Notification对象中去  
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(100, notification);
		    	    	
		    
		}else if("RESERVE_TASK_CREATED".equals(type)){//抢单信息通知
			
			// With FLAG_NO_CREATE, getActivity returns null when no matching PendingIntent already
			// exists, and the notification then has no tap action.
			PendingIntent contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class),PendingIntent.FLAG_NO_CREATE);
			if ((new Date().getTime() - last_get_order_taxi_time) > GET_ORDER_TAXI_TIME) {
				Intent gradOrderIntent=new Intent();
				gradOrderIntent.setAction("com.symeza.symeza.cn_nndc_20002.drivergradorder");
	    		
				if (Build.VERSION.SDK_INT > 7) {
					gradOrderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		}
				sendBroadcast(gradOrderIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
			}
			
			notificationManager.cancel(107);
		   	    
		    notification.setLatestEventInfo(this, msg, date, contentIntent);
		    notificationManager.notify(107, notification);
			
		}else if("RESERVE_TASK_CANCELED".equals(type)){//抢单信息取消
			
			PendingIntent contentIntent=null;
			
		    // User type 2 gets the ridercancelorder broadcast, matching the type-2 branch in
		    // playSound. Every other user type gets drivercancelorder.
		    if(2 == SymeZaUtil.userModel.getUserType()){
		    	contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
		    	
		    	if ((new Date().getTime() - last_get_order_taxi_time) > GET_ORDER_TAXI_TIME) {
					Intent intent=new Intent();
					intent.setAction("com.symeza.symeza.cn_nndc_20002.ridercancelorder");
		    		
			    	if (Build.VERSION.SDK_INT > 7) {
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	}
					sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				}
		    	
		    }else{
		    	
		    	contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);		    
				
		    	if ((new Date().getTime() - last_get_order_taxi_time) > GET_ORDER_TAXI_TIME) {
			    	
				    Intent intent=new Intent();
					intent.setAction("com.symeza.symeza.cn_nndc_20002.drivercancelorder");
					
			    	if (Build.VERSION.SDK_INT > 7) {
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	}	
					sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				}
		    	
		    }
			// 把PendingIntent设置到Notification对象中去
			notificationManager.cancel(101);
			notification.setLatestEventInfo(this, msg, date, contentIntent);
			notificationManager.notify(101, notification);
		
		}else if("DELIVERY_TASK_ACCEPTED".equals(type)){//通知司机已经抢单成功，请等待...
	    	
	    	// The task-progress types below delegate to handlers that share notification id 108,
	    	// so each update replaces the previous one.
	    	progressDeliveryTaskAcceptedEvent(progressStatus, msg, date);						    
		
	    }else if("DELIVERY_TASK_ROBBED".equals(type)){//通知有一个司机抢单成功
	    	
	    	progressTaskGrabedByOtherEvent(progressStatus, msg, date,jsonObject);						    
		
	    }else if("TASK_CANCELED".equals(type)){//实时任务司机取消
	    	
	    	progressTaskCanceledEvent(progressStatus, msg, date);						    
	    	
	    }else if("TASK_FINISHED".equals(type)){//实时任务完成
	    	
	    	progressTaskFinishedEvent(progressStatus, msg, date,jsonObject);						    
		
	    }else if("TASK_ARRIVED_START_POINT".equals(type)){//司机已经到达	    	
	    	
	    	progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg, date,jsonObject);						    
	
	    }else if("TASK_STARTED".equals(type)){//乘客已上车
		
	    	progressTaskRiderOnCar(progressStatus, msg, date,jsonObject);						    
	    
	    }else if("TASK_RESUME_WAITING_RIDER".equals(type)){//乘客已下车，司机误点
	    	
	    	progressTaskDriverWrongPressRiderOnCar(progressStatus, msg, date,jsonObject);	
	    	
	    }else if("NEW_EVENT".equals(type)){
	    	
	    	progressNewEvent(progressStatus, msg, date,jsonObject);						    
			
	    }
	    
	    
	    
		
	}
	
	
	/**
	 * Posts the message under id 110 only when msg is present and non-empty. Tapping targets
	 * EmptyService with action MAIN.
	 */
	private void processSystemMessage(JSONObject json){
		if(json==null || !json.has("msg")){
			return;
		}
		try{
			String msg=json.getString("msg");
			
			if(!StringUtil.isEmpty(msg)){
				
				Intent intent = new Intent(getApplicationContext(),EmptyService.class);
	    		intent.setAction("android.intent.action.MAIN");
	    		
	    		PendingIntent contentIntent=PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    		
	    		String date = dateformat.format(new Date());
	    		
	    		notificationManager.cancel(110);
			    
			    // 把PendingIntent设置到Notification对象中去  
			    notification.setLatestEventInfo(this, msg, date, contentIntent);
			    notificationManager.notify(110, notification);
				       
			}
			
			
		}catch(Exception e){
			Log.e(TAG, "get system notification message error : "+e.getMessage());
		}
		
	}
	
	/**
	 * Skips a null object. Otherwise it resets the v2 task status to "0", broadcasts
	 * v2_task_resume, posts id 109, and then broadcasts new_event, in that order.
	 */
	private void progressNewEvent(int progressStatus,String msg,String date,JSONObject jsonObject){
		
		try {
			
			if(jsonObject!=null){
				
				Intent contentIntent = new Intent(getApplicationContext(),EmptyService.class);
				contentIntent.setAction("android.intent.action.MAIN");
				
				PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("0");
				
				Intent stopResumeIntent=new Intent();
				
				stopResumeIntent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_resume");
				if (Build.VERSION.SDK_INT > 7) {
					stopResumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
				sendBroadcast(stopResumeIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
				notificationManager.cancel(109);
				notification.setLatestEventInfo(this, msg, date, pendingIntent);
				notificationManager.notify(109, notification);
				
				Intent newEventIntent=new Intent();
				newEventIntent.setAction("com.symeza.symeza.cn_nndc_20002.new_event");
				
				if (Build.VERSION.SDK_INT > 7) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
				sendBroadcast(newEventIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
			}
			
		}catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
		
	}
	
	/**
	 * Resets the v2 task status to "0" and broadcasts v2_task_resume. It then posts id 108, with a
	 * tap that opens RealTimeRiderWaittingDriverMapActivity.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus,String msg,String date,JSONObject jsonObject){
		
		
		try {
			
			if(jsonObject!=null){
				
				Intent contentIntent = new Intent(getApplicationContext(),RealTimeRiderWaittingDriverMapActivity.class);
				contentIntent.setAction("android.intent.action.MAIN");
				
				
				PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("0");
				
				Intent startResumeIntent=new Intent();
				
				startResumeIntent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_resume");
				if (Build.VERSION.SDK_INT > 7) {
					startResumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
				sendBroadcast(startResumeIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, date, pendingIntent);
				notificationManager.notify(108, notification);
				
			}
			
		}catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
		
	}
	
	/**
	 * Sets the v2 task status to "1" and broadcasts v2_task_start. It then posts id 108, with a
	 * tap that opens the same waiting map screen.
	 */
	private void progressTaskRiderOnCar(int progressStatus,String msg,String date,JSONObject jsonObject){
		
		try {
			
			if(jsonObject!=null){
				
				Intent contentIntent = new Intent(getApplicationContext(),RealTimeRiderWaittingDriverMapActivity.class);
				contentIntent.setAction("android.intent.action.MAIN");
				
				PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("1");
				
				Intent startStartIntent=new Intent();
				
				startStartIntent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_start");
				if (Build.VERSION.SDK_INT > 7) {
					startStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
				sendBroadcast(startStartIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, date, pendingIntent);
				notificationManager.notify(108, notification);
				
			}
			
		}catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
		
	}
	
	/**
	 * Leaves the v2 task status unchanged. It only broadcasts v2_task_arrived_start_point and
	 * posts id 108.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus,String msg,String date,JSONObject jsonObject){
		
		try {
			if(jsonObject!=null){
				
				Intent contentIntent = new Intent(getApplicationContext(),RealTimeRiderWaittingDriverMapActivity.class);
				contentIntent.setAction("android.intent.action.MAIN");
				
				PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Intent driverArrivedStartPointIntent=new Intent();
				
				driverArrivedStartPointIntent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_arrived_start_point");
				if (Build.VERSION.SDK_INT > 7) {
					driverArrivedStartPointIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
				sendBroadcast(driverArrivedStartPointIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
				//实时任务司机已经到达
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, date, pendingIntent);
				notificationManager.notify(108, notification);
				
			}
			
		}catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
		
	}
	
	/**
	 * Posts no notification. When associateID is non-empty, it broadcasts newdispatchgrabedbyother
	 * with that value as the requirementID extra. A missing key makes getString throw, and the
	 * error is logged.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus,String msg,String date,JSONObject json){
		
		if(json==null){
			return;
		}
		
		try {
			
			String requirementID=json.getString("associateID");
			
			if(!StringUtil.isEmpty(requirementID)){
				
				Intent intent= new Intent();
				intent.setAction("com.symeza.symeza.cn_nndc_20002.newdispatchgrabedbyother");
				
				intent.putExtra("requirementID", requirementID);
				
				if (Build.VERSION.SDK_INT > 7) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	}
		
				sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
				
			}
			
		}catch(Exception e) {
            Log.e(TAG, "DELIVERY_TASK_ROBBED error : "+e.getMessage());
        }
		
	}
	
	/**
	 * When associateID is present and non-empty, it records the task id with type "1" and status
	 * "5". The broadcast and the id-108 notification follow even when that key is absent, or when
	 * the object is null and the failure is logged.
	 */
	private void progressTaskFinishedEvent(int progressStatus,String msg,String date,JSONObject jsonObject){
		
		try {
			
			if(jsonObject.has("associateID")){
				String taskId=jsonObject.getString("associateID");
				if(!StringUtil.isEmpty(taskId)){
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
			
		}catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
		
		Intent contentIntent = new Intent(getApplicationContext(),RealTimeRiderRateForDriverActivity.class);
		contentIntent.setAction("android.intent.action.MAIN");
		
		
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent taskFinishedIntent=new Intent();
		taskFinishedIntent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_finished");
		
		if (Build.VERSION.SDK_INT > 7) {
			taskFinishedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
		sendBroadcast(taskFinishedIntent,"com.symeza.symeza.cn_nndc_20002.socketevent");
		
		//实时任务完成
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, date, pendingIntent);
		notificationManager.notify(108, notification);
		
		
	}
	
	/**
	 * Plays the cancel sound on every call, regardless of the 30-second gap and silent mode. It
	 * then clears the user model's v2 state, broadcasts v2_task_canceled and posts id 108.
	 */
	private void progressTaskCanceledEvent(int progressStatus,String msg,String date){
		
		if(mTaskCanceledSound == null){
			
			//任务取消时播放声音
			mTaskCanceledSound=MediaPlayer.create(this, R.raw.v2_real_time_cancel);
    	}
		if(mTaskCanceledSound!=null)
			mTaskCanceledSound.start();
		
		//在task取消后清空除user外状态
		SymeZaUtil.userModel.clearV2Status();
						
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
			    	
    	Intent intent=new Intent();
		intent.setAction("com.symeza.symeza.cn_nndc_20002.v2_task_canceled");
		if (Build.VERSION.SDK_INT > 7) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
		sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
		
		//实时任务取消
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, date, pendingIntent);
		notificationManager.notify(108, notification);
		
		
	}
	

	/**
	 * Wakes the screen and lifts the keyguard for 10 s, then requires non-empty tip, amount and
	 * deliveryTaskID. If they are present, it plays the dispatch sound at 80% music volume unless
	 * the ringer is silent, and starts RealTimeTaxiNewDispatchActivity with the push fields as
	 * extras.
	 */
	private void progressNewDispatchEvent(JSONObject jsonObject){
			
		// Only a sound that is still playing is torn down; a finished player is kept and reused
		// below.
		if(mV2NewDispatchSound!=null && mV2NewDispatchSound.isPlaying()){
			mV2NewDispatchSound.stop();
			mV2NewDispatchSound.release();
			mV2NewDispatchSound=null;
		}
		
		try {
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mNewDispatchWL = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"bright");

            mNewDispatchWL.acquire();
            // The final local is captured by the timer task. A later dispatch within 10 s
            // overwrites the field, and the check inside run then leaves the newer lock's
            // reference in place.
            final PowerManager.WakeLock newDispatchWL=mNewDispatchWL;

            /* 移除键盘锁 */
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            kl.disableKeyguard();
           
            /* 释放电源锁, 恢复键盘锁 */
            new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					newDispatchWL.release();
					kl.reenableKeyguard();
					if(mNewDispatchWL==newDispatchWL){
						mNewDispatchWL=null;
					}
				}
			}, 10*1000);
		
        } catch (Exception e) {
            
            Log.e(TAG, e.getMessage());
        }
					
		try {
			
			String tip=jsonObject.getString("tip");
			String amount=jsonObject.getString("amount");
			String deliveryTaskID=jsonObject.getString("deliveryTaskID");
			
			if(!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount) && !StringUtil.isEmpty(deliveryTaskID)){
				
				if(mV2NewDispatchSound==null){
					mV2NewDispatchSound=MediaPlayer.create(this, R.raw.v2_new_dispatch_sound);
		    	}
				
				if(mV2NewDispatchSound!=null && !mV2NewDispatchSound.isPlaying()){
					
					AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			        boolean statusFlag=false;
			       	 
					if(audioManager.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
									    			
		    			statusFlag=true;
		    		}
									    	
		    		if(statusFlag){
				
		    			if(SymeZaUtil.isDebug)
		    				Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
		    		}else{
				
					    try {			
					    	int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					    	// Sets music volume to 80% of the maximum, truncated. Example: a
					    	// maximum of 15 gives 12, and a maximum of 7 gives 5.6, which becomes
					    	// 5.
					    	int value = (int)(max * 0.8);
					    
					    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);	
					    
					    	mV2NewDispatchSound.start();

					    	// Also stamps StaticUtil.lastTimeForUpdateLocationError and increments
					    	// update_location_error_sound_played_count each time the dispatch
					    	// sound starts.
					    	StaticUtil.lastTimeForUpdateLocationError=new Date().getTime();
					    	StaticUtil.update_location_error_sound_played_count++;
					    
					    	if(SymeZaUtil.isDebug)
					    		Log.e(TAG, "play new dispatch sound");
					    	
		    			}catch(Exception e){
		    				Log.e(TAG, "play new dispatch sound erro : "+e.getMessage());
		    			}
		    		}
				}
				
				// A missing commission key throws and the outer catch aborts the launch. An empty
				// value is sent as "0".
				String commission=jsonObject.getString("commission");
				if(StringUtil.isEmpty(commission)){
					commission="0";
				}
				
				Intent intent=new Intent(getApplicationContext(),RealTimeTaxiNewDispatchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Each extra is read from the push again. If any key is missing, getString throws
				// and no activity starts.
				intent.putExtra("amount", jsonObject.getString("amount"));
				intent.putExtra("deliveryTaskID", jsonObject.getString("deliveryTaskID"));
				intent.putExtra("requirementID", jsonObject.getString("requirementID"));
				intent.putExtra("fromaddress", jsonObject.getString("fromAddress"));
				intent.putExtra("gotoaddress", jsonObject.getString("toAddress"));
				intent.putExtra("tip", jsonObject.getString("tip"));
				intent.putExtra("currency", jsonObject.getString("currency"));
				intent.putExtra("latitude", jsonObject.getString("latitude"));
				intent.putExtra("longitude", jsonObject.getString("longitude"));
				intent.putExtra("commission",commission);
				
				String starScore=jsonObject.getString("avgRiderStar");
				
				int avgRiderStar=0;
				try{
					// Doubles the star score and truncates it: 4.3 becomes 8.6 and then 8. A parse
					// failure leaves 0.
					double num= SymeZaUtil.stringToDouble(starScore);
					num=num*2;
					avgRiderStar=(int)num;
				}catch(Exception e2){
					Log.e(TAG, "avgRiderStar, string to int error : "+ e2.getMessage());
				}
				intent.putExtra("credit", avgRiderStar);
				
				String callTaxiRateString=jsonObject.getString("callTaxiRate");
				
				double callTaxiRate=0;
				try{
					double num= SymeZaUtil.stringToDouble(callTaxiRateString);
					// Scales the rate to a percentage and truncates it: 0.875 becomes 87.5 and
					// then 87. A parse failure leaves 0.
					num=num*100;
					callTaxiRate=num;
				}catch(Exception e2){
					Log.e(TAG, "avgRiderStar, string to int error : "+ e2.getMessage());
				}
				intent.putExtra("callsuccess", (int)callTaxiRate);
				
				// Starting an activity from a service needs the NEW_TASK flag set above. CLEAR_TOP
				// reuses an existing dispatch screen in the task.
				startActivity(intent);
				
			}else{
				Log.e(TAG, "progressNewDispatchEvent have field null : "+String.format("%s, %s, %s", tip, amount, deliveryTaskID));
			}
			
		}catch(Exception e){
			Log.e(TAG, "progressNewDispatchEvent error : "+e.getMessage());
		}
	}
	
	/**
	 * Both ON_PROGRESS and BACKGROUND tap into RealTimeRiderWaitingGrabedMapActivity, and FRONT
	 * targets EmptyService. The delivery_task_accepted broadcast is sent in every case before id
	 * 108 is reposted.
	 */
	private void progressDeliveryTaskAcceptedEvent(int progressStatus,String msg,String date){
								
		Intent grabedIntent = new Intent(getApplicationContext(),RealTimeRiderWaitingGrabedMapActivity.class);
		grabedIntent.setAction("android.intent.action.MAIN");
		
		PendingIntent contentIntent=null;    			
    	
    	Intent intent=new Intent();
	    intent.setAction("com.symeza.symeza.cn_nndc_20002.delivery_task_accepted");
    	if (Build.VERSION.SDK_INT > 7) {
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
	    					
    	switch(progressStatus){
    	
    	case STATUS_ON_PROGRESS:
    		
    		contentIntent=PendingIntent.getActivity(this, 0,grabedIntent,PendingIntent.FLAG_UPDATE_CURRENT);	    					
			break;
    	
    	case STATUS_BACKGROUND:
    		contentIntent=PendingIntent.getActivity(this, 0,grabedIntent,PendingIntent.FLAG_UPDATE_CURRENT);	  
    		
    		
			break;
    	
	    case STATUS_FRONT:
				    		
	    	contentIntent=PendingIntent.getActivity(this, 0,new Intent(this,EmptyService.class), 0);
	    		    		    			
	    	break;
    	}

    	sendBroadcast(intent,"com.symeza.symeza.cn_nndc_20002.socketevent");
		
		notificationManager.cancel(108);
		
		

		// 把PendingIntent设置到Notification对象中去  
		notification.setLatestEventInfo(this, msg, date, contentIntent);
		notificationManager.notify(108, notification);						    
		
	}
	
	/**
	 * Reads the static CONTENT_STATUS of the screen related to the type. Unlisted types fall back
	 * to Content. Example: RESERVE_TASK_CANCELED reads OrderTaxiForDriverOrderListActivity for
	 * user type 2 and AppointCallCarActivity otherwise.
	 */
	private int progressStatus(String type){
		
		if("NEW_REAL_TIME_DRIVER".equals(type) || "NEW_REAL_TIME_RIDER".equals(type) || "NEW_REAL_TIME_TAXI".equals(type) || "NEW_RIDE_CALL".equals(type)){
			
			return Content.CONTENT_STATUS;
			
		}else if("NEW_RESERVE".equals(type)){
			
			return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			
		}else if("RESERVE_TASK_CREATED".equals(type)){
			
			return AppointCallCarActivity.CONTENT_STATUS;
			
		}else if("RESERVE_TASK_CANCELED".equals(type)){
			
			if(2 == SymeZaUtil.userModel.getUserType()){
				return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			}else{
				return AppointCallCarActivity.CONTENT_STATUS;
			}
			
		}else if("DELIVERY_TASK_ACCEPTED".equals(type)){
			return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		}else{
			return Content.CONTENT_STATUS;
		}	
		
	}

	/**
	 * Emits login with the key and the user type as a string signType; the reply arrives as
	 * loginCallBack. It sets isLogining and clears isLogined first, so startService treats the
	 * session as not logged in until global.success arrives.
	 */
	public void sendLoginPackage() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG,
						"Usermodel is null or key is null");
			return;
		}else {
			isLogining = true;
			isLogined = false;
			
			JSONObject json = new JSONObject();
			
			try {
				json.accumulate("key", SymeZaUtil.userModel.getKey());
				json.accumulate("signType",String.valueOf(SymeZaUtil.userModel.getUserType()));
				socketStatic.emit("login", json);
			}  catch (JSONException e) {
				Log.e(TAG, "socket connect error : "+e.getMessage());
				socketStatic.disconnect();
			}
		}
		
		

	}

	/**
	 * Clears isLogined directly instead of waiting for a callback. socketStatic is left for
	 * onDisconnect to clear.
	 */
	public void endService() {
		if (socketStatic!=null)
			socketStatic.disconnect();
		isLogined = false;

	}

	/**
	 * Partial wake lock held from connectSocket until an error, a disconnect, the next connect, or
	 * onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	
	
	
	/**
	 * The reconnect receiver and the shared notification must exist before startService, because
	 * connect callbacks and pushes can use them as soon as the socket opens.
	 */
	@Override
	public void onCreate() {
		
		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Started.");
		
		CoreServiceIsAlive=true;
		
		if(mReconnectListener==null){
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			
			mReconnectListener=new ReconnectSocketListener();
			registerReceiver(mReconnectListener, intentToReceiveFilter, "com.symeza.symeza.cn_nndc_20002.socketevent", null);
		}
			
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
		
	    notification = new Notification(); 
	    notification.icon= R.drawable.icon_notification;  

	    // Auto-cancel removes each posted notification when the user taps it.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动清除

		
		// Opens the socket as soon as the service is created, provided a user model with a key
		// already exists.
		startService();

	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The incoming intent
	 * itself is not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService onStartCommand");
	
		CoreServiceIsAlive=true;
		return START_STICKY;
	
	}
	

	/**
	 * End the service and unregister the incoming message broadcast.
	 */
	@Override
	public void onDestroy() {
		
		// Unregistering first stops reconnect broadcasts from reopening a socket while teardown
		// runs.
		if(mReconnectListener!=null){
			unregisterReceiver(mReconnectListener);
			mReconnectListener=null;
		}
		
		CoreServiceIsAlive=false;

		
		endService();
		
		if (mWakeLock != null)
			mWakeLock.release();

		// Releases every lazily created player. Those never created are still null and are
		// skipped.
		for(MediaPlayer player : new MediaPlayer[]{locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider,
				newDriverSound, newTaxiSound, newRiderSound, riderCreateOrderTaxiSound, driverGrabOrderSound,
				riderCancelOrderTaxiSound, driverCancelOrderTaxiSound, mTaskCanceledSound, mV2NewDispatchSound}){
			if(player!=null)
				player.release();
		}

		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Ended.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;

	}	
	
	/**
	 * Plays only when the systemsettingvoicekey preference equals "novoice" (also the default when
	 * unset), at least 30 s have passed and the ringer is not silent. Volume is set and the time
	 * stamped before the type is matched, so types without a branch still change volume and
	 * restart the 30-second window.
	 */
	private void playSound(String type){
		
		boolean shouldPlaySound = true;
		
		SharedPreferences sp=getSharedPreferences("systemsettingvoicefile", MODE_PRIVATE);
    	if(sp!=null){
			String s=sp.getString("systemsettingvoicekey", "novoice");
			if(!"novoice".equals(s)){
				shouldPlaySound=false;
			}
		}
		if(shouldPlaySound){
			if((new Date().getTime()-last_sound_play_time)>= SOUND_PLAY_GAP){//提示声音时间间隔大于30秒才播放
												
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		        boolean statusFlag=false;
		       	 
				if(audioManager.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
								    			
	    			statusFlag=true;
	    		}
								    	
	    		if(!statusFlag){
			
			    	int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    	int value = (int)(max * 0.8);
			    
			    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);	
			    
			    	last_sound_play_time=new Date().getTime();
			    
			    	if("NEW_RIDE_CALL".equals(type)){
			    		// User type 2 plays the real_tim_rider_call file, and any other user type
			    		// plays real_tim_driver_call.
			    		if(2 == SymeZaUtil.userModel.getUserType()){
		    				if(newCallSoundForDriver==null){
		    					newCallSoundForDriver=MediaPlayer.create(CoreService.this, R.raw.real_tim_rider_call);
		    		    	}
		    				if(newCallSoundForDriver!=null)
		    					newCallSoundForDriver.start();
		    			}else{
		    					    				
		    				if(newCallSoundForRider==null){
		    					newCallSoundForRider=MediaPlayer.create(CoreService.this, R.raw.real_tim_driver_call);
		    		    	}
		    				if(newCallSoundForRider!=null)
		    					newCallSoundForRider.start();
		    			}
		    			
		    		}else if("NEW_REAL_TIME_DRIVER".equals(type)){
		    			
		    			if(newDriverSound==null){
		    				newDriverSound=MediaPlayer.create(CoreService.this, R.raw.real_time_new_driver);
		    		    }
		    			if(newDriverSound!=null)
		    				newDriverSound.start();

		    		}else if("NEW_REAL_TIME_TAXI".equals(type)){
		    			
		    			if(newTaxiSound==null){
		    				newTaxiSound=MediaPlayer.create(CoreService.this, R.raw.real_time_new_taxi);
		    		    }
		    			if(newTaxiSound!=null)
		    				newTaxiSound.start();

		    		}else if("NEW_REAL_TIME_RIDER".equals(type)){
		    			
		    			if(newRiderSound==null){
		    				newRiderSound=MediaPlayer.create(CoreService.this, R.raw.real_time_new_rider);
		    		    }
		    			if(newRiderSound!=null)
		    				newRiderSound.start();

		    		}else if("NEW_RESERVE".equals(type)){

						if(riderCreateOrderTaxiSound==null){
							riderCreateOrderTaxiSound=MediaPlayer.create(CoreService.this, R.raw.new_reserve);
				    	}
		    			if(riderCreateOrderTaxiSound!=null)
		    				riderCreateOrderTaxiSound.start();
		    			
		    		}else if("RESERVE_TASK_CREATED".equals(type)){

						if(driverGrabOrderSound==null){
							driverGrabOrderSound=MediaPlayer.create(CoreService.this, R.raw.driver_grab_order);
				    	}
		    			if(driverGrabOrderSound!=null)
		    				driverGrabOrderSound.start();
		    			
		    		}else if("RESERVE_TASK_CANCELED".equals(type)){
		    			
		    			if(2 == SymeZaUtil.userModel.getUserType()){

							if(riderCancelOrderTaxiSound==null){
								riderCancelOrderTaxiSound=MediaPlayer.create(CoreService.this, R.raw.rider_cancel_order);
					    	}
			    			if(riderCancelOrderTaxiSound!=null)
			    				riderCancelOrderTaxiSound.start();
		    			}else{

							if(driverCancelOrderTaxiSound==null){
								driverCancelOrderTaxiSound=MediaPlayer.create(CoreService.this, R.raw.driver_cancel_order);
					    	}
			    			if(driverCancelOrderTaxiSound!=null)
			    				driverCancelOrderTaxiSound.start();
		    			}
		    			
		    		}
				}
			}
		}
	}
	
	
	/**
	 * Calls connectSocket on each reconnect broadcast. That call does nothing while a login is in
	 * progress or when no user key exists.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(SymeZaUtil.isDebug)
				Log.i(TAG, "receieve reconnect socket broadcast");
			
			if(intent!=null){
    			
    			String action=intent.getAction();
    			if(RE_CONNECT_SOCKET_BROADCAST.equals(action)){
    				
    				connectSocket();
    				
    				
    			}
    		}
		}

	}
	
}
