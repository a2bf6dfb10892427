/*
 * Reads and writes the app's SQLite tables for users (busi_user), friends (busi_friends), follow
 * and fan tips (busi_friend_tips), plan reminders (busi_plan_remind), sports records (busi_sports)
 * and find entries (busi_find), all through the JumpDB helper passed into each call. Every method
 * opens its own database handle, runs its statements, copies any cursor rows into maps or beans,
 * and closes what it opened before returning, so no state is kept between calls. The active user
 * is the busi_user row with is_vail = '1': the insert and activate methods set that flag, and
 * getCurrentUser and checkIsActivate read it. Several writes replace rather than edit, deleting a
 * user's rows before inserting fresh ones.
 */
package com.syrivo.jump.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syrivo.jump.bean.FindBean;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.bean.SportsBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 数据库访问工具类
 * 
 */
public class DBTools {
	
	/**
	 * 数据库初始化
	 * @param myHelper
	 */
	public static void initDBData(JumpDB myHelper){
		// Nothing is read here; only opening the handle through the helper matters, and the handle
		// is closed at once.
		SQLiteDatabase db = myHelper.getReadableDatabase();
		db.close();
	}
	
	/**
	 * 读取数据库中所有表名
	 */
	public static List<Map> getAllTableDesc(JumpDB myHelper){
		//从默认数据库中获取表结构信息
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// sqlite_master holds one row per schema object, and the type filter keeps only tables, so
		// each result row carries one table name.
		Cursor cursor = db.rawQuery("select name from sqlite_master where type='table'", null);
		
		// Each list element is a one-entry map keyed "name"; a database with no tables gives an
		// empty list.
		List<Map> tableList = new ArrayList<Map>();
		Map tempMap = null;
		
		//在结果数据中找到'列名'对应的列下标
		int nameIndex = cursor.getColumnIndex("name");
		//将指针移动到第一行，获得每一个字段
		cursor.moveToFirst();
		
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs and
		// no row is read.
		while(!cursor.isAfterLast()){
			tempMap = new HashMap();
			tempMap.put("name", cursor.getString(nameIndex));
			tableList.add(tempMap);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		return tableList;
	}
	
	/**
	 * 插入新用户
	 * @param myHelper
	 * @param paramMap
	 */
	public static void insertNewUser(JumpDB myHelper,Map paramMap){
		// Any key missing from the map reads as null, and ContentValues stores it as SQL NULL in
		// that column.
		String userKey = (String)paramMap.get("userKey");
		String userId = (String)paramMap.get("userId");
		String userName = (String)paramMap.get("userName");
		String userPassword = (String)paramMap.get("userPassword");
		String userLastModify = (String)paramMap.get("userLastModify");
		// Only the id, key, name, password and edit date come from the caller; every profile
		// column below is filled with a fixed default value.
		SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("user_key", userKey);
        values.put("user_id", userId);
        values.put("user_name", userName);
        values.put("create_date", "");
        values.put("edit_date", userLastModify);
        values.put("password", userPassword);
        // This row is flagged active, but other rows keep their flags; checkIsActivate reports
        // false when two rows are flagged, so callers needing one active user clear the flags
        // first with clearAllUserVail.
        values.put("is_vail", "1");
        values.put("sex", "男");
        values.put("height", "170");
        values.put("weight", "65");
        values.put("brithday", "1990-01-01");
        values.put("touxiang", "");
        values.put("province", "0-北京");
        values.put("city", "0-北京");
        // user_id is the null-column hack for an empty insert; SQLiteDatabase.insert returns -1
        // instead of throwing on a constraint failure, and that result is not checked here.
        db.insert("busi_user", "user_id", values);
        
        db.close();
	}
	
	/**
	 * 将所有用户设置成无效
	 * @param myHelper
	 */
	public static void clearAllUserVail(JumpDB myHelper){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// No WHERE clause, so every user row is set inactive, leaving getCurrentUser with no row
		// to read.
		db.execSQL("update busi_user set is_vail = '0'");
		db.close();
	}
	
	/**
	 * 激活当前用户
	 * @param myHelper
	 */
	public static void activateCurrentUser(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Clearing all flags first and then setting one keeps at most one active user when user_id
		// is unique; if userId matches no row, no user is active afterwards.
		db.execSQL("update busi_user set is_vail = '0'");
		// The bind array passes userId as a parameter, so its text is never spliced into the SQL.
		db.execSQL("update busi_user set is_vail = '1' where user_id=?", new Object[]{userId});
		db.close();
	}
	
	/**
	 * 查询并获取处于激活状态的用户
	 * @param myHelper
	 * @return
	 */
	public static UserBean getCurrentUser(JumpDB myHelper){
		// Precondition: at least one row must have is_vail = '1'; with none, moveToFirst finds no
		// row and the getString calls throw, so callers check with checkIsActivate first.
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select user_key,user_id,user_name,password," +
				"edit_date,sex,height,weight,brithday,touxiang,province,city from busi_user " +
				"where is_vail = '1'", null);
		// Column indexes are looked up once by name, so the order of columns in the select list
		// does not matter.
		int userKeyIndex = cursor.getColumnIndex("user_key");
		int userIdIndex = cursor.getColumnIndex("user_id");
		int userNameIndex = cursor.getColumnIndex("user_name");
		int passwordIndex = cursor.getColumnIndex("password");
		int editDateIndex = cursor.getColumnIndex("edit_date");
		int sexIndex = cursor.getColumnIndex("sex");
		int heightIndex = cursor.getColumnIndex("height");
		int weightIndex = cursor.getColumnIndex("weight");
		int brithdayIndex = cursor.getColumnIndex("brithday");
		int touxiangIndex = cursor.getColumnIndex("touxiang");
		int provinceIndex = cursor.getColumnIndex("province");
		int cityIndex = cursor.getColumnIndex("city");
		
		// With several active rows, only the first row the cursor returns is used and the rest are
		// ignored.
		cursor.moveToFirst();
		String userKey = cursor.getString(userKeyIndex);
		String userId = cursor.getString(userIdIndex);
		String userName = cursor.getString(userNameIndex);
		String password = cursor.getString(passwordIndex);
		String editDate = cursor.getString(editDateIndex);
		String sex = cursor.getString(sexIndex);
		String height = cursor.getString(heightIndex);
		String weight = cursor.getString(weightIndex);
		String brithday = cursor.getString(brithdayIndex);
		String touxiang = cursor.getString(touxiangIndex);
		String province = cursor.getString(provinceIndex);
		String city = cursor.getString(cityIndex);
		// Every column is copied as text, including height and weight, which the bean stores as
		// strings.
		UserBean userBean = new UserBean();
		userBean.setUserKey(userKey);
		userBean.setUserId(userId);
		userBean.setUserName(userName);
		userBean.setUserPassword(password);
		userBean.setEditDate(editDate);
		userBean.setSex(sex);
		userBean.setHeight(height);
		userBean.setWeight(weight);
		userBean.setBrithday(brithday);
		userBean.setTouxiang(touxiang);
		userBean.setProvince(province);
		userBean.setCity(city);
		
		cursor.close();
		db.close();
		return userBean;
	}
	
	/**
	 * 检查是否恰好有一个用户处于激活状态
	 * @param myHelper
	 */
	public static boolean checkIsActivate(JumpDB myHelper){
		boolean result = false;
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// count(1) always yields exactly one row, so moveToFirst below always succeeds even when
		// the table is empty.
		Cursor cursor = db.rawQuery("select count(1) totalNum from busi_user where is_vail = '1'", null);
		int totalIndex = cursor.getColumnIndex("totalNum");
		cursor.moveToFirst();
		
		// True only for exactly one active row; zero rows give 0 and two flagged rows give 2, both
		// returning false.
		if(cursor.getInt(totalIndex) == 1){
			result = true;
		}
		
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * 根据用户编号检查用户信息是否存在
	 * @param myHelper
	 * @param userId
	 * @return
	 */
	public static boolean checkUserIsExist(JumpDB myHelper,String userId){
		boolean result = false;
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// String.valueOf on a null userId produces the text "null", so a null id is compared
		// against that literal rather than SQL NULL.
		Cursor cursor = db.rawQuery("select count(1) totalNum from busi_user where user_id = ?", new String[]{String.valueOf(userId)});
		int totalIndex = cursor.getColumnIndex("totalNum");
		cursor.moveToFirst();
		
		// Any positive count counts as existing, so duplicate user_id rows still return true.
		if(cursor.getInt(totalIndex) > 0){
			result = true;
		}
		
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * 查询并返回单条用户数据
	 * @param myHelper
	 * @param paramUserId
	 * @return
	 */
	public static UserBean getUserById(JumpDB myHelper,String paramUserId){
		// Precondition: a row with this user_id must exist, otherwise the getString calls after
		// moveToFirst throw; checkUserIsExist answers that first.
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// user_key is not selected, so unlike getCurrentUser this bean never has its user key set.
		Cursor cursor = db.rawQuery("select user_id,user_name,password," +
				"edit_date,sex,height,weight,brithday,touxiang,province,city from busi_user " +
				"where user_id = ?", new String[]{String.valueOf(paramUserId)});
		int userIdIndex = cursor.getColumnIndex("user_id");
		int userNameIndex = cursor.getColumnIndex("user_name");
		int passwordIndex = cursor.getColumnIndex("password");
		int editDateIndex = cursor.getColumnIndex("edit_date");
		int sexIndex = cursor.getColumnIndex("sex");
		int heightIndex = cursor.getColumnIndex("height");
		int weightIndex = cursor.getColumnIndex("weight");
		int brithdayIndex = cursor.getColumnIndex("brithday");
		int touxiangIndex = cursor.getColumnIndex("touxiang");
		int provinceIndex = cursor.getColumnIndex("province");
		int cityIndex = cursor.getColumnIndex("city");
		
		cursor.moveToFirst();
		String userId = cursor.getString(userIdIndex);
		String userName = cursor.getString(userNameIndex);
		String password = cursor.getString(passwordIndex);
		String editDate = cursor.getString(editDateIndex);
		String sex = cursor.getString(sexIndex);
		String height = cursor.getString(heightIndex);
		String weight = cursor.getString(weightIndex);
		String brithday = cursor.getString(brithdayIndex);
		String touxiang = cursor.getString(touxiangIndex);
		String province = cursor.getString(provinceIndex);
		String city = cursor.getString(cityIndex);
		UserBean userBean = new UserBean();
		userBean.setUserId(userId);
		userBean.setUserName(userName);
		userBean.setUserPassword(password);
		userBean.setEditDate(editDate);
		userBean.setSex(sex);
		userBean.setHeight(height);
		userBean.setWeight(weight);
		userBean.setBrithday(brithday);
		userBean.setTouxiang(touxiang);
		userBean.setProvince(province);
		userBean.setCity(city);
		
		cursor.close();
		db.close();
		return userBean;
	}
	
	/**
	 * 将新获得的用户信息插入到数据库中
	 * @param myHelper
	 * @param paramMap
	 */
	public static void insertUserMain(JumpDB myHelper,Map paramMap){
		// The map keys differ from insertNewUser: the password comes from "password", not
		// "userPassword", and the birthday from "birthDay".
		String userKey = (String)paramMap.get("userKey");
		String userId = (String)paramMap.get("userId");
		String userName = (String)paramMap.get("userName");
		String sex = (String)paramMap.get("sex");
		String birthDay = (String)paramMap.get("birthDay");
		String province = (String)paramMap.get("province");
		String city = (String)paramMap.get("city");
		String userLastModify = (String)paramMap.get("userLastModify");
		String touxiang =(String) paramMap.get("touxiang");
		String password = (String)paramMap.get("password");
		String height = (String)paramMap.get("height");
		String weight = (String)paramMap.get("weight");
		
		SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("user_key", userKey);
        values.put("user_id", userId);
        values.put("user_name", userName);
        values.put("create_date", "");
        values.put("edit_date", userLastModify);
        values.put("password", password);
        // Like insertNewUser, this marks the new row active without clearing flags on other rows.
        values.put("is_vail", "1");
        values.put("sex", sex);
        values.put("height", height);
        values.put("weight", weight);
        values.put("brithday", birthDay);
        values.put("touxiang", touxiang);
        values.put("province", province);
        values.put("city", city);
        // No existence check is made, so calling this for a user_id already stored adds a second
        // row unless the table's schema rejects it.
        db.insert("busi_user", "user_id", values);
        
        db.close();
	}
	
	/**
	 * 根据用户编号更新用户昵称和最新更新时间
	 * @param myHelper
	 * @param userId
	 * @param userName
	 * @param lastModify
	 */
	public static void updateUserName(JumpDB myHelper,String userId,String userName,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Parameters bind in order name, edit date, id; changing the SQL column order means
		// reordering the array to match.
		db.execSQL("update busi_user set user_name =?,edit_date=? where user_id =?", new Object[]{userName, lastModify, userId});
		db.close();
	}

	/**
	 * 根据用户编号更新用户登录密码
	 * @param myHelper
	 * @param userId
	 * @param userPassword
	 */
	public static void updateUserPassword(JumpDB myHelper,String userId,String userPassword){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Unlike the other single-field updates, this one leaves edit_date unchanged.
		db.execSQL("update busi_user set password =? where user_id =?", new Object[]{userPassword, userId});
		db.close();
	}
	
	/**
	 * 根据用户编号更新用户性别
	 * @param myHelper
	 * @param userId
	 * @param sex
	 * @param lastModify
	 */
	public static void updateUserSex(JumpDB myHelper,String userId,String sex,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		db.execSQL("update busi_user set sex =?,edit_date=? where user_id =?", new Object[]{sex, lastModify, userId});
		db.close();
	}
	
	/**
	 * 根据用户编号更新用户身高
	 * @param myHelper
	 * @param userId
	 * @param height
	 * @param lastModify
	 */
	public static void updateUserHeight(JumpDB myHelper,String userId,String height,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		db.execSQL("update busi_user set height =?,edit_date=? where user_id =?", new Object[]{height, lastModify, userId});
		db.close();
	}
	
	/**
	 * 根据用户编号更新用户体重
	 * @param myHelper
	 * @param userId
	 * @param weight
	 * @param lastModify
	 */
	public static void updateUserWeight(JumpDB myHelper,String userId,String weight,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		db.execSQL("update busi_user set weight =?,edit_date=? where user_id =?", new Object[]{weight, lastModify, userId});
		db.close();
	}
	
	/**
	 * 根据用户编号更新用户生日
	 * @param myHelper
	 * @param userId
	 * @param birthDay
	 * @param lastModify
	 */
	public static void updateUserBirthDay(JumpDB myHelper,String userId,String birthDay,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		db.execSQL("update busi_user set brithday =?,edit_date=? where user_id =?", new Object[]{birthDay, lastModify, userId});
		db.close();
	}

	/**
	 * 根据用户编号更新用户所在省份和城市
	 * @param myHelper
	 * @param userId
	 * @param province
	 * @param city
	 * @param lastModify
	 */
	public static void updateUserPC(JumpDB myHelper,String userId,String province,
			String city,String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Four parameters bind in order province, city, edit date, id.
		db.execSQL("update busi_user set province =?,city=?,edit_date=? where user_id =?", new Object[]{province, city, lastModify, userId});
		db.close();
	}

	/**
	 * 更新用户头像
	 * @param myHelper
	 * @param userId
	 * @param touxiangPath
	 * @param lastModify
	 */
	public static void updateUserTouxiang(JumpDB myHelper,String userId,String touxiangPath,
			String lastModify){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		db.execSQL("update busi_user set touxiang =?,edit_date=? where user_id =?", new Object[]{touxiangPath, lastModify, userId});
		db.close();
	}
	
	/**
	 * 更新用户的性别、生日、省市、头像、身高、体重和最新更新时间
	 * @param myHelper
	 * @param paramMap
	 */
	public static void updateUserAll(JumpDB myHelper,Map paramMap){
		String userId = (String)paramMap.get("userId");
		String sex = (String)paramMap.get("sex");
		String birthDay = (String)paramMap.get("birthDay");
		String province = (String)paramMap.get("province");
		String city = (String)paramMap.get("city");
		String touxiang =(String) paramMap.get("touxiang");
		String userLastModify = (String)paramMap.get("userLastModify");
		String height = (String)paramMap.get("height");
		String weight = (String)paramMap.get("weight");
		// A missing avatar is stored as an empty string, while any other missing field in this map
		// is bound as SQL NULL.
		if(touxiang == null){
			touxiang="";
		}
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // Nine bind values match the nine placeholders in order; user_name is not touched here,
        // which is what separates this method from updateUserMain.
        db.execSQL("update busi_user set sex=?,brithday=?,province=?,city=?,touxiang=?,edit_date=?,height=?," +
        		"weight=? where user_id=?", new Object[]{sex, birthDay, province, city, touxiang, userLastModify, height, weight, userId});
        db.close();
	}
	
	/**
	 * 更新用户的昵称、性别、生日、头像、省市、身高、体重和最新更新时间
	 * @param myHelper
	 * @param paramMap
	 */
	public static void updateUserMain(JumpDB myHelper,Map paramMap){
		String userId = (String)paramMap.get("userId");
		String userName = (String)paramMap.get("userName");
		
		String sex = (String)paramMap.get("sex");
		String birthDay = (String)paramMap.get("birthDay");
		String province = (String)paramMap.get("province");
		String city = (String)paramMap.get("city");
		String userLastModify = (String)paramMap.get("userLastModify");
		String touxiang =(String) paramMap.get("touxiang");
		String height = (String)paramMap.get("height");
		String weight = (String)paramMap.get("weight");
		// Unlike updateUserAll, a null touxiang is bound as NULL rather than an empty string, and
		// user_name is written as well.
		SQLiteDatabase db = myHelper.getWritableDatabase();
        db.execSQL("update busi_user set sex=?,brithday=?,user_name=?,touxiang=?,province=?,city=?,edit_date=?,height=?,weight=? where user_id=?",
        		new Object[]{sex, birthDay, userName, touxiang, province, city, userLastModify, height, weight, userId});
        db.close();
	}
	
	/**
	 * 插入用户好友信息
	 * @param myHelper
	 * @param paramMap
	 */
	public static void insertFriendInfo(JumpDB myHelper,Map paramMap){
		// The owner id and all friend fields come from the map; a missing key becomes SQL NULL.
		String userId = (String)paramMap.get("userId");
		String friendKey = (String)paramMap.get("friendKey");
		String friendId = (String)paramMap.get("friendId");
		String friendName = (String)paramMap.get("friendName");
		String friendTouxiang = (String)paramMap.get("friendTouxiang");
		String lastModify = (String)paramMap.get("lastModify");
		SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("user_id", userId);
        values.put("user_friend_key", friendKey);
        values.put("user_friend_id", friendId);
        values.put("user_friend_name", friendName);
        values.put("user_friend_touxiang", friendTouxiang);
        values.put("user_friend_edit_date", lastModify);
        // No duplicate check is made, so adding the same friend twice can produce two rows, and
        // getFriendKeyById then returns whichever comes first.
        db.insert("busi_friends", "user_id", values);
        
        db.close();
	}
	
	/**
	 * 删除好友信息
	 * @param myHelper
	 * @param userId
	 * @param friendId
	 */
	public static void deleteFriendInfo(JumpDB myHelper,String userId,String friendId){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // Both conditions must match, so this removes the friend only from that user's list; other
        // users who list the same friend keep theirs.
        db.execSQL(" delete from busi_friends where user_id=? and user_friend_id =? ", new Object[]{userId, friendId});
        db.close();
	}
	
	/**
	 * 先删除用户编号为puserId的好友信息，再批量插入好友信息
	 * @param myHelper
	 * @param paramMapList
	 * @param puserId
	 */
	public static void batchInsertFriendInfo(JumpDB myHelper,List<Map> paramMapList,String puserId){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Every friend row of puserId is removed before any insert, so an empty list leaves that
		// user with no friends.
		db.execSQL(" delete from busi_friends where user_id=? ", new Object[]{puserId});
		for(int i=0;i<paramMapList.size();i++){
			Map paramMap = paramMapList.get(i);
			
			// The stored owner comes from each map's userId, not from puserId, so the two must
			// agree for the new rows to replace the ones just deleted.
			String userId = (String)paramMap.get("userId");
			String friendKey = (String)paramMap.get("friendKey");
			String friendId = (String)paramMap.get("friendId");
			String friendName = (String)paramMap.get("friendName");
			String friendTouxiang = (String)paramMap.get("friendTouxiang");
			String lastModify = (String)paramMap.get("lastModify");
			
			ContentValues values=new ContentValues();
	        values.put("user_id", userId);
	        values.put("user_friend_key", friendKey);
	        values.put("user_friend_id", friendId);
	        values.put("user_friend_name", friendName);
	        values.put("user_friend_touxiang", friendTouxiang);
	        values.put("user_friend_edit_date", lastModify);
	        // Each row is inserted with its own call and the list's order is kept only as
	        // insertion order.
	        db.insert("busi_friends", "user_id", values);
		}
		db.close();
	}
	
	/**
	 * 根据好友编号查找好友、关注KEY字段信息，如果找不到则返回null。
	 * @param myHelper
	 * @return
	 */
	public static String getFriendKeyById(JumpDB myHelper,String userId,String friendId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(" select user_friend_key from busi_friends where user_id=? and " +
				"user_friend_id=? ", new String[]{String.valueOf(userId), String.valueOf(friendId)});
		int friendKeyIndex = cursor.getColumnIndex("user_friend_key");
		String friendKey = null;
		// moveToFirst returns false when no row matches, which leaves friendKey null as the
		// result.
		if(cursor.moveToFirst()){
			friendKey = cursor.getString(friendKeyIndex);
		}
		cursor.close();
		db.close();
		return friendKey;
	}
	
	/**
	 * 根据用户编号查找好友、关注资料列表
	 * @param myHelper
	 * @return
	 */
	public static List<FriendBean> getFriendListById(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select user_friend_id,user_friend_name,"
				+ "user_friend_touxiang,user_friend_edit_date from busi_friends where user_id=?", new String[]{String.valueOf(userId)});
		
		List<FriendBean> friendList = new ArrayList<FriendBean>();
		FriendBean vo = null;
		
		// Indexes are resolved once outside the loop and reused for each row.
		int idIndex = cursor.getColumnIndex("user_friend_id");
		int nameIndex = cursor.getColumnIndex("user_friend_name");
		int touxiangIndex = cursor.getColumnIndex("user_friend_touxiang");
		int editDateIndex = cursor.getColumnIndex("user_friend_edit_date");
		
		// The friend key column is not selected, so the returned beans carry id, name, avatar and
		// edit date only.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			vo = new FriendBean();
			vo.setFriendId(cursor.getString(idIndex));
			vo.setFriendName(cursor.getString(nameIndex));
			vo.setFriendTouxiang(cursor.getString(touxiangIndex));
			vo.setFriendEditDate(cursor.getString(editDateIndex));
			
			friendList.add(vo);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		
		return friendList;
	}
	
	/**
	 * 更新好友头像路径
	 * @param myHelper
	 * @param userId
	 * @param friendId
	 * @param touxiangPath
	 */
	public synchronized static void updateFriendTouxiang(JumpDB myHelper,String userId,String friendId,String touxiangPath){
		// static synchronized locks on the DBTools class, so this excludes only the other
		// synchronized methods here (updateSportsInfo and updateFindTitleUrl), not the
		// unsynchronized ones.
		SQLiteDatabase db = myHelper.getWritableDatabase();
        db.execSQL("update busi_friends set user_friend_touxiang =? where user_id =? and user_friend_id=?", new Object[]{touxiangPath, userId, friendId});
        db.close();
	}
	
	/**
	 * 更新TIP头像地址
	 * @param myHelper
	 * @param userId
	 * @param friendId
	 * @param touxiangPath
	 */
	public static void updateTipTouxiang(JumpDB myHelper,String userId,String friendId,String touxiangPath){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // Writes the touxiang column of busi_friend_tips, which insertTipsInfo fills with an empty
        // string when the tip row is created.
        db.execSQL("update busi_friend_tips set touxiang =? where user_id =? and user_friend_id=?", new Object[]{touxiangPath, userId, friendId});
        db.close();
	}
	
	/**
	 * 用于添加将他人添加为自己关注/粉丝。
	 * @param myHelper
	 * @param paramMap
	 */
	public static void insertTipsInfo(JumpDB myHelper,Map paramMap){
		String userId = (String)paramMap.get("userId");
		String friendId = (String)paramMap.get("friendId");
		String friendName = (String)paramMap.get("friendName");
		String status = (String)paramMap.get("status");
		String editDate = (String)paramMap.get("editDate");
		
		SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("user_id", userId);
        values.put("user_friend_id", friendId);
        values.put("user_friend_name", friendName);
        values.put("status", status);
        // The avatar starts empty and is filled in later through updateTipTouxiang.
        values.put("touxiang", "");
        values.put("edit_date", editDate);
        db.insert("busi_friend_tips", "user_id", values);
        
        db.close();
	}
	
	/**
	 * 检查该用户是否存在状态为1的提示记录，并返回存在与否
	 * @param myHelper
	 * @return
	 */
	public static boolean checkTipsIsExist(JumpDB myHelper,String userId){
		boolean result = false;
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// Only rows whose status is exactly the text '1' are counted; other status values are
		// ignored.
		Cursor cursor = db.rawQuery("select count(1) totalNum from busi_friend_tips where user_id = ? and status='1'", new String[]{String.valueOf(userId)});
		int totalIndex = cursor.getColumnIndex("totalNum");
		cursor.moveToFirst();
		
		if(cursor.getInt(totalIndex) > 0){
			result = true;
		}
		
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * 根据用户编号获取关注、粉丝列表
	 * @param myHelper
	 * @return
	 */
	public static List<FriendBean> getTipsListById(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// Sorting is on the stored edit_date values, so newest-first holds only when they are
		// zero-padded, year-first text that sorts lexically.
		Cursor cursor = db.rawQuery("select user_friend_id,user_friend_name,status,touxiang from busi_friend_tips " +
				"where user_id=? order by edit_date desc", new String[]{String.valueOf(userId)});
		
		List<FriendBean> friendList = new ArrayList<FriendBean>();
		FriendBean vo = null;
		
		int idIndex = cursor.getColumnIndex("user_friend_id");
		int nameIndex = cursor.getColumnIndex("user_friend_name");
		int statusIndex = cursor.getColumnIndex("status");
		int touxiangIndex = cursor.getColumnIndex("touxiang");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			vo = new FriendBean();
			vo.setFriendId(cursor.getString(idIndex));
			vo.setFriendName(cursor.getString(nameIndex));
			// Status is copied into the bean as text, the same value checkTipsIsExist tests
			// against '1'.
			vo.setStatus(cursor.getString(statusIndex));
			vo.setFriendTouxiang(cursor.getString(touxiangIndex));
			
			friendList.add(vo);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		
		return friendList;
	}
	
	/**
	 * 更新TIP状态
	 * @param myHelper
	 * @param userId
	 * @param friendId
	 * @param status
	 */
	public static void updateTipStatus(JumpDB myHelper,String userId,String friendId,String status){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // Matches on both user and friend, so every tip row for that pair gets the new status.
        db.execSQL("update busi_friend_tips set status =? where user_id =? and user_friend_id=?", new Object[]{status, userId, friendId});
        db.close();
	}
	
	/**
	 * 删除TIP列表中的所有提示
	 * @param myHelper
	 */
	public static void deleteTipList(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // Removes all tips of this user whatever their status, after which checkTipsIsExist
        // returns false.
        db.execSQL("delete from busi_friend_tips where user_id =?", new Object[]{userId});
        db.close();
	}
	
	/**
	 * 在plan_remind表中插入一条数据记录。
	 * @param myHelper
	 * @param paramMap
	 */
	public static void insertPlanRemind(JumpDB myHelper,Map paramMap){
		 String userId = (String)paramMap.get("userId");
		 String remindDate = (String)paramMap.get("remindDate");
		 String remindTime  = (String)paramMap.get("remindTime");
		 String editDate  = (String)paramMap.get("editDate");
	     // No earlier row is deleted here, so repeated calls can leave several reminder rows;
	     // updatePlanRemind keeps it to one.
	     SQLiteDatabase db = myHelper.getWritableDatabase();
	     ContentValues values=new ContentValues();
	     values.put("user_id", userId);
	     values.put("remind_date", remindDate);
	     values.put("remind_time", remindTime);
	     values.put("edit_date", editDate);
	     db.insert("busi_plan_remind", "user_id", values);
	     db.close();
	}
	
	/**
	 * 删除指定用户编号为userId的提醒计划信息
	 * @param myHelper
	 * @param userId
	 */
	public static void deletePlanRemind(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        db.execSQL(" delete from busi_plan_remind where user_id =? ", new Object[]{userId});
        db.close();
	}
	
	/**
	 * 更新指定用户编号为userId的提醒计划信息
	 * @param myHelper
	 * @param paramMap
	 */
	public static void updatePlanRemind(JumpDB myHelper,Map paramMap){
		String userId = (String)paramMap.get("userId");
		String remindDate = (String)paramMap.get("remindDate");
		String remindTime = (String)paramMap.get("remindTime");
		String editDate = (String)paramMap.get("editDate");
		
		SQLiteDatabase db = myHelper.getWritableDatabase();
	    // Deleting the user's reminders before the insert keeps one row per user, which
	    // getUserRemindTimesById and getUserRemindEditDate rely on when they read only the first
	    // row.
	    db.execSQL(" delete from busi_plan_remind where user_id =? ", new Object[]{userId});
		ContentValues values=new ContentValues();
	    values.put("user_id", userId);
	    values.put("remind_date", remindDate);
	    values.put("remind_time", remindTime);
	    values.put("edit_date", editDate);
	    db.insert("busi_plan_remind", "user_id", values);
	    db.close();
	}
	
	/**
	 * 根据userId获取提醒时间。
	 * 如果找不到则返回null;否则返回Map对象。
	 * @param myHelper
	 * @param userId
	 * @return
	 */
	public static Map getUserRemindTimesById(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(" select remind_date,remind_time from busi_plan_remind where user_id =? ", new String[]{String.valueOf(userId)});
		int remindDateIndex = cursor.getColumnIndex("remind_date");
		int remindTimeIndex = cursor.getColumnIndex("remind_time");
		String remindDate = null;
		String remindTime = null;
		Map resultMap = null;
		// The map is created only when a row exists, so null means no reminder is set, and an
		// empty map is never returned.
		if(cursor.moveToFirst()){
			remindDate = cursor.getString(remindDateIndex);
			remindTime = cursor.getString(remindTimeIndex);
			resultMap = new HashMap();
			resultMap.put("remindDate", remindDate);
			resultMap.put("remindTime", remindTime);
		}
		cursor.close();
		db.close();
		
		return resultMap;
	}
	
	/**
	 * 根据用户编号获取设置的提醒信息中的最新编辑时间，如果不存在则返回null。
	 * @param myHelper
	 * @param userId
	 * @return
	 */
	public static String getUserRemindEditDate(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(" select edit_date from busi_plan_remind where user_id =? ", new String[]{String.valueOf(userId)});
		int editDateIndex = cursor.getColumnIndex("edit_date");
		String editDate = null;
		// Returns the first row's edit_date, or null when the user has no reminder.
		if(cursor.moveToFirst()){
			editDate = cursor.getString(editDateIndex);
		}
		cursor.close();
		db.close();
		
		return editDate;
	}
	
	/**
	 * 获取指定用户编号的最后运动数据日期，如果无则返回Null
	 * @param myHelper
	 * @param userId
	 * @return
	 */
	public static String getLastSportsDate(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// Rows whose create_date equals the literal '无数据' are skipped; the newest date comes first
		// only when dates are stored as zero-padded, year-first text.
		Cursor cursor = db.rawQuery(" select create_date from busi_sports where create_date !='无数据' and " +
				"user_id = ? order by create_date desc ", new String[]{String.valueOf(userId)});
		int cDateIndex = cursor.getColumnIndex("create_date");
		String createDate = null;
		// Only the first row, the largest create_date, is taken.
		if(cursor.moveToFirst()){
			createDate = cursor.getString(cDateIndex);
		}
		
		cursor.close();
		db.close();
		return createDate;
	}
	
	/**
	 * 查询某用户指定日期的运动情况
	 * @param myHelper
	 * @param userId
	 * @param queryDate
	 * @return
	 */
	public static List<SportsBean> getSportsByUserId(JumpDB myHelper,String userId,String queryDate){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// create_date must equal queryDate exactly, so the query string must use the same format
		// that insertSportsInfo writes, yyyy-MM-dd.
		Cursor cursor = db.rawQuery(" select key,jump_num,calori,jump_start_time,jump_end_time,create_time,create_date " +
				"from busi_sports where user_id=? and create_date=? ", new String[]{String.valueOf(userId), String.valueOf(queryDate)});
		
		List<SportsBean> sportsList = new ArrayList<SportsBean>();
		SportsBean vo = null;
		
		int keyIndex = cursor.getColumnIndex("key");
		int jumpNumIndex = cursor.getColumnIndex("jump_num");
		int caloriIndex = cursor.getColumnIndex("calori");
		int sTimeIndex = cursor.getColumnIndex("jump_start_time");
		int eTimeIndex = cursor.getColumnIndex("jump_end_time");
		int createTimeIndex = cursor.getColumnIndex("create_time");
		int createDateIndex = cursor.getColumnIndex("create_date");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			vo = new SportsBean();
			vo.setKey(cursor.getString(keyIndex));
			// jump_num and calori are read as integers; a NULL there reads as 0.
			vo.setJumpNum(cursor.getInt(jumpNumIndex));
			vo.setCalori(cursor.getInt(caloriIndex));
			vo.setJumpStartTime(cursor.getString(sTimeIndex));
			vo.setJumpEndTime(cursor.getString(eTimeIndex));
			vo.setCreateDate(cursor.getString(createDateIndex));
			// jump_type is not selected in this query, so these beans never have a jump type set.
			vo.setCreateTime(cursor.getString(createTimeIndex));
			sportsList.add(vo);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		return sportsList;
	}
	
	/**
	 * 先删除当前(用户编号为userId)用户的运动数据，
	 * 然后再插入一次
	 * @param myHelper
	 * @param paramMap
	 */
	public synchronized static void updateSportsInfo(JumpDB myHelper,Map paramMap){
		String userId = (String)paramMap.get("userId");
		// jumpNum and calori arrive as strings and are parsed below; a null or non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		String jumpNum = (String)paramMap.get("jumpNum");
		String calori = (String)paramMap.get("calori");
		String todayDate = (String)paramMap.get("todayDate");
		Log.i("test", "@@@@插"+todayDate);
		SQLiteDatabase db = myHelper.getWritableDatabase();
		
		// This deletes all of the user's sports rows for every date, not just todayDate's, so
		// afterwards the user has exactly one row.
		db.execSQL(" delete from busi_sports where user_id =? ", new Object[]{userId});
		
        ContentValues values=new ContentValues();
        // The empty key marks the row as not to be uploaded, since getNoUpLoadSportsByUserId
        // selects only rows with a non-empty key.
        values.put("key", "");
        values.put("user_id", userId);
        values.put("jump_type", "");
        // For example, jumpNum "120" and calori "35" store integers 120 and 35 in one row dated
        // todayDate.
        values.put("jump_num", Integer.valueOf(jumpNum));
        values.put("calori", Integer.valueOf(calori));
        values.put("jump_start_time", "");
        values.put("jump_end_time", "");
        values.put("create_time", "");
        values.put("create_date", todayDate);
        db.insert("busi_sports", "user_id", values);
        
        db.close();
	}
	
	
	/**
	 * 获取某用户还未与服务器同步的运动数据(key编号字段不为空)
	 * @param myHelper
	 * @param userId
	 * @return
	 */
	public static List<SportsBean> getNoUpLoadSportsByUserId(JumpDB myHelper,String userId){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// key != '' also drops rows whose key is NULL, because comparing NULL yields NULL, which
		// the WHERE clause treats as false.
		Cursor cursor = db.rawQuery(" select key,jump_type,jump_num,calori,jump_start_time,jump_end_time,create_time,create_date " +
				"from busi_sports where user_id=? and key !='' ", new String[]{String.valueOf(userId)});
		
		List<SportsBean> sportsList = new ArrayList<SportsBean>();
		SportsBean vo = null;
		
		int keyIndex = cursor.getColumnIndex("key");
		int jumpTypeIndex = cursor.getColumnIndex("jump_type");
		int jumpNumIndex = cursor.getColumnIndex("jump_num");
		int caloriIndex = cursor.getColumnIndex("calori");
		int sTimeIndex = cursor.getColumnIndex("jump_start_time");
		int eTimeIndex = cursor.getColumnIndex("jump_end_time");
		int createTimeIndex = cursor.getColumnIndex("create_time");
		int createDateIndex = cursor.getColumnIndex("create_date");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			vo = new SportsBean();
			vo.setKey(cursor.getString(keyIndex));
			// Unlike getSportsByUserId, this query selects jump_type, so these beans carry it.
			vo.setJumpType(cursor.getString(jumpTypeIndex));
			vo.setJumpNum(cursor.getInt(jumpNumIndex));
			vo.setCalori(cursor.getInt(caloriIndex));
			vo.setJumpStartTime(cursor.getString(sTimeIndex));
			vo.setJumpEndTime(cursor.getString(eTimeIndex));
			vo.setCreateDate(cursor.getString(createDateIndex));
			vo.setCreateTime(cursor.getString(createTimeIndex));
			sportsList.add(vo);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		return sportsList;
	}
	
	/**
	 * 记录运动信息,一般用于每次运动过后插入一条运动信息
	 * @param myHelper
	 * @param sb
	 */
	public static void insertSportsInfo(JumpDB myHelper,SportsBean sb){
		// The formatter is local to this call and uses the device's default time zone.
		DateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SQLiteDatabase db = myHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        // Key, user, type, counts and times come from the bean; any date the bean holds is ignored
        // here.
        values.put("key", sb.getKey());
        values.put("user_id", sb.getUserId());
        values.put("jump_type", sb.getJumpType());
        values.put("jump_num", sb.getJumpNum());
        values.put("calori", sb.getCalori());
        values.put("jump_start_time", sb.getJumpStartTime());
        values.put("jump_end_time", sb.getJumpEndTime());
        values.put("create_time", "");
        // create_date is stamped with the current day in yyyy-MM-dd form, the same format
        // getSportsByUserId matches against.
        values.put("create_date", sdfDate.format(new Date()));
        db.insert("busi_sports", "user_id", values);
        
        db.close();
	}
	
	/**
	 * 先清空发现页面信息，再批量插入
	 * @param myHelper
	 * @param findsListArray
	 */
	public static void batchInsertFindInfo(JumpDB myHelper,JSONArray findsListArray){
		SQLiteDatabase db = myHelper.getWritableDatabase();
		// Every find row is removed whatever its owner, so after this the table holds only the
		// rows from this array.
		db.execSQL(" delete from busi_find ");
		JSONObject paramObject;
		ContentValues values;
		for(int i=0;i<findsListArray.size();i++){
			// Each element must be a JSON object, or the cast throws ClassCastException.
			paramObject = (JSONObject)findsListArray.get(i);
	        values=new ContentValues();
	        // json-lib's getString throws when a key is absent, so each object needs all ten keys
	        // read here.
	        values.put("key", paramObject.getString("key"));
	        values.put("title", paramObject.getString("title"));
	        values.put("hind", paramObject.getString("hind"));
	        values.put("srcfrom", paramObject.getString("srcfrom"));
	        values.put("type", paramObject.getString("type"));
	        values.put("zan", paramObject.getString("zan"));
	        values.put("backmsg", paramObject.getString("backmsg"));
	        // The title picture starts empty and is filled in later by updateFindTitleUrl, matched
	        // on key.
	        values.put("titlepic", "");
	        values.put("url", paramObject.getString("url"));
	        // The JSON field is named createdate while the column is create_date.
	        values.put("create_date", paramObject.getString("createdate"));
	        values.put("urltype", paramObject.getString("urltype"));
	        values.put("other1", "");
	        db.insert("busi_find", "key", values);
		}
        db.close();
	}
	
	/**
	 * 更新发现列表图片地址
	 * @param myHelper
	 * @param titleId
	 * @param titlePicUrl
	 */
	public synchronized static void updateFindTitleUrl(JumpDB myHelper,String titleId,String titlePicUrl){
		SQLiteDatabase db = myHelper.getWritableDatabase();
        // titleId is compared with the key column, the same value batchInsertFindInfo copied from
        // each object's "key".
        db.execSQL("update busi_find set titlepic =? where key=?", new Object[]{titlePicUrl, titleId});
        db.close();
	}
	
	/**
	 * 获取所有的发现信息
	 * @param myHelper
	 * @return
	 */
	public static List<FindBean> getFindsList(JumpDB myHelper){
		SQLiteDatabase db = myHelper.getReadableDatabase();
		// Newest first only when create_date values are stored as lexically sortable text.
		Cursor cursor = db.rawQuery("select key,title,hind,srcfrom,type," +
				"zan,backmsg,titlepic,url,create_date,urltype " +
				"from busi_find order by create_date desc", null);
		
		List<FindBean> findList = new ArrayList<FindBean>();
		FindBean vo = null;
		
		int idIndex = cursor.getColumnIndex("key");
		int titleIndex = cursor.getColumnIndex("title");
		int hindIndex = cursor.getColumnIndex("hind");
		int srcfromIndex = cursor.getColumnIndex("srcfrom");
		int typeIndex = cursor.getColumnIndex("type");
		int zanIndex = cursor.getColumnIndex("zan");
		int backmsgIndex = cursor.getColumnIndex("backmsg");
		int titlepicIndex = cursor.getColumnIndex("titlepic");
		int urlIndex = cursor.getColumnIndex("url");
		int dateIndex = cursor.getColumnIndex("create_date");
		int urltypeIndex = cursor.getColumnIndex("urltype");
		
		// An empty table gives an empty list, because the loop never runs when isAfterLast is
		// already true.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			vo = new FindBean();
			vo.setKey(cursor.getString(idIndex));
			vo.setTitle(cursor.getString(titleIndex));
			vo.setHind(cursor.getString(hindIndex));
			vo.setSrcfrom(cursor.getString(srcfromIndex));
			vo.setType(cursor.getString(typeIndex));
			vo.setZan(cursor.getString(zanIndex));
			vo.setBackmsg(cursor.getString(backmsgIndex));
			vo.setTitlepic(cursor.getString(titlepicIndex));
			vo.setUrl(cursor.getString(urlIndex));
			vo.setCreate_date(cursor.getString(dateIndex));
			vo.setUrltype(cursor.getString(urltypeIndex));
			findList.add(vo);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return findList;
	}
	
}
