/*
 * Opens the app's SQLite database through ORMLite's open helper and manages three tables: brokers,
 * recent desktops and preferences. createInstance builds the helper and stores it in a static
 * field, replacing any earlier one. getInstance returns that field, which is null until
 * createInstance has run. The constructor calls getWritableDatabase(), so Android runs onCreate
 * for a new file or onUpgrade for an older schema before createInstance returns. onUpgrade applies
 * column changes step by step from the old version. If any step fails, it drops and recreates all
 * three tables, and their rows are lost.
 */
package com.drarovex.rubato.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoLog;

import java.sql.SQLException;

public class RubatoDBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Only the createInstance methods set this field.
	 */
	private static RubatoDBHelper INSTANCE;

	private final RubatoDBManager theManager;

	public static RubatoDBHelper createInstance(Context context) throws SQLException
	{
		return (INSTANCE = new RubatoDBHelper(context));
	}

	public static RubatoDBHelper createInstance(Context context, String databaseName, int databaseVersion) throws SQLException
	{
		return (INSTANCE = new RubatoDBHelper(context, databaseName, databaseVersion));
	}

	public static RubatoDBHelper getInstance()
	{
		return INSTANCE;
	}

	private RubatoDBHelper(Context context) throws SQLException
	{
		// The default schema version is 8. A file saved at version 1 to 7 goes through onUpgrade.
		this(context, RubatoConstants.DB_NAME, 8);
	}

	private RubatoDBHelper(Context context, String databaseName, int databaseVersion) throws SQLException{
		super(context, databaseName, null, databaseVersion);
		// The manager receives this helper and is created before the database is opened.
		theManager = new RubatoDBManager(this);

		getWritableDatabase(); // let Android instantiate and create or update our database
	}

	public RubatoDBManager getManager()
	{
		return theManager;
	}

	/**
	 * ignoreErrors is false, so a failed drop, for example of a missing table, throws
	 * SQLException. The remaining drops and creates are then skipped.
	 */
	public void resetAll() throws SQLException{
		ConnectionSource cs = getConnectionSource();
		TableUtils.dropTable(cs, RubatoBrokerDBO.class, false);
		TableUtils.dropTable(cs, RubatoRecentDesktopDBO.class, false);
		TableUtils.dropTable(cs, RubatoPreferencesDBO.class, false);

		TableUtils.createTable(cs, RubatoBrokerDBO.class);
		TableUtils.createTable(cs, RubatoRecentDesktopDBO.class);
		TableUtils.createTable(cs, RubatoPreferencesDBO.class);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		RubatoLog.v(getClass().getSimpleName(), "onCreate");
		try {
			TableUtils.createTable(connectionSource, RubatoBrokerDBO.class);
			TableUtils.createTable(connectionSource, RubatoRecentDesktopDBO.class);
			TableUtils.createTable(connectionSource, RubatoPreferencesDBO.class);
		} catch (SQLException e) { throw new RuntimeException(e); }
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		RubatoLog.v(getClass().getSimpleName(), "onUpgrade: " + oldVersion + "->" + newVersion);
		// A target version of Integer.MAX_VALUE skips migration and wipes and recreates every
		// table.
		if(newVersion == Integer.MAX_VALUE){
			resetDatabase(database, connectionSource);
			return;
		}
		try{
			getDao(RubatoBrokerDBO.class);
			getDao(RubatoRecentDesktopDBO.class);
			Dao<RubatoPreferencesDBO, Integer> prefsDBDao = getDao(RubatoPreferencesDBO.class);
			// Cases fall through. From version 3, the code adds the width and height columns,
			// drops taproomTutorialShown, adds touchMode and then breaks. From version 7, it does
			// nothing inside the switch. Both then add isDirectConnect to brokers.
			switch (oldVersion) // fall through to next version
			{
				// Java matches case labels whatever their position, so only unlisted versions
				// reach default, such as 0 or anything above 7. Its RuntimeException is not an
				// SQLException, so the catch below does not handle it.
				default: throw new RuntimeException("Unsupported schema-version: " + oldVersion);
				case 1:
				case 2:
				case 3:
				case 4:
					prefsDBDao.executeRaw("ALTER TABLE `preferences` ADD COLUMN preferredWidth INTEGER DEFAULT -1;");
					prefsDBDao.executeRaw("ALTER TABLE `preferences` ADD COLUMN preferredHeight INTEGER DEFAULT -1;");
				case 5:
					prefsDBDao.executeRaw("ALTER TABLE `preferences` DROP COLUMN taproomTutorialShown;");
				case 6:
					prefsDBDao.executeRaw("ALTER TABLE `preferences` ADD COLUMN touchMode INTEGER DEFAULT 0;");
					break;
				case 7:
					break;
			}
			// runs for every supported old version
			prefsDBDao.executeRaw("ALTER TABLE `brokers` ADD COLUMN isDirectConnect BOOLEAN DEFAULT false;");
		}
		catch (SQLException sqle)
		{
			// On any failed ALTER, the code logs the error and rebuilds the three tables empty.
			// This discards the rows and any steps that had already succeeded.
			RubatoLog.e(getClass().getSimpleName(), sqle.getMessage(), sqle);
			RubatoLog.w(getClass().getSimpleName(), "Unable to upgrade database! Creating new one...");
			resetDatabase(database, connectionSource);
		}
	}
	/**
	 * Drops without ignoring errors, then reuses onCreate to recreate the tables. An SQLException
	 * from either step is rethrown wrapped in a RuntimeException.
	 */
	private void resetDatabase(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			TableUtils.dropTable(connectionSource, RubatoBrokerDBO.class, false);
			TableUtils.dropTable(connectionSource, RubatoRecentDesktopDBO.class, false);
			TableUtils.dropTable(connectionSource, RubatoPreferencesDBO.class, false);

			onCreate(database, connectionSource);
		} catch (SQLException e) { throw new RuntimeException(e); }
	}
}
