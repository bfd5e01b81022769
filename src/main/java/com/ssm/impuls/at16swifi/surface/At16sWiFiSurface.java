/*
 * Draws a touch control panel on a SurfaceView and turns its state into "imp" commands for the
 * device link. surfaceChanged lays out eight rows of eight pin toggles in two groups, an off-time
 * and an on-time indicator with minus and plus buttons, and power, setup, log and run buttons. It
 * also paints a hidden map bitmap in which each button, pin and indicator area is filled with its
 * id as an RGB color. A touch reads the map pixel under the finger, _action updates btn_state for
 * that id and sends commands through MainWiFi or the main object, and draw repaints everything
 * from btn_state and the run flags. A background thread, woken by imp_recivied after each answer,
 * resends the command after the reported delay while auto mode runs, and the surface callbacks
 * stop and restart it.
 */
package com.ssm.impuls.at16swifi.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ssm.impuls.at16swifi.At16sWiFiMActivity;
import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.TimeTool;

public class At16sWiFiSurface extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Reference to this surface, handed to MainWiFi.send along with SETUP_SHOW.
	 */
	At16sWiFiSurface itsme = this;
	// -----------------------------------
	boolean isAnswer;
	/**
	 * isRun follows setPowerOn and setPowerOff; the run button is only usable and drawn at full
	 * strength while it is true.
	 */
	boolean isRun;
	/**
	 * Set to true on each power-button release and readable through isRunPressed().
	 */
	boolean isRunPressed;
	// -----------------------------------
	SurfaceHolder sholder;

	// -----------------------------------
	Paint paint;
	/**
	 * Surface size in pixels from surfaceChanged; every layout position and text size is scaled
	 * from these.
	 */
	int width, height;
	// -----------------------------------
	Bitmap map;
	Bitmap btn_more_less;
	Bitmap btn_pin, btn_pin_round;
	/**
	 * Off-time and on-time models: each holds the raw position that goes into the command, plus
	 * the indicator and minus/plus geometry set in surfaceChanged.
	 */
	At16sWiFiSurfaceProgress impuls_off = new At16sWiFiSurfaceProgress(130, 100, 40000000);
	At16sWiFiSurfaceProgress impuls_on = new At16sWiFiSurfaceProgress(150, 100, 40000000);
	// -----------------------------------
	int[] btn_state = new int[77];
	boolean[] btn_dicabled = new boolean[77];
	// -----------------------------------
	PointF[][] pin = new PointF[8][];
	// -----------------------------------
	static final int SETUP = 1;
	static final int LOGGER = 2;
	static final int IMPULSE = 3;
	static final int INDICATOR_OFF_LESS = 4;
	static final int INDICATOR_OFF = 5;
	static final int INDICATOR_OFF_MORE = 6;
	static final int INDICATOR_ON_LESS = 7;
	static final int INDICATOR_ON = 8;
	static final int INDICATOR_ON_MORE = 9;
	static final int MORE = 10;
	static final int POWER = 11;
	static final int PORT_PIN = 12;
	// -----------------------------------
	At16sWiFiMActivity parent;
	/**
	 * Top-bar power, setup and log buttons plus the full-width run button at the bottom; isDisable
	 * on power and run gates presses and dims their drawing.
	 */
	At16sWiFiSurfaceObject btn_power, btn_run, btn_setup, btn_log;
	// -----------------------------------
	Thread th_delay;
	Runnable th_delay_run;
	/**
	 * Milliseconds th_delay waits before resending. It is set from each answer, and a value of 0
	 * turns a wakeup into no send.
	 */
	int auto_android_delay;
	/**
	 * True while impulses run: in auto mode the run button toggles it, and in manual mode it is
	 * set for the single send.
	 */
	boolean isImpulseRun;
	/**
	 * Tells th_delay to leave its loop; th_exit sets it, and surfaceCreated clears it when
	 * starting a new thread.
	 */
	boolean isThExit;
	// -----------------------------------

	public At16sWiFiSurface(Context context) {
		// The context is cast to At16sWiFiMActivity below, so it must be one or a
		// ClassCastException follows.
		super(context, null);

		pin[0] = new PointF[8];
		pin[1] = new PointF[8];
		pin[2] = new PointF[8];
		pin[3] = new PointF[8];
		pin[4] = new PointF[8];
		pin[5] = new PointF[8];
		pin[6] = new PointF[8];
		pin[7] = new PointF[8];

		// -------------------------------
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(0);
		// -------------------------------
		parent = (At16sWiFiMActivity) context;
		// -------------------------------

		portDelay = new char[4][8];
		portImpuls = new char[4][8];

		// -------------------------------
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down presses the control under the finger. Up, cancel and any other action
				// release whatever control lies under the finger at that moment, which need not be
				// the one that was pressed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_action_touch(event, true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					_action_touch(event, false);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// moves are ignored
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					_action_touch(event, false);
				} else {
					System.out.println("ssm: touch: OTHER [" + event.getAction() + "]");
					System.out.flush();
					_action_touch(event, false);
				}

				// Returning true consumes the event, so the later actions of the same gesture keep
				// arriving.
				return true;
			}
		});
		// -------------------------------
		sholder = getHolder();

		// Layout, map building and the first draw happen in surfaceChanged through this callback.
		sholder.addCallback(At16sWiFiSurface.this);

		// -------------------------------
		th_delay_run = new Runnable() {

			@Override
			public void run() {
				System.out.println(TimeTool.getTimeShort() + " ssm: At16sWiFiSurface: th_delay running");
				System.out.flush();

				// The lock is held from each send until the next wait, so an answer's notify
				// (imp_recivied) cannot come before this thread waits for it.
				synchronized (th_delay) {
					// Each pass waits for one wakeup, either an answer from imp_recivied or
					// th_exit.
					while (true) {
						if (isThExit()) {
							break;
						}
						try {
							th_delay.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (isThExit()) {
							break;
						}
						// _send_to_atmega_action rebuilds the command from the current pins and
						// times, so edits made during the delay go into the resend. For example,
						// an answer with delay 250 resends 250 ms later.
						if (getAuto_android_delay() > 0) {
							try {
								// th_exit's notify ends the delay early, and then nothing is sent.
								th_delay.wait(getAuto_android_delay());
								if (!isThExit()) {
									_send_to_atmega_action();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				System.out.println(TimeTool.getTimeShort() + " ssm: At16sWiFiSurface: th_delay finished successfull");
				System.out.flush();
			}
		};
		// Started at construction; the first surfaceCreated finds isThExit false and keeps this
		// thread.
		th_delay = new Thread(th_delay_run);
		th_delay.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A surface destroyed before ended th_delay; it runs again with the new surface.
		if (isThExit()) {
			// Joining first makes sure the old thread has left its loop before the flag is
			// cleared; clearing it earlier could leave the old thread waiting alongside the new
			// one.
			try {
				th_delay.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setThExit(false);
			th_delay = new Thread(th_delay_run);
			th_delay.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the resend thread until the surface is created again, then sends the same command
		// the power button sends while running.
		th_exit();
		MainWiFi.send(MainWiFi.TASK_STOP);
	}

	/**
	 * Applies one touch to control id. down is true only for ACTION_DOWN, x is the touch position
	 * used by the indicators, and action is the raw MotionEvent action.
	 */
	private void _action(int id, boolean down, int x, int y, int action) {
		switch (id) {
		case SETUP:
			btn_state[id] = down ? 1 : 0;
			if (down == false) {
				MainWiFi.send(MainWiFi.SETUP_SHOW, itsme);
			}
			break;
		case LOGGER:
			btn_state[id] = down ? 1 : 0;
			if (down == false) {
				MainWiFi.send(MainWiFi.LOGGER_SHOW);
			}
			break;
		case IMPULSE:
			if (action == MotionEvent.ACTION_MOVE) {
				break;
			}

			// Auto mode: each release toggles running. Starting sends one command, after which
			// th_delay resends on each answer until the button toggles it off or an answer reports
			// stop.
			if (parent.getMain().getSettings().isAutoAndroid() == true) {
				btn_state[id] = down ? 1 : 0;
				if (down == false) {
					if (btn_run.isDisable == false) {
						setImpulseRun(!isImpulseRun());
						if (isImpulseRun() == true) {
							System.out.println(
									TimeTool.getTimeShort() + " ssm: At16sWiFiSurface: _action: auto impulse running");
							System.out.flush();

							_send_to_atmega_action();
						} else {
							System.out.println(
									TimeTool.getTimeShort() + " ssm: At16sWiFiSurface: _action: auto impulse stopped");
							System.out.flush();
						}
					}
				}
			} else {
				// Manual mode: a release sends exactly one command, and run stays disabled with
				// isAnswer set until an answer arrives.
				if (isAnswer() == false) {
					if (btn_run.isDisable == false) {
						btn_state[id] = down ? 1 : 0;
						if (down == false) {
							setIsAnswer(true);
							btn_run.isDisable = true;
							setImpulseRun(true);

							_send_to_atmega_action();
						}
					}
				}
			}
			break;
		case INDICATOR_ON:
			// The touch x goes to the progress model, and the next draw places the indicator line
			// from getPositionOnPixels.
			impuls_on.setPosOnX(x);

			btn_state[id] = down ? 1 : 0;
			break;
		case INDICATOR_ON_MORE:
			if (down == true) {
				// Changes happen on press only, one unit per tap.
				impuls_on.add(1);
			}
			btn_state[id] = down ? 1 : 0;
			break;
		case INDICATOR_ON_LESS:
			if (down == true) {
				impuls_on.dec(1);
			}
			btn_state[id] = down ? 1 : 0;
			break;
		case INDICATOR_OFF:
			impuls_off.setPosOnX(x);

			btn_state[id] = down ? 1 : 0;
			break;
		case INDICATOR_OFF_MORE:
			if (down == true) {
				impuls_off.add(1);
			}
			btn_state[id] = down ? 1 : 0;
			break;
		case INDICATOR_OFF_LESS:
			if (down == true) {
				impuls_off.dec(1);
			}
			btn_state[id] = down ? 1 : 0;
			break;
		case POWER:
			if (action == MotionEvent.ACTION_MOVE) {
				break;
			}

			// Ignored while an earlier command awaits its answer or while the button is disabled;
			// setPowerOn and setPowerOff re-enable it.
			if (isAnswer() == true) {
				break;
			}
			if (btn_power.isDisable == true) {
				break;
			}

			btn_state[id] = down ? 1 : 0;
			if (down == false) {
				btn_power.isDisable = true;
				setIsRunPressed(true);
				setIsAnswer(true);
				// When not running, this requests a start. When running, it also locks the run
				// button so no impulse is sent while stopping.
				if (isRun() == false) {
					MainWiFi.send(MainWiFi.TASK_RUN);
				} else {
					btn_run.isDisable = true;
					MainWiFi.send(MainWiFi.TASK_STOP);
				}
			}
			break;
		// Ids 36, 37, 68 and 69 are the D0 and D1 pins of both groups (rows 3 and 7, columns 0 and
		// 1). They never toggle, so their bits stay unselected, and _draw_pin greys their labels.
		case 36:
		case 37:
		case 68:
		case 69:
			// blocked buttons
			break;
		default:
			// Pins toggle on press and ignore release; for example, tapping id 20 twice returns it
			// to 0.
			if (down == true) {
				btn_state[id] = btn_state[id] == 0 ? 1 : 0;
			}
			break;
		}
	}

	/**
	 * Packs 32 consecutive btn_state entries into 8 hex digits, two for each run of eight ids.
	 * Because each bit is prepended, the later id becomes the higher bit. With isOneHigh and only
	 * ids 12 and 19 selected, the first byte is "10000001", which is 0x81, so the result starts
	 * with "81". Without isOneHigh the bits are inverted, giving "7e".
	 */
	private String get_code(int start) {
		String code = "";
		String hex = "";
		int idx = 1;
		for (int i = start; i < (start + 32); i++) {
			if (parent.getMain().getSettings().isOneHigh() == true) {
				code = (btn_state[i] == 1 ? "1" : "0") + code;
			} else {
				code = (btn_state[i] == 1 ? "0" : "1") + code;
			}

			// idx counts 1 to 8 within the current byte; at 8 the byte is flushed, and the
			// increment below restarts idx at 1.
			if (idx >= 8) {
				idx = 0;
				String _hex = Integer.toHexString(Integer.parseInt(code, 2));
				// toHexString drops leading zeros, so values below 16 are padded to two digits;
				// for example, 5 becomes "05".
				if (_hex.length() == 1) {
					_hex = "0" + _hex;
				}
				hex += _hex;

				code = "";
			}
			idx++;
		}

		return hex;
	}

	/**
	 * Builds and sends the 36-character impulse command: "imp", 8 hex digits for pin ids 12-43, 8
	 * for the off position, 8 for ids 44-75, 8 for the on position, and one mode digit.
	 */
	private void _send_to_atmega_action() {
		String pps, pos, pon;
		String pinsa, pinsb;
		// Left-padding with eight zeros and keeping the last eight gives a fixed width. For
		// example, position 1000 gives "3e8" and then "000003e8"; negative values already have
		// eight hex digits.
		pos = "00000000" + Integer.toHexString(impuls_off.position);
		pps = pos.substring(pos.length() - 8);
		pos = "00000000" + Integer.toHexString(impuls_on.position);
		pon = pos.substring(pos.length() - 8);

		pinsa = get_code(PORT_PIN);
		pinsb = get_code(PORT_PIN + 32);

		// The mode digit is 1 for isAutoAtmega16 plus 2 for isOneHigh, so it ranges from 0 to 3.
		int count = parent.getMain().getSettings().isAutoAtmega16() ? 1 : 0;
		if (parent.getMain().getSettings().isOneHigh() == true) {
			count += 2;
		}

		// "imp" + first pin block + off time + second pin block + on time + mode flags
		pinsa = "imp" + pinsa + pps + pinsb + pon + count;

		parent.getMain().action_send_core(pinsa, false, null);
	}

	/**
	 * Hit-tests a touch against the id map, passes the id to _action, and then redraws.
	 */
	private void _action_touch(MotionEvent event, boolean down) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// The map is the size of the surface, so touches outside it are dropped.
		if ((x < 0) || (x >= map.getWidth())) {
			return;
		}
		if ((y < 0) || (y >= map.getHeight())) {
			return;
		}

		// The mask removes alpha, leaving the id painted by _fill, and unpainted areas read 0 and
		// are ignored. For example, pixel 0xFF00004B gives id 75.
		int id = map.getPixel(x, y) & 0xffffff;
		if (id <= 0) {
			return;
		}
		if (down == true) {
			// ACTION_DOWN
			System.out.println("ssm: ACTION_DOWN [" + id + "] down: " + down);
			System.out.flush();
			_action(id, down, x, y, event.getAction());
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				System.out.println("ssm: ACTION_MOVE [" + id + "] down: " + down);
				System.out.flush();
				break;
			case MotionEvent.ACTION_UP:
				System.out.println("ssm: ACTION_UP [" + id + "] down: " + down);
				System.out.flush();
				break;
			case MotionEvent.ACTION_CANCEL:
				System.out.println("ssm: ACTION_CANCEL [" + id + "] down: " + down);
				System.out.flush();
				break;
			default:
				System.out.println("ssm: " + event.getAction() + " [" + id + "] down: " + down);
				System.out.flush();
				break;
			}

			_action(id, down, x, y, event.getAction());
		}

		// Redraws after every hit on a control, so highlight changes show at once.
		draw();

	}

	/**
	 * Draws both time indicators: dark backgrounds, minus and plus buttons with a press highlight,
	 * the current position as a vertical line with dots at both ends, and the time text centred
	 * across the surface.
	 */
	private void _draw_indicator(Canvas c) {
		float cx = width * 0.5F;
		float _w = btn_more_less.getWidth() * 0.5F;
		float dx = height * 0.03F;
		float dy = dx * 1.3F;

		paint.setAlpha(255);
		paint.setColor(Color.rgb(20, 21, 20));
		c.drawRect(impuls_off.r_less, paint);
		c.drawRect(impuls_off.r_indicator, paint);
		c.drawRect(impuls_off.r_more, paint);
		c.drawRect(impuls_on.r_less, paint);
		c.drawRect(impuls_on.r_indicator, paint);
		c.drawRect(impuls_on.r_more, paint);
		// --------------------------------------
		paint.setColor(Color.rgb(150, 150, 150));
		_draw_selected(c, impuls_off.less_x, impuls_off.less_y, btn_more_less.getWidth(), btn_more_less.getHeight(), btn_state[INDICATOR_OFF_LESS]);
		c.drawBitmap(btn_more_less, impuls_off.less_x, impuls_off.less_y, paint);
		paint.setTextSize(dx);
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		// The sign is centred on the button and dy below its top, where dy is 1.3 times the text
		// size.
		c.drawText("-", impuls_off.less_x + _w, impuls_off.less_y + dy, paint);
		// ---
		_draw_selected(c, impuls_off.more_x, impuls_off.more_y, btn_more_less.getWidth(), btn_more_less.getHeight(), btn_state[INDICATOR_OFF_MORE]);
		c.drawBitmap(btn_more_less, impuls_off.more_x, impuls_off.more_y, paint);
		paint.setTextSize(dx);
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		c.drawText("+", impuls_off.more_x + _w, impuls_off.more_y + dy, paint);

		// The off line is drawn blue and the on line red.
		float _x = impuls_off.getPositionOnPixels();
		paint.setColor(Color.rgb(150, 150, 255));
		c.drawLine(_x, impuls_off.indicator_y, _x, impuls_off.indicator_y + impuls_off.indicator_height, paint);
		float dt = height * 0.025F;
		paint.setTextSize(dt);
		paint.setTextAlign(Align.CENTER);
		c.drawText(impuls_off.getImpulsTime() + "(s)", cx, impuls_off.indicator_y + dy, paint);
		// ---
		c.drawCircle(_x, impuls_off.indicator_y, 2, paint);
		c.drawCircle(_x, impuls_off.indicator_y + impuls_off.indicator_height, 2, paint);
		// --------------------------------------
		paint.setColor(Color.rgb(150, 150, 150));
		_draw_selected(c, impuls_on.less_x, impuls_on.less_y, btn_more_less.getWidth(), btn_more_less.getHeight(), btn_state[INDICATOR_ON_LESS]);
		c.drawBitmap(btn_more_less, impuls_on.less_x, impuls_on.less_y, paint);
		paint.setTextSize(dx);
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		c.drawText("-", impuls_on.less_x + _w, impuls_on.less_y + dy, paint);
		// ---
		_draw_selected(c, impuls_on.more_x, impuls_on.more_y, btn_more_less.getWidth(), btn_more_less.getHeight(), btn_state[INDICATOR_ON_MORE]);
		c.drawBitmap(btn_more_less, impuls_on.more_x, impuls_on.more_y, paint);
		paint.setTextSize(dx);
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		c.drawText("+", impuls_on.more_x + _w, impuls_on.more_y + dy, paint);

		_x = impuls_on.getPositionOnPixels();
		paint.setColor(Color.rgb(255, 150, 150));
		c.drawLine(_x, impuls_on.indicator_y, _x, impuls_on.indicator_y + impuls_on.indicator_height, paint);
		paint.setTextSize(dt);
		paint.setTextAlign(Align.CENTER);
		c.drawText(impuls_on.getImpulsTime() + "(s)", cx, impuls_on.indicator_y + dy, paint);
		// ---
		c.drawCircle(_x, impuls_on.indicator_y, 2, paint);
		c.drawCircle(_x, impuls_on.indicator_y + impuls_on.indicator_height, 2, paint);

	}

	/**
	 * Draws one row of eight pins, each with a highlight, a frame, a port label such as "A3" and a
	 * number. The number starts at pin_index plus step and moves by step per column, so row 0 (41,
	 * -1) shows 40 down to 33, and row 1 (0, +1) shows 1 to 8.
	 */
	private void _draw_pin(Canvas c, int iy, int pin_index, String port, int step) {
		float dx = height * 0.025F;
		float dy_start = height * 0.015F;
		paint.setTextSize(dx);
		paint.setTextAlign(Align.LEFT);
		paint.setColor(Color.rgb(150, 150, 150));
		float dl = btn_pin.getWidth() * 0.5F + 3;
		float dy = btn_pin.getHeight() * 0.75F;
		float _dx = dy_start * 1.1F;
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.rgb(150, 150, 150));
		// dm is the id of the row's first pin; for example, row 5 starts at 52, matching the order
		// in which build_map painted them.
		int dm = iy * 8 + PORT_PIN;
		for (int ix = 0; ix < pin[iy].length; ix++) {
			_draw_selected(c, pin[iy][ix].x, pin[iy][ix].y, btn_pin.getWidth(), btn_pin.getHeight(), btn_state[dm]);
			dm++;

			c.drawBitmap(btn_pin, pin[iy][ix].x, pin[iy][ix].y, paint);
			c.drawBitmap(btn_pin_round, pin[iy][ix].x, pin[iy][ix].y, paint);
			pin_index += step;
			String text = port + ix;
			// D0 and D1 match the blocked ids in _action and are drawn in a darker grey.
			if ((text.contentEquals("D0") == true) || (text.contentEquals("D1") == true)) {
				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(dx);
				paint.setColor(Color.rgb(75, 75, 75));
				c.drawText(text, pin[iy][ix].x + dl * 0.75F, pin[iy][ix].y + dy, paint);
				paint.setTextAlign(Align.RIGHT);
				paint.setTextSize(dy_start);
				c.drawText(pin_index + "", pin[iy][ix].x + btn_pin.getWidth() - dy_start * 0.3f, pin[iy][ix].y + _dx, paint);
			} else {
				paint.setTextAlign(Align.CENTER);
				paint.setTextSize(dx);
				paint.setColor(Color.rgb(175, 175, 175));
				c.drawText(text, pin[iy][ix].x + dl * 0.75F, pin[iy][ix].y + dy, paint);
				paint.setTextAlign(Align.RIGHT);
				paint.setTextSize(dy_start);
				paint.setColor(Color.rgb(145, 145, 145));
				c.drawText(pin_index + "", pin[iy][ix].x + btn_pin.getWidth() - dy_start * 0.3f, pin[iy][ix].y + _dx, paint);
			}
		}
	}

	/**
	 * Overlays a translucent blue box when state is 1; when it draws, it leaves the paint blue at
	 * alpha 255, so callers set color and alpha again as needed.
	 */
	private void _draw_selected(Canvas c, float x, float y, int w, int h, int state) {
		if (state == 1) { // selected
			paint.setColor(Color.rgb(108, 162, 240));
			paint.setAlpha(50);
			c.drawRect(new RectF(x, y, x + w, y + h), paint);
			paint.setAlpha(255);
		}
	}

	/**
	 * Repaints the whole panel on the holder's canvas; lockCanvas returns null when no surface is
	 * ready, and then nothing is drawn.
	 */
	private void draw() {
		Canvas c = null;
		try {
			c = sholder.lockCanvas();
			if (c != null) {
				c.drawARGB(255, 10, 11, 10);

				paint.setAlpha(255);
				paint.setColor(Color.rgb(20, 21, 20));
				c.drawRect(btn_power.rc, paint);
				c.drawRect(btn_setup.rc, paint);
				c.drawRect(btn_log.rc, paint);
				c.drawRect(btn_run.rc, paint);

				// A disabled power button is drawn at alpha 80, and the icon is the off image
				// while not running.
				paint.setAlpha(btn_power.isDisable == true ? 80 : 255);
				_draw_selected(c, btn_power.x, btn_power.y, btn_power.width, btn_power.height, btn_state[POWER]);
				if (isRun() == false) {
					c.drawBitmap(btn_power.bmp_off, btn_power.pn.x, btn_power.pn.y, paint);
				} else {
					c.drawBitmap(btn_power.bmp, btn_power.pn.x, btn_power.pn.y, paint);
				}

				paint.setAlpha(255);
				_draw_selected(c, btn_setup.x, btn_setup.y, btn_setup.width, btn_setup.height, btn_state[SETUP]);
				c.drawBitmap(btn_setup.bmp, btn_setup.pn.x, btn_setup.pn.y, paint);

				_draw_selected(c, btn_log.x, btn_log.y, btn_log.width, btn_log.height, btn_state[LOGGER]);
				c.drawBitmap(btn_log.bmp, btn_log.pn.x, btn_log.pn.y, paint);

				paint.setAlpha(255);
				// The same four ports appear for both groups: rows 0-3 above the off indicator and
				// rows 4-7 above the on indicator.
				_draw_pin(c, 0, 41, "A", -1);
				_draw_pin(c, 1, 0, "B", +1);
				_draw_pin(c, 2, 21, "C", +1);
				_draw_pin(c, 3, 13, "D", +1);
				_draw_pin(c, 4, 41, "A", -1);
				_draw_pin(c, 5, 0, "B", +1);
				_draw_pin(c, 6, 21, "C", +1);
				_draw_pin(c, 7, 13, "D", +1);
				_draw_indicator(c);

				// The run button is full strength only while running. It drops to alpha 90 while
				// an answer is pending and shows the pause icon while impulses run.
				if (isRun() == true) {
					paint.setAlpha(255);
					_draw_selected(c, btn_run.x, btn_run.y, btn_run.width, btn_run.height, btn_state[IMPULSE]);
					paint.setAlpha(isAnswer() == true ? 90 : 255);
					if (isImpulseRun() == true) {
						c.drawBitmap(btn_run.bmp_off, btn_run.pn.x, btn_run.pn.y, paint);
					} else {
						c.drawBitmap(btn_run.bmp, btn_run.pn.x, btn_run.pn.y, paint);
					}
				} else {
					paint.setAlpha(80);
					c.drawBitmap(btn_run.bmp, btn_run.pn.x, btn_run.pn.y, paint);
				}

			}
		} finally {
			try {
				// Posting in finally keeps the canvas from staying locked if drawing throws.
				if (c != null) {
					sholder.unlockCanvasAndPost(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws a hairline grey outline (stroke width 0) into btn_pin_round, which is then drawn over
	 * every pin as its frame.
	 */
	private void _build_btn_round() {
		paint.setColor(Color.rgb(100, 100, 100));
		Canvas c = new Canvas(btn_pin_round);
		c.drawLine(0, 0, btn_pin_round.getWidth(), 0, paint);
		c.drawLine(0, 0, 0, btn_pin_round.getHeight(), paint);
		c.drawLine(0, btn_pin_round.getHeight(), btn_pin_round.getWidth(), btn_pin_round.getHeight(), paint);
		c.drawLine(btn_pin_round.getWidth(), 0, btn_pin_round.getWidth(), btn_pin_round.getHeight(), paint);
	}

	/**
	 * Rebuilds the whole layout, the hit map and the stored positions for the new size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		this.width = w;
		this.height = h;

		ViewGroup.LayoutParams param = getLayoutParams();
		param.width = ViewGroup.LayoutParams.MATCH_PARENT;
		param.height = ViewGroup.LayoutParams.MATCH_PARENT;

		setLayoutParams(param);

		// Pin width is an eighth of the width less a 6 px margin, and pin height is 0.7 of that.
		// For example, width 1086 gives _w 135 and _h 94.
		int _w = (int) ((this.width - 6) / 8.0F);
		float _wf = _w;
		int _h = (int) (_wf * 0.7F);
		btn_more_less = Bitmap.createBitmap(_w, _h, Bitmap.Config.ARGB_8888);
		btn_pin = Bitmap.createBitmap(_w, _h, Bitmap.Config.ARGB_8888);
		btn_pin_round = Bitmap.createBitmap(_w, _h, Bitmap.Config.ARGB_8888);
		_build_btn_round();

		// -------------------------
		_build_pin(3, this.height * 0.1F, _wf, 0);
		// Rows are spaced 1.2 button heights apart, each starting from the previous row's y.
		float _dh = _h * 1.2F;
		_build_pin(3, pin[0][0].y + _dh, _wf, 1);
		_build_pin(3, pin[1][0].y + _dh, _wf, 2);
		_build_pin(3, pin[2][0].y + _dh, _wf, 3);
		// -------------------------
		btn_more_less = Bitmap.createBitmap(_h, _h, Bitmap.Config.ARGB_8888);
		// btn_more_less is now a square of _h by _h, used for all minus and plus buttons. The off
		// indicator sits 1.5 heights below row 3 and stretches between its two buttons.
		impuls_off.less_x = pin[3][0].x;
		impuls_off.less_y = pin[3][0].y + btn_more_less.getHeight() * 1.5F;
		impuls_off.indicator_x = impuls_off.less_x + _h * 1.1F;
		impuls_off.indicator_y = impuls_off.less_y;
		impuls_off.more_x = this.width - 3.0F - _h * 1.1F;
		impuls_off.more_y = impuls_off.less_y;
		impuls_off.indicator_width = impuls_off.more_x - 3.0F - impuls_off.indicator_x;
		impuls_off.indicator_height = _h;

		impuls_off.set_rx(btn_more_less.getWidth(), btn_more_less.getHeight());

		// -------------------------
		_build_pin(3, pin[3][0].y + _h * 3.6F, _wf, 4);
		_build_pin(3, pin[4][0].y + _dh, _wf, 5);
		_build_pin(3, pin[5][0].y + _dh, _wf, 6);
		_build_pin(3, pin[6][0].y + _dh, _wf, 7);

		impuls_on.less_x = pin[7][0].x;
		impuls_on.less_y = pin[7][0].y + btn_more_less.getHeight() * 1.5F;
		impuls_on.indicator_x = impuls_on.less_x + _h * 1.1F;
		impuls_on.indicator_y = impuls_on.less_y;
		impuls_on.more_x = this.width - 3.0F - _h * 1.1F;
		impuls_on.more_y = impuls_on.less_y;
		impuls_on.indicator_width = impuls_on.more_x - 3.0F - impuls_on.indicator_x;
		impuls_on.indicator_height = _h;

		impuls_on.set_rx(btn_more_less.getWidth(), btn_more_less.getHeight());
		// -------------------------

		Bitmap bp_setup = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_preferences);
		Bitmap bp_log = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_info_details);

		Bitmap bp_run = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
		Bitmap bp_run_off = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_pause);

		Bitmap _bmp_off = BitmapFactory.decodeResource(getResources(), R.drawable.off);
		Bitmap _bmp_on = BitmapFactory.decodeResource(getResources(), R.drawable.on);
		int _icon_w = bp_setup.getWidth();
		int _icon_h = bp_setup.getHeight();
		// Top buttons each take a third of the width and one pin width of height, and all icons
		// are scaled to the size of the preferences icon.
		int _dw1 = this.width / 3;

		btn_power = new At16sWiFiSurfaceObject(Bitmap.createScaledBitmap(_bmp_on, _icon_w, _icon_h, true), Bitmap.createScaledBitmap(_bmp_off, _icon_w, _icon_h, true), 0, 0, _dw1, _w);
		btn_setup = new At16sWiFiSurfaceObject(Bitmap.createScaledBitmap(bp_setup, _icon_w, _icon_h, true), null, this.width * 0.333F, 0, _dw1, _w);
		btn_log = new At16sWiFiSurfaceObject(Bitmap.createScaledBitmap(bp_log, _icon_w, _icon_h, true), null, this.width * 0.666F, 0, _dw1, _w);
		//
		btn_run = new At16sWiFiSurfaceObject(Bitmap.createScaledBitmap(bp_run, _icon_w, _icon_h, true), Bitmap.createScaledBitmap(bp_run_off, _icon_w, _icon_h, true), 0, this.height - _w * 1.1F, this.width, _w);
		// --
		build_map();

		// build_map, just above, also clears btn_state for each mapped control, so pin selections
		// reset on every size change; positions are then reloaded from settings.
		impuls_off.position = parent.getMain().getSettings().getImpulsClockOff();
		impuls_on.position = parent.getMain().getSettings().getImpulsClockOn();

		// --------------------------
		draw();

	}
	// =================================================================================================

	private void _fill(Canvas c_, Bitmap bmp, int i, float x, float y) {
		// Fills bmp with id i as an opaque RGB color and stamps it onto the map at x,y; later
		// stamps overwrite earlier ones where areas overlap.
		Canvas c = new Canvas(bmp);
		c.drawARGB(255, Color.red(i), Color.green(i), Color.blue(i));

		c_.drawBitmap(bmp, x, y, null);
	}

	/**
	 * Creates the id map at surface size, stamps every control area into it, and resets each
	 * stamped control's btn_state.
	 */
	private void build_map() {
		map = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(map);

		int i = POWER;
		btn_state[i] = 0;
		Bitmap bmp = Bitmap.createBitmap(btn_power.width, btn_power.height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, btn_power.x, btn_power.y);
		bmp.recycle();

		// ---
		i = SETUP;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_setup.width, btn_setup.height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, btn_setup.x, btn_setup.y);
		bmp.recycle();
		// ---
		i = LOGGER;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_log.width, btn_log.height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, btn_log.x, btn_log.y);
		bmp.recycle();

		// ---
		i = INDICATOR_OFF_LESS;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_more_less.getWidth(), btn_more_less.getHeight(), Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_off.less_x, impuls_off.less_y);
		bmp.recycle();
		// ---
		i = INDICATOR_OFF;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap((int) impuls_off.indicator_width, (int) impuls_off.indicator_height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_off.indicator_x, impuls_off.indicator_y);
		bmp.recycle();
		// ---
		i = INDICATOR_OFF_MORE;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_more_less.getWidth(), btn_more_less.getHeight(), Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_off.more_x, impuls_off.more_y);
		bmp.recycle();

		// ---
		i = INDICATOR_ON_LESS;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_more_less.getWidth(), btn_more_less.getHeight(), Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_on.less_x, impuls_on.less_y);
		bmp.recycle();
		// ---
		i = INDICATOR_ON;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap((int) impuls_on.indicator_width, (int) impuls_on.indicator_height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_on.indicator_x, impuls_on.indicator_y);
		bmp.recycle();
		// ---
		i = INDICATOR_ON_MORE;
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_more_less.getWidth(), btn_more_less.getHeight(), Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, impuls_on.more_x, impuls_on.more_y);
		bmp.recycle();

		// ---
		i = PORT_PIN;
		// Pins are numbered in row-major order from PORT_PIN, so row iy, column ix gets 12 + 8*iy
		// + ix, the same id that _draw_pin and get_code use.
		bmp = Bitmap.createBitmap(btn_pin.getWidth(), btn_pin.getHeight(), Bitmap.Config.ARGB_8888);
		for (int iy = 0; iy < pin.length; iy++) {
			for (int ix = 0; ix < pin[iy].length; ix++) {
				btn_state[i] = 0;
				_fill(c, bmp, i, pin[iy][ix].x, pin[iy][ix].y);
				i++;
			}
		}
		bmp.recycle();

		// ---
		i = IMPULSE;
		// The run button is stamped last, so it wins wherever it overlaps other areas on short
		// screens.
		btn_state[i] = 0;
		bmp = Bitmap.createBitmap(btn_run.width, btn_run.height, Bitmap.Config.ARGB_8888);
		_fill(c, bmp, i, btn_run.x, btn_run.y);
		bmp.recycle();

	}

	/**
	 * Places a row of eight points from (sx, sy) with spacing step - 0.5. For example, step 135
	 * gives x values of 3, 137.5 and so on up to 944.5.
	 */
	private void _build_pin(float sx, float sy, float step, int iy) {
		float _sx = sx;
		float _sy = sy;
		for (int i = 0; i < pin[iy].length; i++) {
			pin[iy][i] = new PointF(_sx, _sy);
			_sx += (step - 0.5F);
		}
	}

	/**
	 * Raw positions, the same values the command encodes.
	 */
	public int getImpulsTimeOff() {
		return impuls_off.position;
	}

	public int getImpulsTimeOn() {
		return impuls_on.position;
	}

	/**
	 * Sets both positions from outside and redraws at once.
	 */
	public void setImpulsOffOn(int ioff, int ion) {
		impuls_off.set(ioff);
		impuls_on.set(ion);
		draw();
	}

	/**
	 * Re-enables power and run and clears the running and answer flags once a start or stop is
	 * confirmed.
	 */
	public void _set_init() {
		btn_power.isDisable = false;
		setImpulseRun(false);
		btn_run.isDisable = false;
		// The impulse flag is cleared first, so setIsAnswer(false) finds nothing to stop and does
		// not redraw.
		setIsAnswer(false);
	}

	/**
	 * Called when running is confirmed; afterwards the run button is active.
	 */
	public void setPowerOn() {
		setRun(true);
		_set_init();

		draw();
	}

	public void setRun(boolean run) {
		this.isRun = run;
	}

	public boolean isRun() {
		return isRun;
	}

	public void setPowerOff() {
		setRun(false);
		_set_init();

		draw();
	}

	/**
	 * Handles an answer to an impulse command. It stores delay for the next resend, re-enables
	 * run, and either stops impulses or, in auto mode while running, wakes th_delay. For example,
	 * stop false with delay 300 in auto mode sends the next command 300 ms later.
	 */
	public void imp_recivied(boolean stop, int delay) {
		setAuto_android_delay(delay);

		btn_run.isDisable = false;
		if (stop == true) {
			setImpulseRun(false);
		} else {
			if (parent.getMain().getSettings().isAutoAndroid() == true) {
				if (isImpulseRun() == true) {
					synchronized (th_delay) {
						th_delay.notify();
					}
				} else {
					System.out.println(
							TimeTool.getTimeShort() + " ssm: At16sWiFiSurface: imp_recivied: impulse stopped");
					System.out.flush();
				}
			}
		}

		draw();
	}

	/**
	 * Asks th_delay to exit: setting the delay to 0 prevents a resend, and the notify wakes the
	 * thread.
	 */
	public void th_exit() {
		setThExit(true);
		setAuto_android_delay(0);
		synchronized (th_delay) {
			th_delay.notify();
		}
	}

	/**
	 * Clears a pending answer; in manual mode it also ends the one-shot impulse so the run button
	 * can send again.
	 */
	public void imp_recivied() {
		btn_run.isDisable = false;
		if (parent.getMain().getSettings().isAutoAndroid() == false) {
			setImpulseRun(false);
		}
		setIsAnswer(false);
	}

	/**
	 * isAnswer is true while a power command or manual impulse waits for its answer. These
	 * accessors lock this surface, which is a different monitor from th_delay.
	 */
	public synchronized boolean isAnswer() {
		return isAnswer;
	}

	/**
	 * In manual mode, clearing the flag also ends an impulse that is still flagged and re-enables
	 * run, redrawing to show it.
	 */
	public synchronized void setIsAnswer(boolean answer) {
		this.isAnswer = answer;
		if ((answer == false) && (isImpulseRun() == true)
				&& (parent.getMain().getSettings().isAutoAndroid() == false)) {
			btn_run.isDisable = false;
			setImpulseRun(false);
			draw();
		}
	}

	public synchronized boolean isRunPressed() {
		return isRunPressed;
	}

	public synchronized void setIsRunPressed(boolean isRunPressed) {
		this.isRunPressed = isRunPressed;
	}

	/**
	 * Read by th_delay before and after each wait.
	 */
	public int getAuto_android_delay() {
		return auto_android_delay;
	}

	public void setAuto_android_delay(int auto_android_delay) {
		this.auto_android_delay = auto_android_delay;
	}

	public boolean isThExit() {
		return isThExit;
	}

	public void setThExit(boolean isThExit) {
		this.isThExit = isThExit;
	}

	public synchronized boolean isImpulseRun() {
		return isImpulseRun;
	}

	public synchronized void setImpulseRun(boolean isImpulseRun) {
		this.isImpulseRun = isImpulseRun;
	}
	// =================================================================================================

	char[][] portDelay;
	char[][] portImpuls;

}
