/*
 * Exposes a per-user SQLite database of chat, question, question-information and circle messages
 * through a content provider. One static UriMatcher maps each URI to an integer code. Query,
 * insert, update and delete each match the URI first, then choose a table and either a plain table
 * operation or a hand-written aggregate SQL statement, and finally send change notifications so
 * that observing cursors reload. The database helper is not built in onCreate: createmOpenHelper
 * must run first, after a uid has been stored in shared preferences, and it swaps the helper when
 * that uid changes. The static instance set in onCreate lets other code reach the provider to make
 * that call.
 */
package db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.MainApplication;

import java.util.ArrayList;

import utils.L;
import utils.SharedPreferencesUtil;

public class ChatProvider extends ContentProvider {

    private static final String TAG = "ChatProvider";

    /**
     * Set in onCreate, so getInstance returns null until the system has created the provider.
     */
    private static ChatProvider chatProvider;

    public static ChatProvider getInstance(){
        return chatProvider;
    }

    /**
     * Holds column names, sort orders, MIME types and required-column lists shared by the tables;
     * _ID and _COUNT are inherited from BaseColumns.
     */
    public static final class ChatConstants implements BaseColumns {

        /**
         * Sorts by the times column and is the default for message and question-information table
         * queries when the caller passes no sort order.
         */
        public static final String DEFAULT_SORT_ORDER = "times ASC";
        // These are the columns that are specifically for chats
        public static final String HIID = "hi_id";
        public static final String QS_ID ="qs_id";
        public static final String QS_UID ="qs_uid";
        public static final String QS_PUSH="qs_push";
        public static final String NAME = "name";
        public static final String ISGROUP = "isgroup";
        public static final String UHEAD = "uhead";
        public static final String BODY = "body";
        public static final String TIMES = "times";
        public static final String DATE = "date";
        public static final String STATE = "state";
        public static final String READSTATE = "read_state";
        public static final String DOWNLOAD = "download";
        public static final String SIID = "siID";
        public static final String SENDTIMES = "sendtimes";
        /**
         *  Boolean value indicating whether a message was delivered
         */
        public static final String RECEIVED = "received";

        public static final String C_ID = "circle_id";
        public static final String C_PID = "circle_pid";
        public static final String C_TYPE = "circle_type";
        public static final int DS_NEW = 0;
        public static final int DS_SENT_OR_READ = 1;
        public static final int DS_ACKED = 2;

        /**
         * The MIME type providing a directory of chat messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.haiyi.chat";

        /**
         * The MIME type of a single chat message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.haiyi.chat";

        /**
         * Sort orders over the BaseColumns _id column.
         */
        public static final String SORT_ORDER_ASC = _ID + " ASC";
        public static final String SORT_ORDER_DESC = _ID + " DESC";
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;

        /**
         * Columns required when inserting into tb_message.
         */
        public static ArrayList<String> getRequiredColumns() {
            // Builds a new list on each call, so a caller may change the result without affecting
            // later checks. Insert requires each name to be present as a key. The isgroup and date
            // columns are not in this list, so message rows may omit them.
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(HIID);
            tmpList.add(NAME);
            tmpList.add(BODY);
            tmpList.add(TIMES);
            tmpList.add(STATE);
            tmpList.add(READSTATE);
            tmpList.add(DOWNLOAD);
            tmpList.add(SIID);
            tmpList.add(UHEAD);
            tmpList.add(SENDTIMES);
            tmpList.add(RECEIVED);

            return tmpList;
        }

        /**
         * Contains the same eleven columns as the message list plus the three qs_ columns. Insert
         * uses it for both the question table and the question-information table.
         */
        public static ArrayList<String> getRequiredColumnsQuestion() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(HIID);
            tmpList.add(NAME);
            tmpList.add(BODY);
            tmpList.add(TIMES);
            tmpList.add(STATE);
            tmpList.add(READSTATE);
            tmpList.add(DOWNLOAD);
            tmpList.add(SIID);
            tmpList.add(UHEAD);
            tmpList.add(SENDTIMES);
            tmpList.add(RECEIVED);
            tmpList.add(QS_ID);
            tmpList.add(QS_UID);
            tmpList.add(QS_PUSH);
            return tmpList;
        }


        /**
         * Contains the eleven message columns plus circle_id, circle_type and circle_pid, and is
         * checked by insert before a circle row is written.
         */
        public static ArrayList<String> getRequiredColumnsCircle() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(HIID);
            tmpList.add(NAME);
            tmpList.add(BODY);
            tmpList.add(TIMES);
            tmpList.add(STATE);
            tmpList.add(READSTATE);
            tmpList.add(DOWNLOAD);
            tmpList.add(SIID);
            tmpList.add(UHEAD);
            tmpList.add(SENDTIMES);
            tmpList.add(RECEIVED);
            tmpList.add(C_ID);
            tmpList.add(C_TYPE);
            tmpList.add(C_PID);
            return tmpList;
        }

        /**
         * A private constructor keeps the class a holder of constants and static helpers only.
         */
        private ChatConstants() {
        }
    }

    /**
     * Prefixes every URI below and every matcher entry; it must equal the authority the provider
     * is declared under, or resolvers will not route these URIs here.
     */
    public static final String AUTHORITY = "com.app.askschoolfellow.provider.chats";
    public static final String TABLE_NAME = "tb_message";
    public static final String TABLE_NAME_QUESTION = "tb_question";
    public static final String TABLE_NAME_CIRCLE = "tb_circle";
    public static final String TABLE_NAME_OTHERS_ANSWER = "tb_others_answer";
    /**
     * Match codes returned by URI_MATCHER. Each code selects one branch in query, insert, update,
     * delete or getType, so the values must stay distinct from one another.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final int MESSAGE_UNREAD = 3;
    private static final int MESSAGE_UNREAD_COUNT = 4;
    private static final int MESSAGE_UPDATE_IMAGE = 5;
    private static final int MESSAGE_DELETE_MSG = 6;
    private static final int MESSAGE_UNREAD_RECEIVED = 7;
    private static final int MESSAGE_SELECT_UNRECEIVEDMSG = 8;
    private static final int MESSAGE_SELECT_INFORMATION_FOLLOW = 9;
    private static final int MESSAGES_CIRCLE = 101;
    private static final int MESSAGE_UNREAD_COUNT_FELLOW_CIRCLE = 102;
    private static final int MESSAGE_UNREAD_CIRCLE = 103;
    private static final int MESSAGES_QUESTION=11;
    private static final int MESSAGE_ID_QUESTION=12;
    private static final int MESSAGE_UNREAD_QUESTION=13;
    private static final int MESSAGE_UNREAD_COUNT_QUESTION=14;
    private static final int MESSAGE_UPDATE_IMAGE_QUESTION=15;
    private static final int MESSAGE_DELETE_MSG_QUESTION = 16;
    private static final int MESSAGE_UNREAD_RECEIVED_QUESTION = 17;
    private static final int MESSAGE_SELECT_UNRECEIVEDMSG_QUESTION = 18;
    private static final int MESSAGE_SELECT_INFORMATION_FOLLOW_QUESTION = 19;
    private static final int MESSAGE_QUESTION_MINE = 20;
    private static final int MESSAGE_QUESTION_OTHERS = 21;
    private static final int MESSAGE_QUESTION_PUSH = 22;
    private static final int MESSAGE_QUESTION_PUSH_ISREAD = 23;
    public static final String TABLE_NAME_QUESTION_INFORMATION="tb_question_information";
    private static final int MESSAGE_QUESTION_INFORMATION=41;
    private static final int MESSAGE_ID_QUESTION_INFORMATION=42;
    private static final int MESSAGE_UNREAD_QUESTION_INFORMATION=43;
    private static final int MESSAGE_UNREAD_COUNT_QUESTION_INFORMATION=44;
    private static final int MESSAGE_DELETE_MSG_QUESTION_INFORMATION=56;
    private static final int MESSAGE_QUESTION_MINE_INFORMATION = 48;
    private static final int MESSAGE_QUESTION_PUSH_INFORMATION = 47;
    private static final int MESSAGE_QUESTION_PUSH_ISREAD_INFORMATION = 46;
    private static final int MESSAGE_QUESTION_INFORMATION_OTHERS = 49;
    private static final int MESSAGE_OTHERS_ANSWER = 31;

    /**
     * Codes for the message information count URI and the message information delete URI.
     */
    private static final int MESSAGES_INFORMATION=111;
    private static final int MESSAGES_INFORMATION_DELETE=112;
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME);//用于消息表所有内容的查询和消息内容实时
    /**
     * Apart from the bare table URIs, these paths name no real table. The suffix after the table
     * name only selects a matcher code, which the CRUD methods turn into a specific statement or
     * notification target.
     */
    public static final Uri CONTENT_URI_UNREAD = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_unread");//用于会话联系人的查询
    public static final Uri CONTENT_URI_UNREAD_COUNT = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_unreadcount");
    public static final Uri CONTENT_URI_UPDATE_IMAGE = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_update_img");//用于变更消息表状态
    public static final Uri CONTENT_URI_DELETE_MSG = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_delete");
    public static final Uri CONTENT_URI_UPDATE_MESSAGE_RECEIVED = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_update_received");//变更消息送达状态
    public static final Uri CONTENT_URI_SELECT_UNRECEIVEDMSG = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_select_unreceived");//获取未送达消息的查询
    public static final Uri CONTENT_URI_SELECT_INFORMATION_FOLLOW = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_select_information_follow");//获取消息列表
    public static final Uri CONTENT_URI_CIRCLE = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_CIRCLE);// 用与最新同窗圈，提问回复的信息内容
    public static final Uri CONTENT_URI_UNREAD_COUNT_FELLOW_CIRCLE = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_CIRCLE+"_unread_count");//最新同窗圈，提问回复的信息数量
    /**
     * Filled in the static block below. A path that is not registered returns NO_MATCH (-1), which
     * lands in each method's default case.
     */
    private static final UriMatcher URI_MATCHER;
    public static final Uri CONTENT_URI_UNREAD_CIRCLE=Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_CIRCLE+"_unread");

    /**
     * Question-table URIs. The _mine, _others and _push paths feed the question list queries, and
     * _push_isread is used only by update.
     */
    public static final Uri CONTENT_URI_QUESTION=Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION);
    public static final Uri CONTENT_URI_UNREAD_COUNT_QUESTION = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION+"_unreadcount");
    public static final Uri CONTENT_URI_UNREAD_QUESTION= Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION+"_unread");
    public static final Uri CONTENT_URI_UPDATE_IMAGE_QUESTION= Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION+"_update_img");
    public static final Uri CONTENT_URI_DELETE_MSG_QUESTION=Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION+"_delete");
    public static final Uri MESSAGE_URI_QUESTION_MINE=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION+"_mine");
    public static final Uri MESSAGE_URI_QUESTION_OTHERS=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION+"_others");
    public static final Uri MESSAGE_URI_QUESTION_PUSH=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION+"_push");
    public static final Uri MESSAGE_URI_QUESTION_PUSH_ISREAD=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION+"_push_isread");

    /**
     * Question-information URIs. They parallel the question set but have no update-image, received
     * or follow variants.
     */
    public static final Uri CONTENT_URI_QUESTION_INFORMATION=Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION_INFORMATION);
    public static final Uri MESSAGE_URI_QUESTION_INFORMATION_OTHERS=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION_INFORMATION+"_others");
    public static final Uri CONTENT_URI_UNREAD_QUESTION_INFORMATION= Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION_INFORMATION+"_unread");
    public static final Uri CONTENT_URI_UNREAD_COUNT_QUESTION_INFORMATION = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION_INFORMATION+"_unreadcount");
    public static final Uri CONTENT_URI_DELETE_MSG_QUESTION_INFORMATION=Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME_QUESTION_INFORMATION+"_delete");
    public static final Uri MESSAGE_URI_QUESTION_INFORMATION_MINE=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION_INFORMATION+"_mine");
    public static final Uri MESSAGE_URI_QUESTION_INFORMATION_PUSH=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION_INFORMATION+"_push");
    public static final Uri MESSAGE_URI_QUESTION_PUSH_ISREAD_INFORMATION=Uri.parse("content://" + AUTHORITY +"/"+TABLE_NAME_QUESTION_INFORMATION+"_push_isread");


    /**
     * Message information URIs: _information_select counts rows for one siID, and
     * _information_delete deletes rows and notifies.
     */
    public static final Uri CONTENT_URI_MESSAGE_INFORMATION = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_information_select");
    public static final Uri CONTENT_URI_MESSAGE_DELETE_INFORMATION = Uri.parse("content://" + AUTHORITY + "/"+TABLE_NAME+"_information_delete");
    static {
        // Every path is literal except the /# item paths, which match only a numeric final
        // segment. For example, tb_message/42 gives MESSAGE_ID, while tb_message_unread gives
        // MESSAGE_UNREAD.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", MESSAGE_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_unread", MESSAGE_UNREAD);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_unreadcount", MESSAGE_UNREAD_COUNT);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_update_img", MESSAGE_UPDATE_IMAGE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_delete", MESSAGE_DELETE_MSG);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_update_received", MESSAGE_UNREAD_RECEIVED);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_select_unreceived", MESSAGE_SELECT_UNRECEIVEDMSG);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_select_information_follow", MESSAGE_SELECT_INFORMATION_FOLLOW);

        // Circle paths. Only the bare table path accepts insert and update; the _unread and
        // _unread_count paths are read-only aggregates.
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_CIRCLE, MESSAGES_CIRCLE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_CIRCLE +"_unread_count", MESSAGE_UNREAD_COUNT_FELLOW_CIRCLE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_CIRCLE +"_unread", MESSAGE_UNREAD_CIRCLE);

        URI_MATCHER.addURI(AUTHORITY,TABLE_NAME_QUESTION,MESSAGES_QUESTION);
        URI_MATCHER.addURI(AUTHORITY,TABLE_NAME_QUESTION + "/#", MESSAGE_ID_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_unread", MESSAGE_UNREAD_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_unreadcount", MESSAGE_UNREAD_COUNT_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_update_img", MESSAGE_UPDATE_IMAGE_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_delete", MESSAGE_DELETE_MSG_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_update_received", MESSAGE_UNREAD_RECEIVED_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_select_unreceived", MESSAGE_SELECT_UNRECEIVEDMSG_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_select_information_follow", MESSAGE_SELECT_INFORMATION_FOLLOW_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_mine", MESSAGE_QUESTION_MINE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_others", MESSAGE_QUESTION_OTHERS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_push", MESSAGE_QUESTION_PUSH);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION + "_push_isread", MESSAGE_QUESTION_PUSH_ISREAD);


        URI_MATCHER.addURI(AUTHORITY,TABLE_NAME_QUESTION_INFORMATION,MESSAGE_QUESTION_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_others", MESSAGE_QUESTION_INFORMATION_OTHERS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_unread", MESSAGE_UNREAD_QUESTION_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_unreadcount", MESSAGE_UNREAD_COUNT_QUESTION_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_delete", MESSAGE_DELETE_MSG_QUESTION_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_mine", MESSAGE_QUESTION_MINE_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_push", MESSAGE_QUESTION_PUSH_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME_QUESTION_INFORMATION + "_push_isread", MESSAGE_QUESTION_PUSH_ISREAD_INFORMATION);

        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_information_select", MESSAGES_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "_information_delete", MESSAGES_INFORMATION_DELETE);

    }

    /**
     * Stays null until createmOpenHelper runs. Every CRUD method dereferences it, so that call is
     * a precondition for all of them.
     */
    private SQLiteOpenHelper mOpenHelper;

    //  创建当前用户的数据库
    public void createmOpenHelper() {

        // The database file name comes from the uid saved in shared preferences. For example, uid
        // 1001 gives db_1001.db, so each account keeps its own file.
        String account = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(),"uid","","uid");
        String DATABASE_NAME = "db_" + account + ".db";

        // A helper already pointing at the same file is kept as is. Otherwise the old helper is
        // closed before the field is replaced, so switching users does not leave the previous file
        // open through this field.
        if (mOpenHelper != null) {
            if (DATABASE_NAME.equals(mOpenHelper.getDatabaseName())) {
                return;
            }
            mOpenHelper.close();
        }
        // ChatDatabaseHelper receives the provider's context and the per-user name. The file is
        // opened later, by the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new ChatDatabaseHelper(getContext(),DATABASE_NAME);
        Log.d("chatPRID","createmOpenHelper>>>>chatProvider");
    }

    /**
     * Deletes only through the dedicated delete URIs. Any other URI, including the table and item
     * URIs, deletes nothing and returns 0 without throwing.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;

        // Opening the writable database happens before the URI is matched, so even an unmatched
        // URI needs createmOpenHelper to have run.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (URI_MATCHER.match(url)) {
            // Unlike the other delete cases, this one sends no change notification, so open
            // cursors are not told about the removal.
            case MESSAGE_DELETE_MSG:
                count = db.delete(TABLE_NAME, where, whereArgs);
                break;
            // Notifies the question table, question unread list and question unread count URIs, so
            // the question screens reload after the delete.
            case MESSAGE_DELETE_MSG_QUESTION:
                count = db.delete(TABLE_NAME_QUESTION, where, whereArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI_QUESTION, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_QUESTION, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_QUESTION, null);
                break;
            // Deletes from the same message table as the first case, but also notifies the table,
            // unread list and unread count URIs.
            case MESSAGES_INFORMATION_DELETE:
                count = db.delete(TABLE_NAME, where, whereArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT, null);
                break;
            // Deletes question-information rows and notifies that table's list, unread list and
            // unread count URIs.
            case MESSAGE_DELETE_MSG_QUESTION_INFORMATION:
                count = db.delete(TABLE_NAME_QUESTION_INFORMATION, where, whereArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI_QUESTION_INFORMATION, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_QUESTION_INFORMATION, null);
                getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_QUESTION_INFORMATION, null);
                break;
            default:
                return 0;
        }

        return count;
    }

    /**
     * Only the bare table URIs map to the directory type, and only the /# item codes map to the
     * item type. Aggregate URIs such as the unread lists have no type and throw
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri url) {
        int count = URI_MATCHER.match(url);
        String mimeType;
        switch (count) {
            case MESSAGES_QUESTION:
                mimeType = ChatConstants.CONTENT_TYPE;
                break;
            case MESSAGES:
                mimeType = ChatConstants.CONTENT_TYPE;
                break;
            case MESSAGE_QUESTION_INFORMATION:
                mimeType = ChatConstants.CONTENT_TYPE;
                break;
            case MESSAGE_ID:
                mimeType = ChatConstants.CONTENT_ITEM_TYPE;
                break;
            case MESSAGE_ID_QUESTION:
                mimeType = ChatConstants.CONTENT_ITEM_TYPE;
                break;
            case MESSAGE_ID_QUESTION_INFORMATION:
                mimeType = ChatConstants.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }

        return mimeType;
    }

    /**
     * Accepts inserts only on the message, question, question-information and circle table URIs.
     * It checks required columns, writes one row and returns that row's URI.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {

        // Any code other than the four table codes throws before the database is touched. Because
        // of this guard, the final else branch is reached only for MESSAGES_CIRCLE.
        if (URI_MATCHER.match(url) != MESSAGES && URI_MATCHER.match(url) != MESSAGES_QUESTION && URI_MATCHER.match(url) != MESSAGES_CIRCLE && URI_MATCHER.match(url) != MESSAGE_QUESTION_INFORMATION) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }
        // All four branches follow the same steps: copy the values, check the required columns,
        // insert, fail on a negative row id, then notify the new row's URI plus that table's
        // unread list and unread count URIs.
        if (URI_MATCHER.match(url) == MESSAGES) {
            ContentValues values = null;
            if (initialValues != null) {
                // The ContentValues copy constructor gives the provider its own map, and null
                // input becomes an empty map. An empty map fails the first required-column check
                // with "Missing column: hi_id".
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            // 确保所有必需的列都存在.
            for (String colName : ChatConstants.getRequiredColumns()) {
                // Only the presence of the key is checked. A key mapped to null passes and is
                // stored as SQL NULL.
                if (values.containsKey(colName) == false) {
                    throw new IllegalArgumentException("Missing column: " + colName);
                }
            }

            if( mOpenHelper != null ){
                Log.d("mOpenHelper","mOpenHelper不为空");
            }else {
                Log.d("mOpenHelper","mOpenHelper\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a");
            }
            // createmOpenHelper must have run before any insert reaches this line; the logging
            // above only records whether the helper exists and does not branch on it.
            SQLiteDatabase tempdb = mOpenHelper.getWritableDatabase();
            long rowId = tempdb.insert(TABLE_NAME, null, values);
            // SQLiteDatabase.insert returns -1 when the row cannot be written, so any negative id
            // becomes an SQLException naming the requested URL.
            if (rowId < 0) {
                throw new SQLException("Failed to insert row into " + url);
            }

            // Appends the row id as the last segment. For example, row 42 gives .../tb_message/42,
            // which the matcher maps to MESSAGE_ID for later updates.
            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            // Cursor.setNotificationUri observes descendant URIs, so notifying the row URI also
            // reaches cursors on CONTENT_URI. The unread list and count URIs are sibling paths and
            // need their own calls.
            getContext().getContentResolver().notifyChange(noteUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT, null);
            return noteUri;
        }else if (URI_MATCHER.match(url) == MESSAGES_QUESTION) {
            ContentValues values = null;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            // 确保所有必需的列都存在.
            for (String colName : ChatConstants.getRequiredColumnsQuestion()) {
                if (values.containsKey(colName) == false) {
                    throw new IllegalArgumentException("Missing column: " + colName);
                }
            }

            if( mOpenHelper != null ){
                Log.d("mOpenHelper","mOpenHelper不为空");
            }else {
                Log.d("mOpenHelper","mOpenHelper\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a");
            }
            SQLiteDatabase tempdb = mOpenHelper.getWritableDatabase();
            long rowId = tempdb.insert(TABLE_NAME_QUESTION, null, values);
            if (rowId < 0) {
                throw new SQLException("Failed to insert row into " + url);
            }

            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI_QUESTION, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_QUESTION, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_QUESTION, null);
            return noteUri;
        }else if (URI_MATCHER.match(url) == MESSAGE_QUESTION_INFORMATION) {
            ContentValues values = null;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            // 确保所有必需的列都存在.
            for (String colName : ChatConstants.getRequiredColumnsQuestion()) {
                if (values.containsKey(colName) == false) {
                    throw new IllegalArgumentException("Missing column: " + colName);
                }
            }

            if( mOpenHelper != null ){
                Log.d("mOpenHelper","mOpenHelper不为空");
            }else {
                Log.d("mOpenHelper","mOpenHelper\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a");
            }
            SQLiteDatabase tempdb = mOpenHelper.getWritableDatabase();
            long rowId = tempdb.insert(TABLE_NAME_QUESTION_INFORMATION, null, values);
            if (rowId < 0) {
                throw new SQLException("Failed to insert row into " + url);
            }

            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI_QUESTION_INFORMATION, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_QUESTION_INFORMATION, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_QUESTION_INFORMATION, null);
            return noteUri;
        } else {
            ContentValues values = null;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }
            // 确保所有必需的列都存在.
            for (String colName : ChatConstants.getRequiredColumnsCircle()) {
                if (values.containsKey(colName) == false) {
                    throw new IllegalArgumentException("Missing column: " + colName);
                }
            }

            if( mOpenHelper != null ){
                Log.d("mOpenHelper","mOpenHelper不为空");
            }else {
                Log.d("mOpenHelper","mOpenHelper\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a\u7a7a");
            }
            SQLiteDatabase tempdb = mOpenHelper.getWritableDatabase();
            long rowId = tempdb.insert(TABLE_NAME_CIRCLE, null, values);
            if (rowId < 0) {
                throw new SQLException("Failed to insert row into " + url);
            }

            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI_CIRCLE, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_FELLOW_CIRCLE, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_CIRCLE, null);
            return noteUri;
        }
    }

    /**
     * Stores this instance for getInstance and returns true without opening a database. The helper
     * is created later by createmOpenHelper, so any provider call made before that finds no
     * helper.
     */
    @Override
    public boolean onCreate() {
        Log.d("chatPRID","创建>>>>chatProvider");
        chatProvider = this;
        return true;
    }

    /**
     * Matches the URI and runs the chosen statement against the readable database. The cursor is
     * then tied to the requested URL, so it learns of writes notified on that URL or any
     * descendant of it.
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret;
        String orderBy = "";
        String sql = "";
        // Re-read on every call. Only the question and question-information mine and others cases
        // use it, placing it into the SQL text to compare against qs_uid.
        String uid = SharedPreferencesUtil.getPrefString(getContext(),"uid","","uid");
        int count = URI_MATCHER.match(url);
        // Requires createmOpenHelper to have run; the current helper decides which user's database
        // file is read.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        switch (count) {
            // Lists the body and _id of message rows still marked received=0 that have state=1.
            // The next case does the same over the question table. Both ignore the caller's
            // projection and selection.
            case MESSAGE_SELECT_UNRECEIVEDMSG:
                sql = "SELECT body,_id FROM tb_message WHERE received=0 AND times <=datetime(times,'+30 seconds') AND state=1";
                ret = db.rawQuery(sql, null);
                break;
            case MESSAGE_SELECT_UNRECEIVEDMSG_QUESTION:
                sql = "SELECT body,_id FROM tb_question WHERE received=0 AND times <=datetime(times,'+30 seconds') AND state=1";
                ret = db.rawQuery(sql, null);
                break;
            // Plain table query: the caller's projection, selection and arguments pass straight
            // through. With no sort order, rows come back ordered by times ascending.
            case MESSAGES:
                SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
                qBuilder.setTables(TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = ChatConstants.DEFAULT_SORT_ORDER;
                else
                    orderBy = sortOrder;
                ret = qBuilder.query(db, projectionIn, selection, selectionArgs,null, null, orderBy);
                break;
            // Unlike the message and question-information tables, the question table defaults to
            // _id ascending rather than times.
            case MESSAGES_QUESTION:
                SQLiteQueryBuilder qBuilder_question = new SQLiteQueryBuilder();
                qBuilder_question.setTables(TABLE_NAME_QUESTION);
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = ChatConstants._ID + " ASC";
                else
                    orderBy = sortOrder;
                ret = qBuilder_question.query(db, projectionIn, selection, selectionArgs,
                        null, null, orderBy);
                break;
            case MESSAGE_QUESTION_INFORMATION:
                SQLiteQueryBuilder qBuilder_question_information = new SQLiteQueryBuilder();
                qBuilder_question_information.setTables(TABLE_NAME_QUESTION_INFORMATION);
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = ChatConstants.DEFAULT_SORT_ORDER;
                else
                    orderBy = sortOrder;
                ret = qBuilder_question_information.query(db, projectionIn, selection, selectionArgs,
                        null, null, orderBy);
                break;
            // Returns every circle row, newest times first. Projection, selection and sort
            // arguments are all ignored.
            case MESSAGE_UNREAD_CIRCLE:
                sql = "SELECT * from  " + TABLE_NAME_CIRCLE + "  ORDER BY times DESC";
                ret = db.rawQuery(sql, null);
                break;
            // The follow lists always sort by _id descending, whatever sortOrder the caller
            // passes, but the caller's selection is still applied.
            case MESSAGE_SELECT_INFORMATION_FOLLOW:
                SQLiteQueryBuilder qBuilder2 = new SQLiteQueryBuilder();
                qBuilder2.setTables(TABLE_NAME);
                orderBy = ChatConstants._ID+ " DESC";
                ret = qBuilder2.query(db, projectionIn, selection, selectionArgs,
                        null, null, orderBy);
                break;
            case MESSAGE_SELECT_INFORMATION_FOLLOW_QUESTION:
                SQLiteQueryBuilder qBuilder2_question = new SQLiteQueryBuilder();
                qBuilder2_question.setTables(TABLE_NAME_QUESTION);
                orderBy = ChatConstants._ID+ " DESC";
                ret = qBuilder2_question.query(db, projectionIn, selection, selectionArgs,
                        null, null, orderBy);
                break;
            // Builds one row per contact. The first half counts unread rows per hi_id, and the
            // UNION adds a zero-count row for each hi_id that has read rows, so the outer sum is
            // the unread total. For example, hi_id 7 with 3 unread and 2 read rows yields 3+0=3,
            // and a contact with only read rows yields 0. Rows with hi_id 10003 are left out.
            // sum(cnt) is also exposed as _id, giving the cursor the _id column that Android
            // cursor adapters require.
            case MESSAGE_UNREAD:
                sql = "SELECT hi_id,name,uhead,sum(cnt) AS cnt, times,isgroup " + ", body" + ",sum(cnt) as _id from (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times,isgroup " + ", body" + " FROM " + TABLE_NAME + "  WHERE   read_state=0 and hi_id!=10003 GROUP BY hi_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times,isgroup " + ", body"+ " FROM " + TABLE_NAME + " WHERE  read_state=1 and hi_id!=10003 GROUP BY hi_id  )" + " GROUP BY hi_id" +" ORDER BY times DESC" ;
                ret = db.rawQuery(sql, null);
                break;
            // Computes the same per-contact unread sum over the question table, with qs_id added
            // to the columns and no hi_id exclusion.
            case MESSAGE_UNREAD_QUESTION:
                sql = "SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body" + " FROM " + TABLE_NAME_QUESTION + "  WHERE   read_state=0 GROUP BY hi_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body" + " FROM " + TABLE_NAME_QUESTION + " WHERE  read_state=1 GROUP BY hi_id  )"
                        + " GROUP BY hi_id" + " ORDER BY times DESC";
                ret = db.rawQuery(sql, null);
                break;
            // Restricts the rows to the current user's questions (qs_uid equal to uid) and groups
            // by qs_id instead of hi_id, so each question gets its own unread total.
            case MESSAGE_QUESTION_MINE:
                sql="SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + "  WHERE   read_state=0 and qs_uid=" + uid + " GROUP BY qs_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + " WHERE  read_state=1 and qs_uid=" + uid + " GROUP BY qs_id  )"
                        + " GROUP BY qs_id" + " ORDER BY times DESC";
                ret = db.rawQuery(sql,null);
                break;
            case MESSAGE_QUESTION_OTHERS:
                System.out.println(   "SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + "  WHERE   read_state=0 and qs_uid!=" + uid + " GROUP BY qs_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + " WHERE  read_state=1 and qs_uid!=" + uid + " GROUP BY qs_id  )"
                        + " GROUP BY qs_id" + " ORDER BY times DESC");
                // Questions from other users. Besides qs_uid differing from uid, rows with qs_uid
                // 1 or qs_push 1 are left out and only state 0 rows count, in both halves of the
                // union.
                ret = db.rawQuery("SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + "  WHERE   read_state=0 and qs_uid!=1 and qs_push!=1 and state=0 and qs_uid!=" + uid +" GROUP BY qs_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION + " WHERE  read_state=1 and state=0 and qs_uid!=1 and qs_push!=1 and qs_uid!=" + uid + " GROUP BY qs_id  )"
                        + " GROUP BY qs_id" + " ORDER BY times DESC",null);
                break;
            // Returns pushed question rows (qs_push = 1) with their read_state, newest first.
            // There is no grouping, so each pushed row comes back separately.
            case MESSAGE_QUESTION_PUSH:
                sql="SELECT qs_id,body,_id,times,read_state,siID from " + TABLE_NAME_QUESTION + "  WHERE qs_push = 1   ORDER BY times DESC";
                ret = db.rawQuery(sql,null);
                break;
            // The question-information cases that follow mirror the question cases over
            // tb_question_information: per-hi_id unread sums, pushed rows, the user's own
            // questions by qs_id, and other users' questions with the same state, qs_push and
            // qs_uid filters.
            case MESSAGE_UNREAD_QUESTION_INFORMATION:
                sql = "SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body" + " FROM " + TABLE_NAME_QUESTION_INFORMATION + "  WHERE   read_state=0 GROUP BY hi_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body" + " FROM " + TABLE_NAME_QUESTION_INFORMATION + " WHERE  read_state=1 GROUP BY hi_id  )"
                        + " GROUP BY hi_id" + " ORDER BY times DESC";
                ret = db.rawQuery(sql, null);
                break;
            case MESSAGE_QUESTION_PUSH_INFORMATION:
                sql="SELECT qs_id,body,_id,times,read_state,siID from " + TABLE_NAME_QUESTION_INFORMATION + "  WHERE qs_push = 1   ORDER BY times DESC";
                ret = db.rawQuery(sql,null);
                break;
            case MESSAGE_QUESTION_MINE_INFORMATION:
                sql="SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION_INFORMATION + "  WHERE   read_state=0 and qs_uid=" + uid + " GROUP BY qs_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION_INFORMATION + " WHERE  read_state=1 and qs_uid=" + uid + " GROUP BY qs_id  )"
                        + " GROUP BY qs_id" + " ORDER BY times DESC";
                ret = db.rawQuery(sql,null);
                break;
            case MESSAGE_QUESTION_INFORMATION_OTHERS:
                ret = db.rawQuery("SELECT hi_id,name,uhead,sum(cnt) AS cnt, times ,qs_id , body,sum(cnt) as _id from"
                        + " (SELECT hi_id,name,uhead,COUNT(*) AS cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION_INFORMATION + "  WHERE   read_state=0 and qs_uid!=1 and qs_push!=1 and state=0 and qs_uid!=" + uid +" GROUP BY qs_id  "
                        + " UNION SELECT hi_id,name,uhead,0 cnt, times ,qs_id , body"
                        + " FROM " + TABLE_NAME_QUESTION_INFORMATION + " WHERE  read_state=1 and state=0 and qs_uid!=1 and qs_push!=1 and qs_uid!=" + uid + " GROUP BY qs_id  )"
                        + " GROUP BY qs_id" + " ORDER BY times DESC",null);
                break;
            // Returns one row whose CNT and _id both hold the unread total. For example, 4 unread
            // messages give CNT=4 and _id=4. As in the unread list, hi_id 10003 is excluded.
            case MESSAGE_UNREAD_COUNT:
                sql = "SELECT COUNT(*) AS CNT,COUNT(*) AS _id FROM tb_message WHERE read_state=0 and hi_id!=10003";
                ret = db.rawQuery(sql, null);
                break;
            case MESSAGE_UNREAD_COUNT_QUESTION:
                sql = "SELECT COUNT(*) AS CNT,COUNT(*) AS _id FROM tb_question WHERE read_state=0";
                ret = db.rawQuery(sql, null);
                break;
            case MESSAGE_UNREAD_COUNT_QUESTION_INFORMATION:
                sql = "SELECT COUNT(*) AS CNT,COUNT(*) AS _id FROM tb_question_information WHERE read_state=0";
                ret = db.rawQuery(sql, null);
                break;
            // Counts only the unread circle rows with hi_id 10003. It also selects body, which
            // SQLite takes from one of the counted rows, or NULL when none match.
            case MESSAGE_UNREAD_COUNT_FELLOW_CIRCLE:
                sql = "SELECT COUNT(*) AS CNT,COUNT(*) AS _id ,body FROM tb_circle WHERE read_state=0 and hi_id=10003";
                ret = db.rawQuery(sql, null);
                break;
            // Counts message rows whose siID equals the value in selectionArgs. Callers must pass
            // exactly one argument for the ? placeholder, and selection is ignored.
            case MESSAGES_INFORMATION:
                sql = "SELECT COUNT(*) AS CNT FROM " + TABLE_NAME + " WHERE siID= ?";
                ret = db.rawQuery(sql, selectionArgs);
                break;

            // Item codes are not queryable here; they share the default exception with unmatched
            // URIs.
            case MESSAGE_ID:
            case MESSAGE_ID_QUESTION:

            case MESSAGE_ID_QUESTION_INFORMATION:
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // A null cursor is only logged and returned as null. Otherwise the cursor watches the
        // exact URL it was queried with, so a cursor from CONTENT_URI_UNREAD reloads when insert
        // or update notifies that URI.
        if (ret == null) {
           infoLog("ChatProvider.query: failed");
        } else {
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;

    }

    /**
     * Writes to the table named by the matched code. Most codes pass the caller's where clause
     * through unchanged, while the /# item codes build their own. Every path that reaches the end
     * sends the same four notifications.
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        long rowId = 0;
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (match) {
            case MESSAGES_QUESTION:
                count= db.update(TABLE_NAME_QUESTION, values, where, whereArgs);
                break;
            case MESSAGE_QUESTION_INFORMATION:
                count= db.update(TABLE_NAME_QUESTION_INFORMATION, values, where, whereArgs);
                break;
            case MESSAGES:
                count= db.update(TABLE_NAME, values, where, whereArgs);
                break;
            case MESSAGES_CIRCLE:
                count= db.update(TABLE_NAME_CIRCLE, values, where, whereArgs);
                break;
            case MESSAGE_ID:
                String segment = url.getPathSegments().get(1);
                rowId = Long.parseLong(segment);
                count = db.update(TABLE_NAME, values, ChatConstants._ID + "=" + rowId, null);
                break;
            case MESSAGE_ID_QUESTION:
                String segment_question = url.getPathSegments().get(1);
                rowId = Long.parseLong(segment_question);
                count = db.update(TABLE_NAME_QUESTION, values, ChatConstants._ID + "=" + rowId, null);
                break;
            // The image-update codes also notify their table URI, so open table cursors reload
            // with the new values. The received-state codes in the next cases do not.
            case MESSAGE_UPDATE_IMAGE:
                count= db.update(TABLE_NAME, values, where, whereArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                break;
            case MESSAGE_UPDATE_IMAGE_QUESTION:
                count= db.update(TABLE_NAME_QUESTION, values, where, whereArgs);
                getContext().getContentResolver().notifyChange(CONTENT_URI_QUESTION, null);
                break;
            case MESSAGE_UNREAD_RECEIVED:
                count= db.update(TABLE_NAME, values, where, whereArgs);
                break;
            case MESSAGE_UNREAD_RECEIVED_QUESTION:
                count= db.update(TABLE_NAME_QUESTION, values, where, whereArgs);
                break;
            // Updates every question row matching where, or every question row if where is null,
            // as SQLiteDatabase.update does for any where-based case here.
            case MESSAGE_QUESTION_PUSH_ISREAD:
                count= db.update(TABLE_NAME_QUESTION, values, where, whereArgs);
                break;
            case MESSAGE_QUESTION_PUSH_ISREAD_INFORMATION:
                count = db.update(TABLE_NAME_QUESTION_INFORMATION, values, where, whereArgs);
                break;
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + url);
        }
        // rowId stays 0 unless an item URI was matched.
        infoLog("*** notifyChange() rowId: " + rowId + " url " + url);
        // These four notifications are sent after every update, whichever table changed. The
        // message and question unread lists and counts therefore reload even when only another
        // table was written.
        getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_QUESTION, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_UNREAD_COUNT_QUESTION, null);
        return count;
    }

    /**
     * Logs through the L utility under the provider's TAG.
     */
    private static void infoLog(String data) {
        L.i(TAG, data);
    }

}
