/*
 * Stores and reads one row of app settings in a Room-managed SQLite table named settings. An
 * insertion adapter and an update adapter turn each Settings property into positional SQL
 * parameters, and the write methods run them inside a transaction through CoroutinesRoom. Two read
 * paths, a one-shot query and a Flow that runs the query again when the settings table changes,
 * both select the row with id 1 and rebuild a Settings object from it. The database handle and
 * both adapters are created once in the constructor and shared by every method. The bind order in
 * the adapters must match the column lists in their SQL. The readers look columns up by name, so
 * adding a column means editing the adapters, both readers and the Settings constructor call.
 */
package sk.torvaza.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import sk.torvaza.app.data.entity.Settings;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl implements SettingsDao {
  // Shared database handle used for transactions, queries and change tracking, and passed to both
  // adapters.
  private final RoomDatabase __db;

  // Writes a whole Settings row with INSERT OR REPLACE, so upsert can run whether or not the row
  // already exists.
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  // Writes a whole Settings row over the existing row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<Settings> __updateAdapterOfSettings;

  public SettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-one columns and twenty-one placeholders, bound by position in bind below. Under
        // SQLite's OR REPLACE, any existing row that breaks a uniqueness or primary key constraint
        // is deleted before the new row is inserted. The result is that the row is replaced, not
        // merged.
        return "INSERT OR REPLACE INTO `settings` (`id`,`activeVehicleId`,`onboardingCompleted`,`trackingEnabled`,`privacyModeEnabled`,`startSpeedThresholdKmh`,`startConfirmationSeconds`,`stopSpeedThresholdKmh`,`stopConfirmationMinutes`,`minTripDistanceMeters`,`minTripDurationSeconds`,`gpsAccuracyThresholdMeters`,`pinHash`,`biometricEnabled`,`themeMode`,`accentColor`,`backupDirUri`,`backupFrequency`,`lastBackupAt`,`lastBackupSizeBytes`,`reportEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Settings entity) {
        // Parameter positions follow the column list above: position 1 is id, position 2 is
        // activeVehicleId, and so on up to 21 for reportEmail.
        statement.bindLong(1, entity.getId());
        // activeVehicleId is a boxed Long that may be null. The check binds SQL NULL instead of
        // unboxing, because unboxing a null would throw a NullPointerException.
        if (entity.getActiveVehicleId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getActiveVehicleId());
        }
        // Booleans are stored as INTEGER 1 or 0, and the readers turn any nonzero value back into
        // true.
        final int _tmp = entity.getOnboardingCompleted() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getTrackingEnabled() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.getPrivacyModeEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        // Speed thresholds go in as REAL values, while the counts of seconds, minutes and meters
        // go in as INTEGER.
        statement.bindDouble(6, entity.getStartSpeedThresholdKmh());
        statement.bindLong(7, entity.getStartConfirmationSeconds());
        statement.bindDouble(8, entity.getStopSpeedThresholdKmh());
        statement.bindLong(9, entity.getStopConfirmationMinutes());
        statement.bindLong(10, entity.getMinTripDistanceMeters());
        statement.bindLong(11, entity.getMinTripDurationSeconds());
        // gpsAccuracyThresholdMeters is read back as a float, so the value written here is widened
        // to double for binding.
        statement.bindDouble(12, entity.getGpsAccuracyThresholdMeters());
        // pinHash, backupDirUri and reportEmail are the nullable strings, and each gets the same
        // NULL branch.
        if (entity.getPinHash() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPinHash());
        }
        final int _tmp_3 = entity.getBiometricEnabled() ? 1 : 0;
        statement.bindLong(14, _tmp_3);
        // themeMode, accentColor and backupFrequency have no null branch, so the entity must
        // supply a value for each of them.
        statement.bindString(15, entity.getThemeMode());
        statement.bindString(16, entity.getAccentColor());
        if (entity.getBackupDirUri() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getBackupDirUri());
        }
        statement.bindString(18, entity.getBackupFrequency());
        // lastBackupAt and lastBackupSizeBytes are bound as 64-bit integers and read back with
        // getLong.
        statement.bindLong(19, entity.getLastBackupAt());
        statement.bindLong(20, entity.getLastBackupSizeBytes());
        if (entity.getReportEmail() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getReportEmail());
        }
      }
    };
    this.__updateAdapterOfSettings = new EntityDeletionOrUpdateAdapter<Settings>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-two placeholders: the twenty-one SET values plus the id in the WHERE clause. OR
        // ABORT makes a constraint violation undo this statement and throw. If no row has a
        // matching id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `settings` SET `id` = ?,`activeVehicleId` = ?,`onboardingCompleted` = ?,`trackingEnabled` = ?,`privacyModeEnabled` = ?,`startSpeedThresholdKmh` = ?,`startConfirmationSeconds` = ?,`stopSpeedThresholdKmh` = ?,`stopConfirmationMinutes` = ?,`minTripDistanceMeters` = ?,`minTripDurationSeconds` = ?,`gpsAccuracyThresholdMeters` = ?,`pinHash` = ?,`biometricEnabled` = ?,`themeMode` = ?,`accentColor` = ?,`backupDirUri` = ?,`backupFrequency` = ?,`lastBackupAt` = ?,`lastBackupSizeBytes` = ?,`reportEmail` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Settings entity) {
        // Positions 1 to 21 use exactly the same order and null handling as the insertion
        // adapter's bind.
        statement.bindLong(1, entity.getId());
        if (entity.getActiveVehicleId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getActiveVehicleId());
        }
        final int _tmp = entity.getOnboardingCompleted() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getTrackingEnabled() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.getPrivacyModeEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        statement.bindDouble(6, entity.getStartSpeedThresholdKmh());
        statement.bindLong(7, entity.getStartConfirmationSeconds());
        statement.bindDouble(8, entity.getStopSpeedThresholdKmh());
        statement.bindLong(9, entity.getStopConfirmationMinutes());
        statement.bindLong(10, entity.getMinTripDistanceMeters());
        statement.bindLong(11, entity.getMinTripDurationSeconds());
        statement.bindDouble(12, entity.getGpsAccuracyThresholdMeters());
        if (entity.getPinHash() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPinHash());
        }
        final int _tmp_3 = entity.getBiometricEnabled() ? 1 : 0;
        statement.bindLong(14, _tmp_3);
        statement.bindString(15, entity.getThemeMode());
        statement.bindString(16, entity.getAccentColor());
        if (entity.getBackupDirUri() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getBackupDirUri());
        }
        statement.bindString(18, entity.getBackupFrequency());
        statement.bindLong(19, entity.getLastBackupAt());
        statement.bindLong(20, entity.getLastBackupSizeBytes());
        if (entity.getReportEmail() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getReportEmail());
        }
        // Position 22 fills the WHERE clause. It uses the same id as the SET id at position 1, so
        // the key of the row never changes.
        statement.bindLong(22, entity.getId());
      }
    };
  }

  // upsert is a suspend function seen from Java: it takes a Continuation and returns either Unit
  // or a suspension marker. The true flag asks CoroutinesRoom to run the Callable in a transaction
  // context.
  @Override
  public Object upsert(final Settings settings, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped. endTransaction in the finally
        // block then rolls the write back, so a failed upsert leaves the old row in place.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSettings.insert(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Has the same coroutine and transaction shape as upsert, but it cannot create a missing row.
  @Override
  public Object update(final Settings settings, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, and this method drops that number. A call
          // for an id that has no row therefore finishes without any sign of failure.
          __updateAdapterOfSettings.handle(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // One-shot read of the settings row. It resolves to null when the table has no row with id 1.
  @Override
  public Object get(final Continuation<? super Settings> $completion) {
    // The id is fixed at 1, so the table is treated as holding a single settings record. Because
    // the query has no placeholders, acquire is given zero arguments.
    final String _sql = "SELECT * FROM settings WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is passed to CoroutinesRoom so that cancelling the calling coroutine
    // can stop the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means this read does not need a transaction context.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Settings>() {
      @Override
      @Nullable
      public Settings call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the read does not depend on the column order of SELECT
          // *. A missing column makes getColumnIndexOrThrow throw, and no row is returned.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfActiveVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeVehicleId");
          final int _cursorIndexOfOnboardingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingCompleted");
          final int _cursorIndexOfTrackingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "trackingEnabled");
          final int _cursorIndexOfPrivacyModeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyModeEnabled");
          final int _cursorIndexOfStartSpeedThresholdKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "startSpeedThresholdKmh");
          final int _cursorIndexOfStartConfirmationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "startConfirmationSeconds");
          final int _cursorIndexOfStopSpeedThresholdKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "stopSpeedThresholdKmh");
          final int _cursorIndexOfStopConfirmationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "stopConfirmationMinutes");
          final int _cursorIndexOfMinTripDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "minTripDistanceMeters");
          final int _cursorIndexOfMinTripDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "minTripDurationSeconds");
          final int _cursorIndexOfGpsAccuracyThresholdMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsAccuracyThresholdMeters");
          final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
          final int _cursorIndexOfBiometricEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEnabled");
          final int _cursorIndexOfThemeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "themeMode");
          final int _cursorIndexOfAccentColor = CursorUtil.getColumnIndexOrThrow(_cursor, "accentColor");
          final int _cursorIndexOfBackupDirUri = CursorUtil.getColumnIndexOrThrow(_cursor, "backupDirUri");
          final int _cursorIndexOfBackupFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "backupFrequency");
          final int _cursorIndexOfLastBackupAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBackupAt");
          final int _cursorIndexOfLastBackupSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBackupSizeBytes");
          final int _cursorIndexOfReportEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "reportEmail");
          final Settings _result;
          // moveToFirst returns false on an empty result, which leads to the null branch below.
          // Only the first row is ever read.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            // id is read as an int, although the adapters bind it with bindLong.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Long _tmpActiveVehicleId;
            // The isNull check keeps a NULL activeVehicleId as null. Without it, the value would
            // be whatever getLong returns for NULL.
            if (_cursor.isNull(_cursorIndexOfActiveVehicleId)) {
              _tmpActiveVehicleId = null;
            } else {
              _tmpActiveVehicleId = _cursor.getLong(_cursorIndexOfActiveVehicleId);
            }
            final boolean _tmpOnboardingCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOnboardingCompleted);
            // Any nonzero value counts as true. For example, a stored 1 gives true and a stored 0
            // gives false.
            _tmpOnboardingCompleted = _tmp != 0;
            final boolean _tmpTrackingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTrackingEnabled);
            _tmpTrackingEnabled = _tmp_1 != 0;
            final boolean _tmpPrivacyModeEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPrivacyModeEnabled);
            _tmpPrivacyModeEnabled = _tmp_2 != 0;
            final double _tmpStartSpeedThresholdKmh;
            _tmpStartSpeedThresholdKmh = _cursor.getDouble(_cursorIndexOfStartSpeedThresholdKmh);
            final int _tmpStartConfirmationSeconds;
            _tmpStartConfirmationSeconds = _cursor.getInt(_cursorIndexOfStartConfirmationSeconds);
            final double _tmpStopSpeedThresholdKmh;
            _tmpStopSpeedThresholdKmh = _cursor.getDouble(_cursorIndexOfStopSpeedThresholdKmh);
            final int _tmpStopConfirmationMinutes;
            _tmpStopConfirmationMinutes = _cursor.getInt(_cursorIndexOfStopConfirmationMinutes);
            final int _tmpMinTripDistanceMeters;
            _tmpMinTripDistanceMeters = _cursor.getInt(_cursorIndexOfMinTripDistanceMeters);
            final int _tmpMinTripDurationSeconds;
            _tmpMinTripDurationSeconds = _cursor.getInt(_cursorIndexOfMinTripDurationSeconds);
            final float _tmpGpsAccuracyThresholdMeters;
            // The value is narrowed back to float after being bound as a double. For a value that
            // began as a float, this gives the same number back.
            _tmpGpsAccuracyThresholdMeters = _cursor.getFloat(_cursorIndexOfGpsAccuracyThresholdMeters);
            final String _tmpPinHash;
            if (_cursor.isNull(_cursorIndexOfPinHash)) {
              _tmpPinHash = null;
            } else {
              _tmpPinHash = _cursor.getString(_cursorIndexOfPinHash);
            }
            final boolean _tmpBiometricEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfBiometricEnabled);
            _tmpBiometricEnabled = _tmp_3 != 0;
            final String _tmpThemeMode;
            // themeMode, accentColor and backupFrequency are read without a null check, the same
            // as they are written.
            _tmpThemeMode = _cursor.getString(_cursorIndexOfThemeMode);
            final String _tmpAccentColor;
            _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor);
            final String _tmpBackupDirUri;
            if (_cursor.isNull(_cursorIndexOfBackupDirUri)) {
              _tmpBackupDirUri = null;
            } else {
              _tmpBackupDirUri = _cursor.getString(_cursorIndexOfBackupDirUri);
            }
            final String _tmpBackupFrequency;
            _tmpBackupFrequency = _cursor.getString(_cursorIndexOfBackupFrequency);
            final long _tmpLastBackupAt;
            _tmpLastBackupAt = _cursor.getLong(_cursorIndexOfLastBackupAt);
            final long _tmpLastBackupSizeBytes;
            _tmpLastBackupSizeBytes = _cursor.getLong(_cursorIndexOfLastBackupSizeBytes);
            final String _tmpReportEmail;
            if (_cursor.isNull(_cursorIndexOfReportEmail)) {
              _tmpReportEmail = null;
            } else {
              _tmpReportEmail = _cursor.getString(_cursorIndexOfReportEmail);
            }
            // Constructor arguments are positional and follow the table's column order. A
            // reordered Settings constructor would put values into the wrong fields without any
            // error.
            _result = new Settings(_tmpId,_tmpActiveVehicleId,_tmpOnboardingCompleted,_tmpTrackingEnabled,_tmpPrivacyModeEnabled,_tmpStartSpeedThresholdKmh,_tmpStartConfirmationSeconds,_tmpStopSpeedThresholdKmh,_tmpStopConfirmationMinutes,_tmpMinTripDistanceMeters,_tmpMinTripDurationSeconds,_tmpGpsAccuracyThresholdMeters,_tmpPinHash,_tmpBiometricEnabled,_tmpThemeMode,_tmpAccentColor,_tmpBackupDirUri,_tmpBackupFrequency,_tmpLastBackupAt,_tmpLastBackupSizeBytes,_tmpReportEmail);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both the cursor and the pooled query object are released here, so each call to get
          // acquires a fresh statement.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query once when collected and again each time the settings table
  // is reported as changed. It emits null while the row is missing.
  @Override
  public Flow<Settings> observe() {
    final String _sql = "SELECT * FROM settings WHERE id = 1";
    // Unlike get, this statement is acquired once and reused for every time the query runs again,
    // so call does not release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room's change tracking which table to watch. Writes made through
    // upsert or update therefore lead to a fresh query and a new value.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"settings"}, new Callable<Settings>() {
      @Override
      @Nullable
      public Settings call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column lookup and row mapping repeat the steps used in get, so any change to the
          // mapping must be made in both places.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfActiveVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "activeVehicleId");
          final int _cursorIndexOfOnboardingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "onboardingCompleted");
          final int _cursorIndexOfTrackingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "trackingEnabled");
          final int _cursorIndexOfPrivacyModeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyModeEnabled");
          final int _cursorIndexOfStartSpeedThresholdKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "startSpeedThresholdKmh");
          final int _cursorIndexOfStartConfirmationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "startConfirmationSeconds");
          final int _cursorIndexOfStopSpeedThresholdKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "stopSpeedThresholdKmh");
          final int _cursorIndexOfStopConfirmationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "stopConfirmationMinutes");
          final int _cursorIndexOfMinTripDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "minTripDistanceMeters");
          final int _cursorIndexOfMinTripDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "minTripDurationSeconds");
          final int _cursorIndexOfGpsAccuracyThresholdMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsAccuracyThresholdMeters");
          final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
          final int _cursorIndexOfBiometricEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "biometricEnabled");
          final int _cursorIndexOfThemeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "themeMode");
          final int _cursorIndexOfAccentColor = CursorUtil.getColumnIndexOrThrow(_cursor, "accentColor");
          final int _cursorIndexOfBackupDirUri = CursorUtil.getColumnIndexOrThrow(_cursor, "backupDirUri");
          final int _cursorIndexOfBackupFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "backupFrequency");
          final int _cursorIndexOfLastBackupAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBackupAt");
          final int _cursorIndexOfLastBackupSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBackupSizeBytes");
          final int _cursorIndexOfReportEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "reportEmail");
          final Settings _result;
          // When the table is empty, moveToFirst fails and the Flow emits null instead of ending.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Long _tmpActiveVehicleId;
            if (_cursor.isNull(_cursorIndexOfActiveVehicleId)) {
              _tmpActiveVehicleId = null;
            } else {
              _tmpActiveVehicleId = _cursor.getLong(_cursorIndexOfActiveVehicleId);
            }
            final boolean _tmpOnboardingCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOnboardingCompleted);
            _tmpOnboardingCompleted = _tmp != 0;
            final boolean _tmpTrackingEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTrackingEnabled);
            _tmpTrackingEnabled = _tmp_1 != 0;
            final boolean _tmpPrivacyModeEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPrivacyModeEnabled);
            _tmpPrivacyModeEnabled = _tmp_2 != 0;
            final double _tmpStartSpeedThresholdKmh;
            _tmpStartSpeedThresholdKmh = _cursor.getDouble(_cursorIndexOfStartSpeedThresholdKmh);
            final int _tmpStartConfirmationSeconds;
            _tmpStartConfirmationSeconds = _cursor.getInt(_cursorIndexOfStartConfirmationSeconds);
            final double _tmpStopSpeedThresholdKmh;
            _tmpStopSpeedThresholdKmh = _cursor.getDouble(_cursorIndexOfStopSpeedThresholdKmh);
            final int _tmpStopConfirmationMinutes;
            _tmpStopConfirmationMinutes = _cursor.getInt(_cursorIndexOfStopConfirmationMinutes);
            final int _tmpMinTripDistanceMeters;
            _tmpMinTripDistanceMeters = _cursor.getInt(_cursorIndexOfMinTripDistanceMeters);
            final int _tmpMinTripDurationSeconds;
            _tmpMinTripDurationSeconds = _cursor.getInt(_cursorIndexOfMinTripDurationSeconds);
            final float _tmpGpsAccuracyThresholdMeters;
            _tmpGpsAccuracyThresholdMeters = _cursor.getFloat(_cursorIndexOfGpsAccuracyThresholdMeters);
            final String _tmpPinHash;
            if (_cursor.isNull(_cursorIndexOfPinHash)) {
              _tmpPinHash = null;
            } else {
              _tmpPinHash = _cursor.getString(_cursorIndexOfPinHash);
            }
            final boolean _tmpBiometricEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfBiometricEnabled);
            _tmpBiometricEnabled = _tmp_3 != 0;
            final String _tmpThemeMode;
            _tmpThemeMode = _cursor.getString(_cursorIndexOfThemeMode);
            final String _tmpAccentColor;
            _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor);
            final String _tmpBackupDirUri;
            if (_cursor.isNull(_cursorIndexOfBackupDirUri)) {
              _tmpBackupDirUri = null;
            } else {
              _tmpBackupDirUri = _cursor.getString(_cursorIndexOfBackupDirUri);
            }
            final String _tmpBackupFrequency;
            _tmpBackupFrequency = _cursor.getString(_cursorIndexOfBackupFrequency);
            final long _tmpLastBackupAt;
            _tmpLastBackupAt = _cursor.getLong(_cursorIndexOfLastBackupAt);
            final long _tmpLastBackupSizeBytes;
            _tmpLastBackupSizeBytes = _cursor.getLong(_cursorIndexOfLastBackupSizeBytes);
            final String _tmpReportEmail;
            if (_cursor.isNull(_cursorIndexOfReportEmail)) {
              _tmpReportEmail = null;
            } else {
              _tmpReportEmail = _cursor.getString(_cursorIndexOfReportEmail);
            }
            // Builds the emitted Settings from the same positional argument order used in get.
            _result = new Settings(_tmpId,_tmpActiveVehicleId,_tmpOnboardingCompleted,_tmpTrackingEnabled,_tmpPrivacyModeEnabled,_tmpStartSpeedThresholdKmh,_tmpStartConfirmationSeconds,_tmpStopSpeedThresholdKmh,_tmpStopConfirmationMinutes,_tmpMinTripDistanceMeters,_tmpMinTripDurationSeconds,_tmpGpsAccuracyThresholdMeters,_tmpPinHash,_tmpBiometricEnabled,_tmpThemeMode,_tmpAccentColor,_tmpBackupDirUri,_tmpBackupFrequency,_tmpLastBackupAt,_tmpLastBackupSizeBytes,_tmpReportEmail);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run, because the statement must stay usable for the
          // next run.
          _cursor.close();
        }
      }

      // The shared statement goes back to the pool only when the Callable is finalized by the
      // garbage collector, not when collection of the Flow ends.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list, because every column maps directly to a primitive, boxed Long or String
  // without any type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
