/*
 * Creates and migrates the app's SQLite database from SQL scripts loaded off the classpath.
 * onCreate runs the script given at construction. onUpgrade either clears stored preferences and
 * reruns that script, or runs one from_N_to_N+1.sql resource per version step. Each script is read
 * whole, split on semicolons and run inside one transaction. Failures are logged and reported to
 * SensationService rather than thrown.
 */
package com.sytatec.au.foundation.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataServiceSQLiteOpenHelper extends SQLiteOpenHelper {
	protected static final String logTag = "DataServiceSQLiteOpenHelper";
	private final String scriptPath;
	private final Context context;
	
	public DataServiceSQLiteOpenHelper(Context context, String scriptPath, String name) {
		// Schema version 72 is the target: SQLiteOpenHelper calls onCreate for a new database file
		// and onUpgrade when the stored version is lower.
		super(context, name, null, 72);
		this.scriptPath = scriptPath;
		this.context = context;
	}
	
	private static void executeStatements(SQLiteDatabase db, String[] statements) {
		for (String s : statements) {
			// Blank pieces, such as the text after the final semicolon, are skipped rather than
			// passed to execSQL.
			if (s.trim().length() > 0) {
				db.execSQL(s);
			}
		}
	}
	
	// Split a script by ; and read it into array of statements
	private String[] readScript(String scriptPath) throws IOException {
		InputStream script = getClass().getResourceAsStream(scriptPath);
		String[] statements = null;
		// A resource that is not on the classpath yields null, which runScript treats as nothing
		// to run.
		if (script == null) {
			if (LogIncoming.enabled) LogIncoming.logWarning(logTag, "Skipping sql script that was not on the classpath: " + scriptPath);
		} else {
			StringBuilder statementsText = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(script, "UTF-8"));
				
				String line;
			    while ((line = reader.readLine()) != null) {
			    	// Lines are joined with no separator, so text at the end of one line runs
			    	// straight into the start of the next.
			    	statementsText.append(line);
			    }
			} catch (IOException e) {
				LogIncoming.logError(logTag, "Failed to read sql script: " + scriptPath);
				throw e;
			} finally {
				try {
					script.close();
				} catch (IOException e) {}
			}
			statements = statementsText.toString().split(";");
		}
		return statements;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (LogIncoming.enabled) LogIncoming.logDebug(logTag, "Creating database ");
		
		String[] files = new String [] { scriptPath };
		for (int i = 0;  i <= files.length - 1; i++) {
			runScript(db, files[i], -1, -1);
		}
	}

	private void runScript(SQLiteDatabase db, String scriptPath, int oldVersion, int newVersion) {
		String[] statements = null;
		
		try {
			statements = this.readScript(scriptPath);
			if (statements != null) {
				// The transaction is opened only when a script was read, which is the same
				// condition the finally block uses to end it. If a statement throws,
				// setTransactionSuccessful is skipped, so endTransaction rolls back the whole
				// script.
				db.beginTransaction();
				executeStatements(db, statements);
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			// Failures are reported, not rethrown, so the open or upgrade carries on past a broken
			// script.
			reportScriptFailure(e, scriptPath, oldVersion, newVersion);
		} finally {
			// finish the transaction if one was started
			if (statements != null) {
				db.endTransaction();
				LogIncoming.logInfo(logTag, "SQL script completed: " + scriptPath);
			}
		}
	}

	private static void reportScriptFailure(Exception e, String scriptPath, int oldVersion, int newVersion) {
		String message = "Sql script failure: " + scriptPath;

		if (LogIncoming.enabled) LogIncoming.logError(logTag, message, e);

		SensationService sensationService = ServiceBroker.getInstance().getService(SensationService.class);

		Map<String, Object> details = new HashMap<String, Object>();
		details.put("exception", Log.getStackTraceString(e));
		// onCreate passes -1 for both versions, which marks the report as a create rather than an
		// upgrade.
		if (oldVersion >= 0) {
			details.put("mode", "upgrade");
			details.put("old_version", oldVersion);
			details.put("new_version", newVersion);
		} else {
			details.put("mode", "create");
		}

		details.put("expection", Log.getStackTraceString(e));

		sensationService.reportUnrecoverableErrorWithDetails(2009, message, details);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Upgrading database ");

		// For this package, databases at version 66 or older get their PREFS_INCOMING preferences
		// cleared and the create script rerun instead of step migrations.
		if ("com.sytatec.au".equals(ServiceBroker.getInstance().context.getPackageName()) && oldVersion <= 66) {
			if(LogIncoming.enabled) LogIncoming.logInfo(logTag, "Upgrading from Incoming TV");
			SharedPreferences sp = context.getSharedPreferences("PREFS_INCOMING", 0);
			SharedPreferences.Editor edit = sp.edit();
			edit.clear();
			edit.commit();

			this.onCreate(db);
		} else {
			// Each step looks for its own file. Going from 70 to 72 runs from_70_to_71.sql and
			// then from_71_to_72.sql, and each is reported with the overall versions 70 and 72.
			for (int i = oldVersion ; i < newVersion; i++) {
				String script = String.format(Locale.US, "%sfrom_%d_to_%d.sql", "/com/sytatec/au/database/", i, i + 1);
				if (getClass().getResource(script) != null) {
					if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Running SQL migration file: " + script);
					this.runScript(db, script, oldVersion, newVersion);
				} else {
					if (LogIncoming.enabled) {
						LogIncoming.logWarning(logTag,
								"Upgrade script " + script + " does not exist. Deleting and re-creating database");
					}
					// A missing step file ends the loop after the create script runs, so later
					// step files are not tried.
					this.onCreate(db);
					break;
				}
			}
		}
	}
}
