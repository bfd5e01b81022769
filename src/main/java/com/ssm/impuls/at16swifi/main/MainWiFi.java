/*
 * Drives the Wi-Fi panel. It builds the settings form, logger and notifier, then runs a staged
 * start-up that creates the core and powers the activity on; the stop waits for the core's threads
 * to end before powering off. Threads pass control through one static Handler: other code sends
 * codes such as TASK_RUN or LED_UPDATE, and MainHandler calls back into this object on the
 * handler's thread. Device text goes through led_update into set_data_port, which tells the
 * surface that an impulse arrived. Packets go into a list capped at 200 that callers can copy.
 */
package com.ssm.impuls.at16swifi.main;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ssm.impuls.at16swifi.At16sWiFiMActivity;
import com.ssm.impuls.at16swifi.core.At16sWiFiCore;
import com.ssm.impuls.at16swifi.core.At16sWiFiSocketDebug;
import com.ssm.impuls.at16swifi.core.At16sWiFiStat;
import com.ssm.impuls.at16swifi.form.At16sWiFiLogger;
import com.ssm.impuls.at16swifi.form.At16sWiFiPpwNotifier;
import com.ssm.impuls.at16swifi.form.At16sWiFiSettings;
import com.ssm.impuls.at16swifi.item.At16sWiFiLoggerItem;
import com.ssm.impuls.at16swifi.surface.At16sWiFiSurface;
import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainWiFi
{
	/**
	 * Message codes read by MainHandler.handleMessage; a code with no case there is ignored.
	 */
	public final static int LED_UPDATE  = 1;
	public final static int TOAST       = 2;
	
	public final static int SET_INIT_INDEX = 4;
	public final static int TASK_RUN    = 5;
	public final static int LOGGER_SHOW = 6;
	public final static int SETUP_SHOW  = 7;
	public final static int TASK_STOP   = 8;
	
	/**
	 * Set by init step 4 and cleared by task_stop. Null means no core, and action_send_core,
	 * getQueue_out and isTwriteNull check for that.
	 */
	At16sWiFiCore core;
	
	At16sWiFiMActivity parent;
	MainWiFi itsme = this;

	LinearLayout logger;
	
	/**
	 * Static, so send() reaches the handler of the most recently constructed MainWiFi.
	 */
	static Handler handler;
	
	/**
	 * Raised by task_stop and lowered by task_run; read and written under the object lock because
	 * several threads use it.
	 */
	boolean isExitApp;
	
	public MainWiFi(At16sWiFiMActivity parent, int mcu_type)
	{
		this.parent = parent;
		
		setExitApp(false); // no exit app
		setIsPressFree(true);
		
		stat = new At16sWiFiStat();
		
		item_list = new ArrayList<At16sWiFiLoggerItem>();
		
		ppwLogger = new At16sWiFiLogger(this);
		
		settings = new At16sWiFiSettings(this);
		
		settings.getCancel().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				settings.hide();
			}
		});
		settings.getSave().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				settings.write_settings(false);
				settings.hide();
				parent.setImpulsOffOn(settings.getImpulsClockOff(), 
														 settings.getImpulsClockOn());
			}
		});
		
		// Handler() binds to the Looper of the constructing thread, so every message below is
		// handled on that thread.
		handler = new MainHandler(this);
		
		ppwNotifier = new At16sWiFiPpwNotifier(parent);

		// The debug lines, shown over the panel by the activity and hidden until debug mode.
		logger = new LinearLayout(parent);
		logger.setOrientation(LinearLayout.VERTICAL);
		logger.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the step to 1, so the init loop's condition (index below 15) holds again after an
	 * earlier run reached 15.
	 */
	public void call_task_run() 
	{
		setInitIndex(1);
		task_run();
	}
	
	public void call_task_stop() 
	{
		task_stop();
	}
	
	public void send_init_msg(String msg, int index)
	{
		ppwNotifier.send_init_msg(msg, index);
	}
	
	/**
	 * Blocks the calling thread until the core reports that all its threads have exited, polling
	 * every 20 ms. exit_all gets force=true only on the first pass. The exit flag is raised first
	 * so isExitApp reports shutdown while the core winds down.
	 */
	public void task_stop()
	{
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: task stop signal");
		System.out.flush();
		
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: waiting closing core threads");
		System.out.flush();
		
		boolean isForceStop = true;
		
		setExitApp(true); // exit app
		
		while(core!= null && !core.isThreadsAllExit())
		{
			core.exit_all(isForceStop);
			
			isForceStop = false;
			
			// wait needs the core's monitor; the 20 ms timeout keeps the loop polling even if
			// nothing notifies core.
			synchronized (core) 
			{
				try 
				{
					core.wait(20);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}  
			}
		}
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: task is finished successfull");
		System.out.flush();
		
		// Dropped only after its threads are done, so later calls see null and skip the core.
		core = null;
		
    parent.getSurface().setIsAnswer(false);
    
		parent.setPowerOff();
	}
	
	/**
	 * Normal mode starts the staged init. Debug mode instead shows the logger lines and runs the
	 * socket debug, and an exception appears as two logger lines.
	 */
	public void task_run()
	{
		setExitApp(false);

		if(!settings.isDebug())
		{
			_task_run();
		}
		else
		{
			logger.setVisibility(View.VISIBLE);
			add_text(TimeTool.getTimeShort() + ": Debug mode", "");
			
			Toast.makeText(parent, "Debug mode", Toast.LENGTH_LONG).show();
			At16sWiFiSocketDebug deb = new At16sWiFiSocketDebug(itsme);
			
			try 
			{
				deb.debug();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				add_text(TimeTool.getTimeShort() + ": socket error", "");
				add_text("", e.toString());
			}
		}
	}
	
	/**
	 * Current init step, written on the handler's thread through th_init_notify and read by
	 * th_init, hence the synchronized accessors.
	 */
	int initIndex;
	
	public synchronized int getInitIndex() {
		return initIndex;
	}
	
	public synchronized void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}
	
	Thread th_init;
	/**
	 * notify needs th_init's monitor (else IllegalMonitorStateException). Setting the index inside
	 * the same block means the woken loop reads the new step.
	 */
	private void th_init_notify(int index)
	{
		synchronized (th_init) 
		{
			setInitIndex(index);
			th_init.notify();
		}
	}
	/**
	 * Routes a step index through the handler, so th_init_notify runs on the handler's thread
	 * whichever thread posted it.
	 */
	private void th_init_msg(int index)
	{
		Message msg = new Message();
		msg.what = MainWiFi.SET_INIT_INDEX;
		msg.obj  = "th_init";
		msg.arg1 = index;
		handler.sendMessage(msg);
	}
	
	// init steps: each step posts the next index back through the handler
	private void _task_run()
	{
		ppwNotifier.show();
		
		// The init loop runs on its own thread because it blocks in wait between steps.
		th_init = new Thread(new Runnable() {
			
			@Override
			public void run() {

				// Sends step 1 through the handler after a 10 ms delay.
				Timer t = new Timer();
				
				t.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						th_init_msg(1);
						// one task only, so the timer's thread ends with it
						t.cancel();
					}
				}, 10);
				
				while(getInitIndex()<15)
				{
					int q;
					
					synchronized (th_init) {
						
						try {
							th_init.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Read while still holding the lock, so the index belongs to the notify
						// that ended this wait.
						q  = getInitIndex();
					}
					
					
					// Steps run in the order 1, 4, 5, 6. Each step posts its work to the surface
					// view's queue, and that work sends the next index. Step 6 sends 15, which ends
					// the loop, and any other index does nothing.
					switch (q) 
					{
						case 0: {
						} break;
						
						case 1: {
							
							parent.getSurface().postDelayed(new Runnable() {			
								@Override
								public void run() {
									th_init_msg(4);
								}
							}, 10);
						} break;
						
						case 4: {						
							send_init_msg("At16sWiFiCore...",4);
							
							parent.getSurface().postDelayed(new Runnable() {			
								@Override
								public void run() {
									
									// Built on the surface view's thread, and only afterwards is
									// step 5 sent, so the later steps run with core set.
									core = new At16sWiFiCore(itsme, settings.getSettings());
									
									th_init_msg(5);
								}
							}, 50);
						} break;
						
						case 5: {
							
							parent.getSurface().postDelayed(new Runnable() {			
								@Override
								public void run() {
									th_init_msg(6);
								}
							}, 50);
						} break;
						
						case 6: 
						{
							parent.getSurface().postDelayed(new Runnable() {			
								@Override
								public void run() {
									ppwNotifier.hide();
									
									parent.getSurface().setIsAnswer(false);
									
									parent.setPowerOn();
									
									th_init_msg(15);
								}
							}, 50);
							
						} break;
					}
				}
				
				// th_init_notify locks on this field, so step messages need this thread to exist.
				th_init = null;
			}
		});
		th_init.start();
	}
	
	
	/**
	 * postInvalidate lets this be called from any thread, unlike invalidate.
	 */
	public void btn_change(ImageView v, int color)
	{
		v.setBackgroundColor(color);
		v.postInvalidate();
	}
	
	public void stpCoreWorkStart() {}
	public void stpCoreWorkStop() {} 
	public void stpCoreWorkPause(){}
	
	
	public void _draw(float dX, float dY, boolean bSetColor, boolean bXY) 
	{ 
	}
	
	public synchronized boolean isExitApp() 
	{
		return isExitApp;
	}
	
	public synchronized void setExitApp(boolean isExitApp) 
	{
		this.isExitApp = isExitApp;
	}
	
	private void set_data_port(String pdu)
	{
		// Null or empty input is ignored.
		if(pdu==null || pdu.isEmpty()) return;
		
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: set_data_port(): enter from atmega with : ["+pdu+"]");
		System.out.flush();
		
		String[] sRet;
		
		// Text holding several replies joined by "CIPS" is split, and each piece of 5 or more
		// characters is parsed by a recursive call. For example, "abCIPSimp42" gives "ab"
		// (skipped) and "imp42" (parsed). The whole pdu still runs through the checks below
		// afterwards.
		sRet = pdu.split("CIPS");
		
		if(sRet.length>1)
		{
			for(int i=0; i<sRet.length; i++)
			{
				if(sRet[i].length()>=5)
				{
					set_data_port(sRet[i]); 
				}
			}
		}
		
		String sAT = pdu.substring(0, 2);
		String sImp = pdu.substring(0, 3);
		
		// Text containing "pnTik", text starting with "AT", and exactly "!init" are accepted with
		// no action.
		if(pdu.indexOf("pnTik")!= -1 || sAT.equals("AT"))
		{
		}
		else if(sImp.equals("imp"))
		{
			// An "imp" reply clears the surface's answer flag and reports the impulse. With
			// auto-Android on it passes false and the configured delay, otherwise true and 0.
			pdu = pdu.substring(3);
			
			int idx;
			if((idx=pdu.indexOf("\r\n"))!=-1)
			{
				String id = pdu.substring(0, idx);
			}
			
      parent.getSurface().setIsAnswer(false);
      
			if(settings.isAutoAndroid())
			{
				parent.getSurface().imp_recivied(false, settings.getAutoAndroidDelay());
			}
			else
			{
				parent.getSurface().imp_recivied(true, 0);
			}
			
		}
		else if(pdu.equals("!init"))
	  {
	  }
	}
	
	/**
	 * Only logs the message; no Toast is shown here.
	 */
	public void toast(String msg)
	{
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: toast: " + msg);
		System.out.flush();
	}
	
	/**
	 * Logs first, so null or empty input still appears in the log before it is dropped.
	 */
	public void led_update(String pdu)
	{
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: data from atmega: led_update: [" + pdu+"]");
		System.out.flush();
		
		if(pdu==null || pdu.isEmpty()) return;
		
		set_data_port(pdu);
	}
	
	At16sWiFiLogger ppwLogger;
	At16sWiFiSettings settings;
	At16sWiFiStat stat;
	
	ArrayList<At16sWiFiLoggerItem> item_list;
	
	/**
	 * Callable from any thread: the handler delivers code and object to its own thread.
	 */
	public void add_message(int code, Object o)
	{
		System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: add_message(): " + o);
		System.out.flush();
		
		Message m = new Message();
		m.what = code;
		m.obj  = o;

		handler.sendMessage(m);
		
		
	}
	
	public At16sWiFiSettings getSettings()
	{
		return settings;
	}
	
	public void add_text(final String s1, final String s2)
	{
		// Also called from At16sWiFiSocketDebug's thread, so the line reaches the view on its own thread.
		logger.post(new Runnable() {
			@Override
			public void run() {
				TextView tv = new TextView(parent);
				tv.setText(s1+" "+s2);
				
				logger.addView(tv);
			}
		});
  }
	
	public LinearLayout getLogger() {
		return logger;
	}
	
	/**
	 * Takes the first character when the line ends in "+", else everything after the first
	 * character, and parses it. For example, "3+" parses "3" and "37" parses "7". A non-numeric
	 * choice throws NumberFormatException. The result is 0 for any line that parses.
	 */
	private int action_led(String line, String state, boolean sleep)
	{
		String chanel = line.substring(0  , 1);
		String diode  = line.substring(1);

		
		String act = "";
		if(line.substring(line.length()-1).equals("+")) act = chanel;
		else act = diode;
		
		int idx = Integer.parseInt(act);
		
		return 0;
	}
	
	/**
	 * 0 means pressed and 1 means released, each passed to action_led with the matching state;
	 * other values return 0 without calling it.
	 */
	public int action_button(String strDevice, int button) 
	{
		if(button == 0)
		{
			System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: action_button(): " + strDevice+" pressed - 0");
			System.out.flush();
			
			return action_led(strDevice, "0", true);
		}
		else if(button == 1)
		{
			System.out.println(TimeTool.getTimeShort() + " ssm: MainWiFi: action_button(): " + strDevice+" released - 1");
			System.out.flush();
			
			return action_led(strDevice, "1", true);
		}
		
		return 0;
	}

	
	public void updateList()
	{
	}
	
	
	public void updateTotalInfoElapsedTime(long dT, long dTAvr){};
	
	static class MainHandler extends Handler
	{
		/**
		 * Weak, so pending messages don't keep a discarded MainWiFi alive; once it is collected,
		 * messages are dropped.
		 */
		WeakReference<MainWiFi> mainWiFi;
		
    public MainHandler(MainWiFi mainWiFi)
    {
      this.mainWiFi = new WeakReference<MainWiFi>(mainWiFi);
    }

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      
      System.out.println(TimeTool.getTimeShort() + TimeTool.getTimeShort() + " ssm: MainWiFi: handleMessage(): [" + msg.obj + "]");
      System.out.flush();
      
      MainWiFi mainWiFi = this.mainWiFi.get();
      
      if(mainWiFi != null)
      {
      	switch (msg.what) 
        {
		     	case MainWiFi.LED_UPDATE: {
		     		mainWiFi.led_update(""+msg.obj);
		     	} break;
		     	case MainWiFi.TASK_RUN: {
          	mainWiFi.call_task_run();
          } break;
          case MainWiFi.TASK_STOP: {
          	mainWiFi.call_task_stop();
          } break;
          case MainWiFi.TOAST: {
         		mainWiFi.toast(""+msg.obj);
          } break;
          case MainWiFi.LOGGER_SHOW: {
         		mainWiFi.logger_show();
          } break;
          case MainWiFi.SETUP_SHOW: {
         		mainWiFi.setup_show(msg.obj);
          } break;
          case MainWiFi.SET_INIT_INDEX : {
          	// Step messages from th_init_msg wake the init thread from here.
          	mainWiFi.th_init_notify(msg.arg1);
          } break;
		    }
      }
    }
	}
	
	public boolean isCanUpdateLedList()
	{
		return true;
	}
	public void setCanNextCMDSend(boolean b) {}
	public void setCanNextCMDSendYes() {}
	
	public void setGeneralInfo(int code, String o)
	{}
	
	public void btn_logger_reset()
	{
	}
	
	/**
	 * Recorded only when logging is on; bResponse selects response time, otherwise request time.
	 */
	public void add_stat(long dT, boolean bResponse)
	{
		if(settings.isLogging())
		{
			if(bResponse) stat.setTimeResponse(dT);
			else		  stat.setTimeRequest(dT);
		}
	}
	
	/**
	 * Appends under item_list's lock, trims to the newest 200 by removing from the front, and
	 * wakes any thread waiting on the list. For example, the 201st add gives iSub = 1 and drops
	 * the oldest. bRequest is stored as the item's isAndroid flag.
	 */
	public void add_packet(String packet, long dT, boolean bRequest, boolean extractApp)
	{
		synchronized (item_list) 
		{
			item_list.add(new At16sWiFiLoggerItem(packet, dT, bRequest));
			
			int iCount = 200;
			int iSub = item_list.size()-iCount;
			
			if(iSub>0)
			{
				for(int i=0; i<iSub; i++) item_list.remove(0);
			}
			item_list.notifyAll();
		}
		
		if(extractApp)
		{
			if(isExitApp())
			{
				
			}
		}
	}
	
	
	boolean isPressFree;
	
	public synchronized boolean isPressFree() 
	{
		return isPressFree;
	}
	
	public synchronized void setIsPressFree(boolean isPressFree) 
	{
		this.isPressFree = isPressFree;
	}
	
	At16sWiFiPpwNotifier ppwNotifier;
	
	/**
	 * Mean delta by integer division: for example, 250 over 4 gives "62". A zero count returns "-"
	 * instead of dividing.
	 */
	public String getStatDeltaTime()
	{
		String sRet;
		
		if(stat.getTotal_count()>0)
		{
			sRet = String.format("%d", stat.getTotalTime_delta() / stat.getTotal_count());
		}
		else
		{
			sRet = "-";
		}
		
		return sRet;
	}
	
	public boolean isOutKeyOrToggle(int key, int toggle)
	{
		return false;
	}


	public At16sWiFiMActivity getParent() {
		return parent;
	}
	
	public int getQueue_out_size()
	{
		return core.getQueue_out_size();
	}

	public String getGxx(int channel)
	{
		return "";
	}
	
	public void action_send_core(String cmd, boolean bSetParams, String params)
	{
		if(core!=null)
		{
			try 
			{
				core.action_send(cmd, bSetParams, params);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public ArrayList<String> getQueue_out()
	{
		return core!=null ? core.getQueue_out():null;
	}

	/**
	 * ArrayList.clone is a shallow copy, so the returned list keeps its size when add_packet later
	 * adds or trims.
	 */
	public ArrayList<At16sWiFiLoggerItem> getLoggerList() {
		return (ArrayList<At16sWiFiLoggerItem>) item_list.clone();
	}
	
	public String isTwriteNull()
	{
		return core!=null?core.isTwriteNull():"null";
	}

	public At16sWiFiCore getCore() {
		return core;
	}
	
	public void logger_show()
	{
		ppwLogger.logger_show();
	}
	
	/**
	 * o must be an At16sWiFiSurface, else ClassCastException. Its off and on times fill the form
	 * before it is shown.
	 */
	public void setup_show(Object o)
	{
		At16sWiFiSurface su = (At16sWiFiSurface) o;
		
		settings.setImpulsOnOff(su.getImpulsTimeOff(), su.getImpulsTimeOn());
		
		settings.set_data_and_show();
	}
	
	/**
	 * The static senders use the shared handler, so a MainWiFi must have been constructed first.
	 */
	public static void send(int code)
	{
		handler.sendEmptyMessage(code);
	}
	
	public static void send(int code, At16sWiFiSurface o)
	{
		Message msg = new Message();
		msg.what = code;
		msg.obj  = o;
		handler.sendMessage(msg);
	}
	
}
