/*
 * Keeps reading-plan progress and user annotations in a local SQLite database, which is opened
 * through the application's data manager and cached in the database field. Annotations are stored
 * as rows keyed by an id, with a page key of the form PREFIX|BOOK.CHAPTER and their other fields
 * as JSON text. Deletion sets a deleted flag instead of removing a row, and page loads read only
 * rows with deleted = 0. Plan state, setup and progress each have a table with the plan title in
 * plan_id: the save methods write to them as plans change, and restorePlans reads them back into
 * the session's plans. The ContextWrapper constructor also imports loose annotation files into the
 * database.
 */
package app.main;

import app.reader.AudioFileHandler;

import app.captions.SettingEntry;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.reader2.ScriptureReference;
import app.reader2.ReaderSession;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;
import app.annotations.AnnotationList;
import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.media3.MediaComposer;
import app.network.AppUtils;
import app.plan.PlanSetup;
import app.plan.PlanItem;
import app.plan.PlanStatus;
import app.feed.ResourceTask;
import app.feed2.ParserFactory;
import app.ui4.AssetDatabaseHelper;
import app.ui4.FileManager;
import app.util3.Clock;
import app.util3.StringUtils;

/**
 * The Class LocalDataStore.
 */
public final class LocalDataStore {

	/** The application context. */
	public final Context appContext;

	/** The local database. */
	public SQLiteDatabase database;

	/** The current settings state. */
	public final ReaderSession settings;

	/**
	 * Constructor.
	 *
	 * @param context the context
	 * @param state the state
	 */
	public LocalDataStore(final Context context, final ReaderSession state) {
		// The session whose plan list the restore methods fill in; this constructor opens no
		// database, which is opened on first use instead.
		settings = state;
		// The application context is kept because the database and file methods cast it to
		// AppApplication to reach the data manager.
		appContext = context.getApplicationContext();
	}
	
	/**
	 * Create Plan Tables.
	 *
	 * @param database the database
	 */
	public static void createPlanTables(SQLiteDatabase database) {
		// Plan State Table
		if (!AssetDatabaseHelper.tableExists(database, "plan_state"))
			database.execSQL("CREATE TABLE plan_state (    id INTEGER PRIMARY KEY,     plan_id TEXT,     state TEXT,     date DATETIME);");
		// Plan Progress Table
		if (!AssetDatabaseHelper.tableExists(database, "plan_progress"))
			database.execSQL("CREATE TABLE plan_progress (    id INTEGER PRIMARY KEY,     plan_id TEXT,     day INTEGER,     item_index INTEGER,     date DATETIME);");
		// Plan Setup Table
		if (!AssetDatabaseHelper.tableExists(database, "plan_setup"))
			database.execSQL("CREATE TABLE plan_setup (    id INTEGER PRIMARY KEY,     plan_id TEXT,     feature TEXT,     value TEXT);");
	}

	/**
	 * Describe Annotations.
	 *
	 * @param annotations the annotations
	 * @return string
	 */
	public static String describeAnnotations(AnnotationList annotations) {
		// Builds the text for the log lines in deleteAnnotations and saveAnnotations: two notes
		// give "A, B[deleted]" when the second one is flagged deleted.
		final StringBuilder summary = new StringBuilder();
		for (final Annotation note : (ArrayList<Annotation>) annotations) {
			// The separator goes before every entry except the first, so there is no trailing
			// comma; an empty list gives an empty string.
			if (summary.length() > 0)
				summary.append(", ");
			summary.append(note.reference.format());
			// Deleted notes stay in the list but are marked, so the log shows what is being
			// flagged.
			if (note.deleted)
				summary.append("[deleted]");
		}
		return summary.toString();
	}

	/**
	 * Annotation Page Key - return page with first chapter
	 * use the format PREFIX|BOOK.CHAPTER
	 * @param note the note
	 * @return string
	 */
	public static String annotationPageKey(Annotation note) {
		// A note without a reference gets an empty key, so its saved row can never match the
		// non-empty key that loadPageAnnotations queries for.
		String pageNumber = "";
		if (note.hasReference()) {
			final ScriptureReference ref = note.reference;
			// Only the start chapter is used, so a note spanning several chapters is filed under
			// the first one; prefix P, book X, start chapter 3 give P|X.3.
			pageNumber = ref.prefix + "|" + ref.book + "." + ref.startChapter;
		}
		return pageNumber;
	}

	/**
	 * Delete Annotations.
	 *
	 * Mark any annotations in the local database as deleted.
	 *
	 * @param annotations the annotations to be deleted
	 */
	public void deleteAnnotations(AnnotationList annotations) {
		// An empty list does nothing, and the database is not even opened.
		if (!annotations.isEmpty()) {
			final int count = annotations.size();
			Log.i("Annotations", "Deleting " + (count == 0 ? "0 items" : (count == 1 ? "1 item" : Integer.toString(count) + " items")) + " from local database: " + describeAnnotations(annotations));
			try {
				// Opens the writable database on first use and keeps it in the field, where the
				// other methods reuse it.
				if (database == null)
					database = ((AppApplication)appContext).getSpeechHelper().openWritableDatabase();
				// Unlike saveAnnotations, this method never creates the table; with no table there
				// are no rows to mark, so the call does nothing.
				if ((database != null) && (AssetDatabaseHelper.tableExists(database, "annotations"))) {
					// One transaction covers the whole list, so either every row is marked or, if
					// any statement throws, none is.
					database.beginTransaction();
					try {
					// One timestamp is taken for the whole batch and written both into each note
					// and into its row, so all rows deleted together share the same date.
					final Date now = Clock.now();
					for (final Annotation note : (ArrayList<Annotation>) annotations) {
						note.date = now;
						// Rows are matched by the note's label, which holds the row id assigned by
						// saveAnnotations; a label that matches no row changes nothing.
						database.execSQL("UPDATE annotations " + "SET deleted = 1, date = ? WHERE id = ?", new Object[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(note.date), note.label });
					}
					// Without this call, endTransaction rolls back every update.
					database.setTransactionSuccessful();
					}
					finally {
						// Runs even when an update throws, and commits only if the transaction was
						// marked successful.
						database.endTransaction();
					}
				}
			}
			catch (Exception exception) {
				// The exception is reported with its message, or an empty string when it has none,
				// and is not rethrown, so the caller gets no sign that rows were left unmarked.
				androidx.concurrent.futures.a_2.u("Failed to delete annotations in database: ", exception.getMessage() != null ? exception.getMessage() : "", "Annotations");
			}
		}
	}

	/**
	 * Gets the database.
	 *
	 * @return database
	 */
	public SQLiteDatabase getDatabase() {
		// Same lazy open as the other methods; the callers each check the result for null before
		// they use it.
		if (database == null)
			database = ((AppApplication)appContext).getSpeechHelper().openWritableDatabase();
		return database;
	}

	/**
	 * Load Page Annotations.
	 *
	 * @param page the page
	 * @param book the book
	 * @param chapter the chapter
	 */
	public void loadPageAnnotations(BookDocument page, BookModel book, Section chapter) {
		// Builds the same key shape as annotationPageKey, with the book id as prefix, the page
		// label as book and the chapter level as chapter: book id B, label L and level 4 give
		// B|L.4.
		final String sql = "SELECT * FROM annotations WHERE page = '" + book.getBookId() + "|" + page.pageLabel + "." + chapter.level + "' AND deleted = 0";
		// A fresh list always replaces the chapter's annotations, so a failed read leaves the
		// chapter with an empty or partly filled list instead of its earlier notes.
		final AnnotationList notes = new AnnotationList();
		readAnnotations(notes, sql);
		chapter.annotations = notes;
	}

	/**
	 * Read Annotations.
	 *
	 * @param annotations the annotations
	 * @param sql the sql
	 */
	public void readAnnotations(AnnotationList annotations, String sql) {
		String id;
		String dateStr;
		String type;
		String content;
		int deleted;
		try {
			if (database == null)
				database = ((AppApplication)appContext).getSpeechHelper().openWritableDatabase();
			// A missing table is not an error: the list is left as it was.
			if ((database != null) && (AssetDatabaseHelper.tableExists(database, "annotations"))) {
				// One parser is reused for the details text of every row.
				final AudioFileHandler parser = new AudioFileHandler();
				final Cursor cursor = database.rawQuery(sql, null);
				try {
				// moveToFirst is called only when there is at least one row, so the do-while loop
				// reads each row exactly once and an empty result skips it.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Date date = null;
						// The id column becomes the note's label, which later updates and deletes
						// match on.
						id = cursor.getString(cursor.getColumnIndex("id"));
						dateStr = cursor.getString(cursor.getColumnIndex("date"));
						type = cursor.getString(cursor.getColumnIndex("type"));
						content = cursor.getString(cursor.getColumnIndex("details"));
						deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
						final AnnotationType annoType = AnnotationType.fromKey(type);
						final Annotation note = new Annotation(annoType);
						note.label = id;
						// A blank or unparsable date leaves the note's own default date in place.
						if (StringUtils.isNotBlank(dateStr)) {
							try {
								// The pattern matches the one the save and delete methods write,
								// so stored values parse back.
								date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateStr);
							}
							catch (ParseException exception) {
								date = null;
							}
						}
						if (date != null)
							note.date = date;
						// Any positive value in the flag counts as deleted.
						note.deleted = (deleted > 0);
						// The details column holds the JSON written by saveAnnotations; its map
						// fills the remaining fields, while type and date come from their own
						// columns.
						note.loadFromMap(parser.parse(content).map);
						// Notes are appended in cursor order, after anything the list already
						// held.
						annotations.add(note);
					}
					while (cursor.moveToNext());
				}
				}
				finally {
					// Closed in finally so that a failure while building a note does not leave the
					// cursor open.
					cursor.close();
				}
			}
		}
		catch (final Exception exception) {
			androidx.concurrent.futures.a_2.u("Failed to read annotations from database: ", exception.getMessage() != null ? exception.getMessage() : "", "Annotations");
		}
	}

	/**
	 * Restore Plans.
	 * <p>
	 * Restores the plan state, setup and progress stored in the local database.
	 */
	public void restorePlans() {
		final ReaderSession state = settings;
		// Runs only while the plan list is flagged for restore; the flag is cleared afterwards
		// even if reading failed, so later calls do not try again.
		if (state.getHighlights().pendingRestore) {
			try {
				final SQLiteDatabase database = getDatabase();
				if (database != null) {
					// State is read first, so the isStarted checks in the next two calls run only
					// after plan states have been set from the table.
					restorePlanState(database);
					restorePlanSetup(database);
					restorePlanProgress(database);
				}
			}
			catch (final Exception exception) {
				// An exception in one step skips the steps after it; plans restored before the
				// failure keep their values.
				androidx.concurrent.futures.a_2.u("Failed to read plans from database: ", exception.getMessage() != null ? exception.getMessage() : "", "Plans");
			}
			state.getHighlights().pendingRestore = false;
		}
	}

	/**
	 * Restore Plan Progress.
	 *
	 * @param database the database
	 */
	public void restorePlanProgress(SQLiteDatabase database) {
		// Without the table there is nothing to restore.
		if (AssetDatabaseHelper.tableExists(database, "plan_progress")) {
			for (final PlanSetup plan : settings.getHighlights()) {
				if (plan.isStarted()) {
					// A plan that is not open is loaded through the data manager first, so that
					// its days and tasks exist before progress marks are applied to them.
					if (!plan.open)
						((AppApplication)appContext).getSpeechHelper().parseBookFile(plan);
					// Rows match on the plan title, which savePlanItemCompleted writes as plan_id.
					final Cursor cursor = database.rawQuery("SELECT * FROM plan_progress WHERE plan_id = ?", new String[] { String.valueOf(plan.title) });
					try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							final int dayNumber = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
							final int itemIndex = cursor.getInt(cursor.getColumnIndexOrThrow("item_index"));
							// A day number with no matching day in the plan is skipped.
							app.plan.Section session = plan.getDay(dayNumber);
							if (session != null) {
								// Each row marks one task done by its position within its day: day
								// 3 with item_index 1 marks the second task of day 3.
								PlanItem item = (PlanItem)session.tasks.get(itemIndex);
								if (item != null)
									item.done = true;
							}
						}
						while (cursor.moveToNext());
					}
					}
					finally {
						cursor.close();
					}
				}
			}
		}
	}

	/**
	 * Restore Plan Setup.
	 * 
	 * @param database the database
	 */
	public void restorePlanSetup(SQLiteDatabase database) {
		// Same flow as restorePlanProgress, but each feature and value row is put back into the
		// plan's settings; savePlanSetup rewrites all of these rows for a plan at once.
		if (AssetDatabaseHelper.tableExists(database, "plan_setup")) {
			for (final PlanSetup plan : settings.getHighlights()) {
				if (plan.isStarted()) {
					if (!plan.open)
						((AppApplication)appContext).getSpeechHelper().parseBookFile(plan);
					final Cursor cursor = database.rawQuery("SELECT * FROM plan_setup WHERE plan_id = ?", new String[] { String.valueOf(plan.title) });
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							final String feature = cursor.getString(cursor.getColumnIndexOrThrow("feature"));
							final String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
							plan.settings.putValue(feature, value);
						}
						while (cursor.moveToNext());
					}
					// The cursor is closed only after the loop, so an exception while reading rows
					// skips this line.
					cursor.close();
				}
			}
		}
	}

	/**
	 * Restore plan state.
	 * 
	 * @param database the database
	 */
	public void restorePlanState(SQLiteDatabase database) {
		if (AssetDatabaseHelper.tableExists(database, "plan_state")) {
			// Reads every stored row; rows whose plan_id matches no known plan are skipped.
			final Cursor cursor = database.rawQuery("SELECT * FROM plan_state", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Several rows for the same plan are each applied in turn, so the plan ends
					// with the values of the last row the cursor returns.
					final String planCode = cursor.getString(cursor.getColumnIndexOrThrow("plan_id"));
					final String stateCode = cursor.getString(cursor.getColumnIndexOrThrow("state"));
					final String startDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
					PlanSetup plan = settings.getHighlights().findPlan(planCode);
					if (plan != null) {
						// A null or unknown state key falls back to AVAILABLE.
						plan.state = (stateCode != null ? (PlanStatus)PlanStatus.byKey.get(stateCode) : null);
						if (plan.state == null)
							plan.state = PlanStatus.AVAILABLE;
						// The start date is replaced only when PlanSetup.parseDate returns a date.
						final Date date = PlanSetup.parseDate(startDate);
						if (date != null)
							plan.startDate = date;
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Save Annotations to the local database.
	 *
	 * @param annotations the annotations
	 * @return false if saving failed
	 */
	public boolean saveAnnotations(AnnotationList annotations) {
		// Returns true when the list is empty or every row was written, and false only when an
		// exception was caught.
		boolean success = true;
		String dateStr;
		String type;
		String content;
		if (!annotations.isEmpty()) {
			final int count = annotations.size();
			Log.i("Annotations", "Saving " + (count == 0 ? "0 items" : (count == 1 ? "1 item" : Integer.toString(count) + " items")) + " to local database: " + describeAnnotations(annotations));
			try {
				if (database == null)
					database = ((AppApplication)appContext).getSpeechHelper().openWritableDatabase();
				if (database != null) {
					// Creates the table on first save, with id as the primary key, so that replace
					// overwrites a note's earlier row.
					if (!AssetDatabaseHelper.tableExists(database, "annotations"))
						database.execSQL("CREATE TABLE annotations (    id TEXT PRIMARY KEY,     date DATETIME,     page TEXT,     type TEXT,     details TEXT,     deleted INT DEFAULT 0);");
					database.beginTransaction();
					try {
					for (final Annotation note : (ArrayList<Annotation>) annotations) {
						// A note without a reference is stored with an empty page.
						final String page = annotationPageKey(note);
						// note.date must be set: formatting a null date throws, which fails the
						// whole batch and makes the call return false.
						dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(note.date);
						type = note.type.name;
						final HashMap<String, Object> map = note.toMap();
						// Type and date have their own columns, so they are dropped from the JSON;
						// readAnnotations restores them from those columns.
						map.remove("type");
						map.remove("date");
						final StringBuilder buf = new StringBuilder();
						MediaComposer.appendJsonObject(buf, map, 0);
						content = buf.toString();
						boolean insert = false;
						// A note with a blank label is treated as new and gets a random UUID as
						// its id; the id stays in the note, so later saves and deletes find the
						// same row.
						if (!StringUtils.isNotBlank(note.label)) {
							insert = true;
							note.label = UUID.randomUUID().toString();
						}
						final ContentValues item = new ContentValues();
						item.put("id", note.label);
						item.put("date", dateStr);
						item.put("details", content);
						item.put("page", page);
						item.put("type", type);
						// New notes are inserted; saved notes flagged deleted only get their flag
						// and date set and keep their old details; all others are replaced whole,
						// which also inserts the row if it is missing.
						if (insert)
							database.insert("annotations", null, item);
						else if (note.deleted)
							database.execSQL("UPDATE annotations " + "SET deleted = 1, date = ? WHERE id = ?", new Object[] { dateStr, note.label });
						else
							database.replace("annotations", null, item);
					}
					// Marks the batch for commit; any exception before this point leaves it to be
					// rolled back by endTransaction.
					database.setTransactionSuccessful();
					}
					finally {
						database.endTransaction();
					}
				}
			}
			catch (final Exception exception) {
				// After a rollback, labels already given to new notes stay set, so a retry goes
				// through replace instead of insert, which still creates the rows.
				androidx.concurrent.futures.a_2.u("Failed to save annotations to database: ", exception.getMessage() != null ? exception.getMessage() : "", "Annotations");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Save Plan Item as completed to the local database.
	 * <p>
	 * Save Plan Progress
	 *
	 * @param task the item that was completed
	 */
	public void savePlanItemCompleted(ResourceTask task) {
		// The task carries the plan in payload, the day in extra and the item in owner; nothing
		// happens unless both plan and day are set.
		final PlanSetup plan = (PlanSetup)task.payload;
		final app.plan.Section session = (app.plan.Section)task.extra;
		final PlanItem item = (PlanItem)task.owner;
		if ((plan != null) && (session != null)) {
			final int dayNumber = session.index;
			// A missing item or one that is already completed is ignored, so repeat calls write no
			// duplicate progress row.
			if ((item != null) && (!item.isCompleted())) {
				// The first completed item starts the plan, and its state row is written before
				// any progress is stored.
				if (!plan.isStarted()) {
					plan.state = PlanStatus.STARTED;
					savePlanState(plan);
				}
				// The item is marked done in memory before the completion check, so it counts
				// toward it.
				item.done = true;
				// When no incomplete day remains, the plan is saved as COMPLETED; savePlanState
				// then deletes its progress and setup rows, so no progress row is written for this
				// last item.
				if (plan.findIncompleteSection() == null) {
					plan.state = PlanStatus.COMPLETED;
					savePlanState(plan);
				}
				else {
					final int itemIndex = session.tasks.indexOf(item);
					Log.i("Plans", "Plan Database - Item Completed: " + plan.title + " Day " + Integer.toString(dayNumber) + " Item " + Integer.toString(itemIndex));
					try {
						final SQLiteDatabase database = getDatabase();
						if (database != null) {
							// Plan Progress Table
							createPlanTables(database);
							final ContentValues item2 = new ContentValues();
							item2.put("plan_id", plan.title);
							item2.put("day", dayNumber);
							// The stored index is the item's position in the day's task list,
							// which restorePlanProgress uses to find it again.
							item2.put("item_index", session.tasks.indexOf(item));
							item2.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
							database.insert("plan_progress", null, item2);
						}
					}
					catch (final Exception exception) {
						// The in-memory item stays done even when the write fails.
						androidx.concurrent.futures.a_2.u("Failed to save plan item to database: ", exception.getMessage() != null ? exception.getMessage() : "", "Plans");
					}
				}
			}
		}
	}

	/**
	 * Save Plan Setup to the local database.
	 *
	 * @param plan the plan to be saved
	 */
	public void savePlanSetup(PlanSetup plan) {
		// A null plan is ignored.
		if (plan != null) {
			Log.i("Plans", "Saving to Plan Setup Database: " + plan.title);
			try {
				final SQLiteDatabase database = getDatabase();
				if (database != null) {
					// Plan Setup Table
					createPlanTables(database);
					database.beginTransaction();
					try {
					// The old rows are deleted and one row is inserted per setting within a single
					// transaction, so a failure keeps the previous set.
					database.execSQL("DELETE FROM plan_setup WHERE plan_id = ?", new Object[] { plan.title });
					for (SettingEntry setting : (ArrayList<SettingEntry>) plan.settings) {
						final String feature = setting.key;
						final String value = setting.value;
						final ContentValues item = new ContentValues();
						item.put("plan_id", plan.title);
						item.put("feature", feature);
						item.put("value", value);
						database.insert("plan_setup", null, item);
					}
					database.setTransactionSuccessful();
					}
					finally {
						database.endTransaction();
					}
				}
			}
			catch (final Exception exception) {
				androidx.concurrent.futures.a_2.u("Failed to save plan setup to database: ", exception.getMessage() != null ? exception.getMessage() : "", "Plans");
			}
		}
	}

	/**
	 * Save Plan State to the local database.
	 *
	 * @param plan the plan to be saved
	 */
	public void savePlanState(PlanSetup plan) {
		if (plan != null) {
			// plan.state must be set; its key is both logged and stored.
			Log.i("Plans", "Saving to Plan Database: " + plan.title + " State: " + plan.state.key);
			// The start date is reset to now on every state save, so the stored date is the time
			// of this change.
			plan.startDate = new Date();
			try {
				final SQLiteDatabase database = getDatabase();
				if (database != null) {
					// Plan State Table
					createPlanTables(database);
					final ContentValues item = new ContentValues();
					item.put("plan_id", plan.title);
					item.put("state", plan.state.key);
					item.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(plan.startDate));
					// Each save adds a new row instead of updating one, so restorePlanState
					// applies every row for the plan in turn.
					database.insert("plan_state", null, item);
					// Stopping or completing a plan clears its progress and setup rows, while its
					// state rows stay.
					if ((plan.state == PlanStatus.STOPPED) || (plan.state == PlanStatus.COMPLETED)) {
						// Remove all plan progress for this plan
						final SQLiteDatabase database2 = getDatabase();
						if ((database2 != null) && (AssetDatabaseHelper.tableExists(database2, "plan_progress")))
							database2.execSQL("DELETE FROM plan_progress WHERE plan_id = ?", new Object[] { plan.title });
						// Remove all plan setup for this plan
						final SQLiteDatabase database3 = getDatabase();
						if ((database3 != null) && (AssetDatabaseHelper.tableExists(database3, "plan_setup")))
							database3.execSQL("DELETE FROM plan_setup WHERE plan_id = ?", new Object[] { plan.title });
					}
				}
			}
			catch (final Exception exception) {
				androidx.concurrent.futures.a_2.u("Failed to save plan state to database: ", exception.getMessage() != null ? exception.getMessage() : "", "Plans");
			}
		}
	}

	/**
	 * Constructor.
	 * <p>
	 * Imports stored loose annotation files into the local database.
	 *
	 * @param context the context
	 * @param state the state
	 */
	public LocalDataStore(final ContextWrapper context, final ReaderSession state) {
		settings = state;
		appContext = context.getApplicationContext();
		// Lists the file names in the annotations folder under the data manager's files directory.
		final List<String> annotationFiles = AppUtils.listFileNames(AppUtils.joinPath(((AppApplication)appContext).getSpeechHelper().getFileManager().getFilesDirPath(), "annotations"));
		if ((annotationFiles != null) && (!annotationFiles.isEmpty())) {
			final String path = AppUtils.joinPath(((AppApplication)appContext).getSpeechHelper().getFileManager().getFilesDirPath(), "annotations");
			for (final String name : annotationFiles) {
				final String file = AppUtils.joinPath(path, name);
				final AnnotationList annotations = new AnnotationList();
				final CharSequence content = FileManager.readFileText(file);
				try {
					// The text is encoded back to UTF-8 bytes so the parser can read it as a
					// stream.
					final InputStream stream = new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
					try {
						// The parser gets the fresh list as its target and the stream as its
						// input; parse then fills the list.
						final ParserFactory parser = new ParserFactory(2);
						parser.source = annotations;
						parser.input = stream;
						parser.parse();
					}
					finally {
						stream.close();
					}
				}
				catch (final IOException exception) {
					// Only IOException is caught here; the file stays in place whenever the list
					// is left empty.
					Log.e("Annotations", exception.getMessage() != null ? exception.getMessage() : "");
				}
				// The file is deleted only when it gave annotations (a failed parse is only logged
				// and leaves the list empty), a database is open and saveAnnotations returns true.
				// Otherwise it stays for a later import.
				if (!annotations.isEmpty() && (getDatabase() != null) && saveAnnotations(annotations))
					AppUtils.deleteFile(file);
			}
		}
	}
}
