/*
 * Runs shell commands as superuser: subclasses supply the commands, and applyCommands checks root,
 * writes a helper script named settings to the app's files directory, then feeds the commands to
 * one su process.
 */
package il.co.sytemex.minitasker;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class RootScriptRunner {
	private final Context context;

	protected RootScriptRunner(Context context) {
		this.context = context;
	}

	public static boolean hasRootAccess() {
		boolean root = false;
		Process process = null;
		try {
			// Starts su, sends id and reads one reply line; root counts as granted only if that
			// line contains uid=0.
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			os.writeBytes("id\n");
			os.flush();
			String uid = reader.readLine();
			boolean exitSu = false;
			// A null line means su closed without answering, so no exit is sent.
			if (null == uid) {
				root = false;
				exitSu = false;
				Log.d("MiniTasker", "Can't get root access or denied by user");
			} else if (uid.contains("uid=0")) {
				root = true;
				exitSu = true;
				Log.d("MiniTasker", "Root access granted");
			} else {
				root = false;
				exitSu = true;
				Log.d("MiniTasker", "Root access rejected: " + uid);
			}

			if (exitSu) {
				os.writeBytes("exit\n");
				os.flush();
			}
		} catch (Exception e) {
			root = false;
			Log.d("MiniTasker", "Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage());
		} finally {
			if (process != null) process.destroy();
		}

		return root;
	}

	protected abstract ArrayList getCommands();

	public boolean applyCommands() {
		// Without root nothing is written or run and false is returned; afterwards true is
		// returned even if a later step throws, as exceptions are only logged.
		if (false == hasRootAccess()) {
			return false;
		}

		Process process = null;
		try {
			// set "settings" file
			FileOutputStream fos = context.openFileOutput("settings", Context.MODE_WORLD_READABLE);
			String commands = "# Script to start \"settings\" on the device\n" + "#\n"
					+ "base=/system\n" + "export CLASSPATH=$base/framework/settings.jar\n"
					+ "exec app_process $base/bin com.android.commands.settings.SettingsCmd \"$@\"";
			fos.write(commands.getBytes());
			fos.close();

			String file = context.getFileStreamPath("settings").getAbsolutePath();

			ArrayList cmds = getCommands();

			// An empty list skips starting su, though the script file is still written.
			if (cmds.size() > 0) {
				process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());

				// grant execution permission to script
				os.writeBytes("chmod +x " + file + "\n");

				// add script folder to PATH variable
				String path = file.substring(0, file.length() - "/settings".length());
				// The folder is the script path minus its trailing /settings, e.g.
				// /x/files/settings gives /x/files, so commands can call settings by name.
				os.writeBytes("export PATH=$PATH:" + path + "\n");
				os.flush();

				for (Object cmd : cmds) {
					os.writeBytes((String) cmd + "\n");
					os.flush();
				}

				os.writeBytes("exit\n");
				os.flush();
				// Waits for the shell to finish after exit so every command has run before the
				// process is destroyed.
				process.waitFor();
			}
		} catch (IOException e) {
			Log.w("MiniTasker", "Can't get root access", e);
		} catch (SecurityException e) {
			Log.w("MiniTasker", "Can't get root access", e);
		} catch (Exception e) {
			// something else
			Log.w("MiniTasker", "Error executing internal operation", e);
		} finally {
			if (process != null) process.destroy();
		}
		return true;
	}
}
