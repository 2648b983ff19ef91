/*
 * Creates and maintains a local SQLite schema of four chat tables. They share the same base
 * columns: an autoincrement _id key, then hi_id through sendtimes as TEXT. They differ in their
 * trailing columns: tb_message adds isgroup, tb_question and tb_question_information add qs_id,
 * qs_uid and qs_push, and tb_circle adds circle_id, circle_type and circle_pid. SQLiteOpenHelper
 * calls onCreate for a new database file and onUpgrade when the stored version is below
 * DATABASE_VERSION; onUpgrade only adds tables that are missing.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理
 * */
public class ChatDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The caller chooses the file name, so each distinct DATABASE_NAME opens its own database with
	 * this schema; the null factory gives default cursors.
	 */
	public ChatDatabaseHelper(Context context, String DATABASE_NAME) {
		// Passing DATABASE_VERSION here means raising that constant sends existing files through
		// onUpgrade on their next open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 数据库版本号
	 * */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Runs once per new file. Every column is TEXT, so defaults such as read_state 1 and download
	 * 0 are stored as text values.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		/**
		 * 常规消息数据表
		 * isgroup 是否为群聊消息 默认为0 不是 ，1是
		 * */
		db.execSQL("CREATE TABLE "
				+ "tb_message"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "isgroup"
				+ " TEXT DEFAULT 0);");

		/**
		 * 问答聊天消息
		 * */
		db.execSQL("CREATE TABLE "
				+ "tb_question"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "qs_id"
				+ " TEXT DEFAULT 0," + "qs_uid"
				+ " TEXT DEFAULT 0,"
				+ "qs_push"
				+ " TEXT DEFAULT 0);");

		/**
		 * 圈子分享问答消息
		 */
		db.execSQL("CREATE TABLE "
				+ "tb_circle"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "circle_id"
				+ " TEXT DEFAULT 0," + "circle_type"
				+ " TEXT DEFAULT 0," + "circle_pid"
				+ " TEXT DEFAULT 0);");

		/*
		 * 问答新消息
		 */
		db.execSQL("CREATE TABLE "
				+ "tb_question_information"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "qs_id"
				+ " TEXT DEFAULT 0," + "qs_uid"
				+ " TEXT DEFAULT 0,"
				+ "qs_push"
				+ " TEXT DEFAULT 0);");
	}

	/**
	 * Never drops or alters a table: an existing table keeps its old columns, and tb_message is
	 * not touched at all, so a column added in onCreate reaches only new databases unless a
	 * matching statement is added here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF NOT EXISTS lets this run from any older version without failing on tables that
		// already exist.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "tb_question"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "qs_id"
				+ " TEXT DEFAULT 0," + "qs_uid"
				+ " TEXT DEFAULT 0,"
				+ "qs_push"
				+ " TEXT DEFAULT 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "tb_circle"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "circle_id"
				+ " TEXT DEFAULT 0," + "circle_type"
				+ " TEXT DEFAULT 0," + "circle_pid"
				+ " TEXT DEFAULT 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "tb_question_information"
				+ "  (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "hi_id"
				+ " TEXT,"
				+ "name"
				+ " TEXT,"
				+ "body"
				+ " TEXT,"
				+ "times"
				+ " TEXT,"
				+ "state"
				+ " TEXT,"
				+ "read_state"
				+ " TEXT DEFAULT 1,"
				+ "download"
				+ " TEXT DEFAULT 0," + "siID"
				+ " TEXT," + "uhead"
				+ " TEXT," + "received"
				+ " TEXT," + "sendtimes"
				+ " TEXT," + "qs_id"
				+ " TEXT DEFAULT 0," + "qs_uid"
				+ " TEXT DEFAULT 0,"
				+ "qs_push"
				+ " TEXT DEFAULT 0);");
	}
}
