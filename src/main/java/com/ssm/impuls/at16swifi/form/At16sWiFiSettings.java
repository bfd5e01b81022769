/*
 * Keeps the program's connection and impulse settings in a nine-entry string array. It shows them
 * in a popup built from the task_settings_wifi layout, and loads and saves them as a config file
 * under external storage. The constructor binds every widget and its listeners first and calls
 * read_settings last, because reading pushes values into those widgets. write_settings goes the
 * other way, from widgets to array to file. Impulse on and off times are typed in seconds and
 * turned into counts of an 8 MHz clock, shown as a high part and a low part of 65536 each.
 */
package com.ssm.impuls.at16swifi.form;

import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ssm.impuls.at16swifi.At16sWiFiMActivity;
import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.ConvertTool;
import com.ssm.impuls.at16swifi.tool.FileTool;
import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.io.File;

/**
 * atmega16 wifi programm settings
 */
public class At16sWiFiSettings {
	public static final String cfg_dir = "/cfg";
	public static final String cfg_file = "/at16swifiimpuls.cfg";

	/**
	 * Index meanings: 0 server IP, 1 port, 2 flag digits, 3 kept as read, 4 written as "-", 5 off
	 * count and 6 on count as hex text, 7 delay in ms, 8 on level.
	 */
	String[] settings;
	MainWiFi parent;
	View view; // view
	EditText ipServer, ipPort;
	CheckBox isDebug, isLogging, is_auto;
	TextView off_clock, on_clock;
	// settings auto_atmega_android
	RadioButton auto_android, auto_atmega16;
	SeekBar delay;
	TextView delay_value;
	// Impuls settings values, Atmega16
	ImageButton on_calc; // get on time
	ImageButton off_calc; // get off time
	EditText on_time, off_time;

	RadioButton cbOnHigh, cbOnLow;
	/**
	 * Mirrors the on-high/on-low radio pair and is saved to settings[8] as "1" or "0".
	 */
	boolean isOneHigh;
	ImageButton save, cancel;
	/**
	 * Filled by set_data_and_show as "ip=port=" followed by the debug and auto digits.
	 */
	String data_begin; // data in main string, when begin edit it

	PopupWindow ppw_view; // settings popup window
	PopupWindow ppw_stp_view;

	public At16sWiFiSettings(MainWiFi parent) {
		super();
		this.parent = parent;
		settings = new String[9];
		// default values settings
		settings[0] = "192.168.4.1"; // server IP
		settings[1] = "1001"; // server Port
		settings[2] = "11"; // debug ?, logging ?, auto ?, auto mode (0 android, 1 atmega16)
		// write_settings never assigns this entry, so this default or the value read from the file
		// is what gets saved.
		settings[3] = "200";
		settings[4] = "-";
		settings[5] = "120"; // impuls clock/counts for off (hex)
		settings[6] = "130"; // impuls clock/counts for on (hex)
		settings[7] = "500"; // auto android delay in ms
		settings[8] = "1"; // on high = 1, on low = 0

		view = LinearLayout.inflate(parent.getParent(),
				R.layout.task_settings_wifi, null);

		ipServer = view.findViewById(R.id._ipserver);
		ipPort = view.findViewById(R.id._ipport);
		isDebug = view.findViewById(R.id.is_debug);
		isLogging = view.findViewById(R.id.is_logging);
		on_clock = view.findViewById(R.id._on_clock);
		off_clock = view.findViewById(R.id._off_clock);

		is_auto = view.findViewById(R.id._is_auto);
		// Turning auto off clears both mode buttons and disables the atmega16 button and the delay
		// bar. Turning it on re-enables and selects atmega16, so a mode is chosen by default. The
		// fields it uses are bound further down, but they are set before any toggle can happen.
		is_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			/*
			 * (non-Javadoc)
			 * @see
			 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
			 * (android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (!isChecked) {
					auto_android.setChecked(false);
					auto_atmega16.setChecked(false);
					auto_atmega16.setEnabled(false);
					delay.setEnabled(isChecked);
				} else {
					auto_atmega16.setEnabled(true);
					auto_atmega16.setChecked(true);
				}
			}
		});

		auto_android = view.findViewById(R.id._android);
		auto_android
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					/*
					 * (non-Javadoc)
					 * @see
					 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
					 * (android.widget.CompoundButton, boolean)
					 */
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						// The delay bar is enabled only while android mode is chosen.
						if (isChecked) {
							auto_atmega16.setChecked(false);
							delay.setEnabled(true);
						}
					}
				});
		auto_atmega16 = view.findViewById(R.id._atmega);
		auto_atmega16
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					/*
					 * (non-Javadoc)
					 * @see
					 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
					 * (android.widget.CompoundButton, boolean)
					 */
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						// Choosing atmega16 deselects android and disables the delay bar again.
						if (isChecked) {
							auto_android.setChecked(false);
							delay.setEnabled(false);
						}
					}
				});
		// default setup settings
		auto_android.setChecked(false);

		delay = view.findViewById(R.id._delay);
		delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Values under 10 from a drag snap back to 10. setProgress re-enters this listener
				// with fromUser false, so the label shows the corrected value. Values set in code,
				// as in read_settings, are not snapped.
				if (fromUser && progress < 10)
					delay.setProgress(10);
				delay_value.setText(delay.getProgress() + "(ms)");
			}
		});
		delay.setEnabled(false);
		delay_value = view.findViewById(R.id._value);

		on_calc = view.findViewById(R.id._on_calc);
		on_calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Replaces the typed time with the value the clock count can really give and
				// refreshes the hex label.
				recalc(on_time, on_clock);
			}
		});
		off_calc = view.findViewById(R.id._off_calc);
		off_calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				recalc(off_time, off_clock);
			}
		});
		on_time = view.findViewById(R.id._on_time);

		off_time = view.findViewById(R.id._off_time);

		cbOnHigh = view.findViewById(R.id._on_high);
		cbOnHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each radio clears its partner and sets isOneHigh, so the field matches the
				// checked button.
				if (isChecked) {
					setOneHigh(true);
					cbOnLow.setChecked(false);
				}
			}
		});
		cbOnLow = view.findViewById(R.id._on_low);
		cbOnLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setOneHigh(false);
					cbOnHigh.setChecked(false);
				}
			}
		});

		save = view.findViewById(R.id._btn_save);
		cancel = view.findViewById(R.id._btn_cancel);

		ppw_view = new PopupWindow();
		ppw_view.setContentView(view);
		ppw_view.setFocusable(true);
		// The popup takes full width and content height; it is focusable so its EditTexts can take
		// input.
		ppw_view.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ppw_view.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// read settings file
		read_settings();
	}

	/* Calculate impuls clocks ms
	 * return clocks 
	 */
	private int recalc_time(float time , EditText et, TextView tv) {
		// Seconds times the 8,000,000 Hz clock gives the count, truncated. For example, 0.005 s
		// gives 40000 clocks, which is high 0 and low 40000. f_calc is that count in units of
		// 65536.
		int clocks = (int)(time*8000000); // frequency
		float f_calc = clocks/65536f;
		try {
			// The split below works on the nine-decimal text of the quotient. If that text has no
			// '.', the else branch clears the label and the rebuilt time is 0.
			String z = ConvertTool.floatToString(
						String.format("%13.9f", f_calc).trim());
			String hex_low = "";
			String hex_high;
			int high, low;
			// The count is split into a high part and a low part of 65536 each. For 80000
			// clocks, 80000/65536 = 1.2207..., so high = 1, low = 14464, and 1*65536+14464 = 80000.
			int a = z.indexOf(".");
			if (a != -1) {
				high = Integer.parseInt(z.substring(0, a));
				hex_high = ConvertTool.s0000Hex(high, 4);
				low = (int) (Float.valueOf("0" + z.substring(a)) * 65536);
				// Only a count under 65536 has its low part bounded by chect_clock with limits 100
				// and 40000000.
				if (high == 0)
				    low = ConvertTool.chect_clock(low, 100, 40000000);
				hex_low = ConvertTool.s0000Hex(low, 4);
			} else {
				hex_high = "";
				low = 0;
				high = 0;
			}
			// The time is rebuilt from both parts so the field shows the time the truncated count
			// really gives, not the typed value.
			time =  (high*65536+low)*1f/8000000f;
			et.setText(ConvertTool.floatToString(
					String.format("%13.9f", time).trim()));
			tv.setText(hex_high + hex_low);
		} catch (Exception e) {
			// On any failure the widgets stay as far as they got, and 10 is returned as the count.
			e.printStackTrace();
			clocks = 10;
		}
		// Returns the count from the typed time, not the rebuilt high*65536+low.
		return clocks;
	}

	/* Recalc impuls clocks
	 * return clocks 
	 */
	private int recalc_clocks(int clocks , EditText et, TextView tv) {
		float f_calc;
		try {
			// Does the same split as recalc_time but starts from a stored count. The count is
			// bounded first, and the bounded value is returned.
			clocks = ConvertTool.chect_clock(clocks, 100, 40000000);
			f_calc = clocks/65536f;
			String z = ConvertTool.floatToString(
						String.format("%13.9f", f_calc).trim());
			String hex_low = "";
			String hex_high;
			int high, low;
			int a = z.indexOf(".");
			if (a != -1) {
				high = Integer.parseInt(z.substring(0, a));
				hex_high = ConvertTool.s0000Hex(high, 4);
				low = (int) (Float.valueOf("0" + z.substring(a)) * 65536);
				if (high == 0)
				    low = ConvertTool.chect_clock(low, 100, 40000000);
				hex_low = ConvertTool.s0000Hex(low, 4);
			} else {
				hex_high = "";
				low = 0;
				high = 0;
			}
			// For the default on value "130", that is 304 clocks; if chect_clock keeps it, the
			// field shows about 0.000038 s.
			f_calc =  (high*65536+low)*1f/8000000f;
			et.setText(ConvertTool.floatToString(
					String.format("%13.9f", f_calc).trim()));
			tv.setText(hex_high + hex_low);
		} catch (Exception e) {
			e.printStackTrace();
			clocks = 10;
		}
		return clocks;
	}

	private int recalc(EditText et, TextView tv) {
		try {
			// Hands the typed seconds to recalc_time, which also rewrites the field.
			return recalc_time(Float.valueOf(et.getText().toString().trim()), et, tv);
		} catch (NumberFormatException e) {
			// Empty or non-numeric text is handled like a failure in recalc_time.
			e.printStackTrace();
			return 10;
		}
	}

	/**
	 * Returns the directory that write_settings creates; read_settings builds its own path from
	 * the same parts.
	 */
	public String getPathWithCfgID() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ At16sWiFiMActivity.pathMain + cfg_dir;
	}

	public void read_settings() {
		File read;
		// cfg_file already starts with "/", so this path has a doubled slash. java.io.File
		// collapses it, so this names the same file write_settings writes.
		read = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ At16sWiFiMActivity.pathMain + cfg_dir + "/" + cfg_file);

		if (read.exists()) {
			String[] read_cfg_file = FileTool.readfile(read);
			// A file needs at least five lines to be used; lines six to nine are optional and keep
			// their defaults when absent.
			if (read_cfg_file != null && read_cfg_file.length > 4) {
				// server ip and port
				settings[0] = read_cfg_file[0];
				settings[1] = read_cfg_file[1];
				settings[2] = read_cfg_file[2];
				settings[3] = read_cfg_file[3];
				settings[4] = read_cfg_file[4];
				if (read_cfg_file.length > 5) // impuls off
					settings[5] = read_cfg_file[5];
				if (read_cfg_file.length > 6) // impuls on
					settings[6] = read_cfg_file[6];
				if (read_cfg_file.length > 7) // delay
					settings[7] = read_cfg_file[7];
				if (read_cfg_file.length > 8) // on value
					settings[8] = read_cfg_file[8];
			} else {
				// write_settings(false) refills the array from the widgets' current layout values
				// and saves it. These replace the constructor defaults except entries 3 and 4, and
				// are then shown below.
				write_settings(false);
			}
		} else {
			write_settings(false);
		}
		ipServer.setText(settings[0]);
		ipPort.setText(settings[1]);
		// In the flag digits, char 0 is debug, 1 logging, 2 auto and 3 mode. Entry 2 needs at
		// least one character or charAt throws.
		isDebug.setChecked((settings.length > 2)?settings[2].charAt(0) == '1':false);
		if (settings.length > 0 && settings[2].length() > 1)
		    isLogging.setChecked((settings.length > 2)? settings[2].charAt(1) == '1':false);
		if (settings.length > 0 && settings[2].length() > 2) {
			// Checking is_auto fires its listener, which selects atmega16. A '0' at char 3 then
			// checks android, whose listener deselects atmega16 and enables the delay bar.
			is_auto.setChecked((settings.length > 2)? settings[2].charAt(2) == '1':false);
			if (is_auto.isChecked() && settings[2].length() > 3)
				switch (settings[2].charAt(3)){
				case '0':auto_android.setChecked(true);break;
				case '1':auto_atmega16.setChecked(true);break;
				}
		}
		// Counts are hex text, and one-character values are skipped. A parse failure falls back to
		// 0 for off and 10 for on, before recalc_clocks bounds them.
		if (settings.length > 0 && settings[5].length() > 1) {
			int time_h = 0;
			try {
				time_h = Integer.parseInt(settings[5].trim(),16);
			} catch (Exception e) {
				e.printStackTrace();
			}
			recalc_clocks(time_h, off_time, off_clock);
		}
		if (settings.length > 0 && settings[6].length() > 1) {
			int time_h = 10;
			try {
				time_h = Integer.parseInt(settings[6].trim(),16);
			} catch (Exception e) {
				e.printStackTrace();
			}
			recalc_clocks(time_h, on_time, on_clock);
		}
		// The delay is decimal milliseconds, and a one-digit value is skipped.
		if (settings.length > 7 && settings[7].length() > 1) {
			int time_h = 0;
			try {
				time_h = Integer.parseInt(settings[7].trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			delay.setProgress(time_h);
		}
		if (settings.length > 8 && settings[8].length() > 0) {
			// Only the first character counts: '1' means on-high and anything else means on-low.
			setOneHigh(settings.length > 0? settings[8].charAt(0) == '1':false);
			cbOnHigh.setChecked(isOneHigh());
			cbOnLow.setChecked(!isOneHigh());
		}
		System.out.println(TimeTool.getTimeShort()
				+" ssm: At16sWiFiSettings: read_settings(): auto:"+is_auto.isChecked()
				+"(android:"+auto_android.isChecked() +" atmega16:"+auto_atmega16.isChecked()
				+") on_high:"+cbOnHigh.isChecked()
				+" on_low:"+cbOnLow.isChecked()
				+" delay:"+delay.getProgress()+"ms");
		System.out.flush();
	} // end read_settings

	public void write_settings(boolean isShow_popup) {
		// make a full inctance the parameters information
		recalc(off_time, off_clock);
		recalc(on_time, on_clock);

		// write settings
		settings[0] = ipServer.getText().toString();
		settings[1] = ipPort.getText().toString();
		// A fourth digit, 0 for android or 1 for atmega16, is added only when one of those buttons
		// is checked.
		settings[2] = ( isDebug.isChecked() ? "1" : "0" ) +
				( isLogging.isChecked() ? "1" : "0" ) + 
				( is_auto.isChecked() ? "1" : "0" );
		if (auto_android.isChecked())
			settings[2] += "0";
		else
			if (auto_atmega16.isChecked())
				settings[2] += "1";
		settings[4] = "-";
		settings[5] = "" + off_clock.getText().toString().trim();
		settings[6] = "" + on_clock.getText().toString().trim();
		settings[7] = "" + delay.getProgress();

		settings[8] = isOneHigh()? "1":"0";
		// write configuration file
		File _cfg_path;
		File storage = Environment.getExternalStorageDirectory();
		_cfg_path = new File(storage.getAbsolutePath() + At16sWiFiMActivity.pathMain + cfg_dir);
		// Creates the directory chain on the first save.
		if (!_cfg_path.exists())
			_cfg_path.mkdirs();

		FileTool.writefile(
				new File(_cfg_path.getAbsolutePath() + cfg_file),
				settings);
	}

	public View getView() {
		return view;
	}

	public synchronized ImageButton getSave() {
		return save;
	}

	public synchronized ImageButton getCancel() {
		return cancel;
	}

	public synchronized String getIPServer() {
		return ipServer.getText().toString();
	}

	public synchronized int getIPPort() {
		// Throws NumberFormatException when the port field is empty or not a whole number.
		return Integer.parseInt(ipPort.getText().toString());
	}

	public void hide() {
		ppw_view.dismiss();
	}

	public void set_data_and_show() {
		// Takes the snapshot only when the popup is not already open, so an open edit keeps its
		// first snapshot.
		if (!ppw_view.isShowing()) {
			setData_begin(ipServer.getText().toString()
					+ "="
					+ ipPort.getText().toString()
					+ "="
					+ (isDebug.isChecked() ? "1" : "0")
					+ (is_auto.isChecked() ? "1" : "0")
					);
			ppw_view.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	public String[] getSettings() {
		// Returns the array itself rather than a copy.
		return settings;
	}

	public boolean isDebug() {
		return isDebug.isChecked();
	}

	public boolean isLogging() {
		return isLogging.isChecked();
	}

	public String getData_begin() {
		return data_begin;
	}

	public void setData_begin(String data_begin) {
		this.data_begin = data_begin;
	}

	public void setImpulsOnOff(int off, int on) {
		// Updates only the time fields and hex labels; getImpulsClockOff/On read the array, which
		// changes on the next write_settings.
		recalc_clocks(off, off_time, off_clock);
		recalc_clocks(on, on_time, on_clock);
	}

	public int getImpulsClockOff() {
		int clocks = 0;
		try {
			// Parses the stored hex text: "120" gives 288, and a failure gives 0.
			clocks = Integer.parseInt(settings[5],16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clocks;
	}

	public int getImpulsClockOn() {
		int clocks = 0;
		try {
			clocks = Integer.parseInt(settings[6],16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clocks;
	}

	public boolean isAutoAtmega16() {
		// Needs both the auto box and this mode button.
		return is_auto.isChecked() && auto_atmega16.isChecked();
	}

	public boolean isAutoAndroid() {
		return is_auto.isChecked() && auto_android.isChecked();
	}

	public int getAutoAndroidDelay() {
		// Returns the bar's value even when android auto mode is off.
		return delay.getProgress();
	}

	public boolean isOneHigh() {
		return isOneHigh;
	}

	public void setOneHigh(boolean isOneHigh) {
		this.isOneHigh = isOneHigh;
	}
}
