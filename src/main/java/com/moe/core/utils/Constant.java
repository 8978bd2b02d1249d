/*
 * Fixed values shared across the app: a click interval of 1000, integer request codes, string keys
 * for values passed between screens, and keys for stored preferences. None of it has logic; every
 * member is a compile-time constant.
 */
package com.moe.core.utils;

/**
 *
 * @Description: 常量
 *
 */
public class Constant {
	/**
	 * 单击快速点击时间间隔
	 */
	public static final int CLICK_DELAY = 1000;
	
	/**
	 * 掩码
	 */
	private static final int MASK = 0x0001;



	/**
	 * Codes run one after another from 1000 to 1015, one value each, so a result handler can tell
	 * them apart; a new code needs the next unused number to stay distinct.
	 */
	public static class RequestKey {
		public static final int R_KEY_REGISTER = 1000;
		public static final int R_KEY_FORGET_PASSWORD = 1001;
		public static final int R_KEY_EDIT_PEOFILE = 1002;
		public static final int R_KEY_EDIT_UPDATE_NICK_NAME = 1003;
		public static final int R_KEY_EDIT_GROUP_NAME = 1004;
		public static final int R_KEY_EDIT_GROUP_ANNOUNCE = 1005;
		public static final int R_KEY_EDIT_MEMBER = 1006;
		public static final int R_KEY_EDIT_GROUP_ALIAS = 1007;
		public static final int R_KEY_EDIT_FRIEND_REMARK_NAME = 1008;
		public static final int R_KEY_EDIT_GROUP_REMARK_NAME = 1009;
		public static final int R_KEY_SCAN_CODE = 1010;
		public static final int R_KEY_SELECT_MEMBER_ID = 1011;
		public static final int R_KEY_SELECT_IMAGE = 1012;
		public static final int R_KEY_SELECT_VEDIO = 1013;
		public static final int R_KEY_SET_PAY_PW = 1014;
		public static final int R_KEY_RESET_PAY_PW = 1015;
	}
	
	/**
	 * Each key string must match exactly on the sending and the reading side. Most keys are short
	 * names, but I_KEY_GROUP_CHAT_HISTORY_RELOAD uses its own constant name as its key.
	 */
	public static class IntentKey {
		public static final String I_KEY_USER = "user";
		public static final String I_KEY_U_NAME = "name";
		public static final String I_KEY_U_ID = "uid";
		public static final String I_KEY_WX_OPEN_ID = "openid";
		public static final String I_KEY_GROUP_MEMBER_LIST = "groupMemberList";
		public static final String I_KEY_SELECT_MEMBER = "selectMember";
		public static final String I_KEY_GROUP_NAME = "groupName";
		public static final String I_KEY_GROUP_ID = "group_id";
		public static final String I_KEY_GROUP_IS_MASTER = "isMaster";
		public static final String I_KEY_GROUP_ANNOUNCE = "announce";
		public static final String I_KEY_GROUP_IMG = "image";
		public static final String I_KEY_GROUP_CHAT_HISTORY_RELOAD = "I_KEY_GROUP_CHAT_HISTORY_RELOAD";
		public static final String I_KEY_GROUP_ROOM_RE_START = "groupRoomReIn";
		public static final String I_KEY_MEDIA_TYPE = "media_type";
		public static final String I_KEY_ROOM_TYPE = "room_type";
		public static final String I_KEY_ROOM_ID = "room_id";

	}
	
	/**
	 * Several keys come in pairs, a KEY_ name and an SP_ name with different strings, such as
	 * KEY_SKU_ID and SP_SKU_ID, so the two in a pair are not interchangeable.
	 */
	public static class ShareKey {
		/**login*/
		public static final String SP_KEY_FIRST_LOGIN = "sp_key_first_login";
		public static final String KEY_IS_FIRST_DETAIL = "isFirst_detail";
		public static final String KEY_SKU_ID = "sku_id";
		public static final String SP_SKU_ID = "sp_sku_id";
		public static final String KEY_RED_POINT = "point_red";
		public static final String SP_RED_POINT = "red_point";
		public static final String KEY_ISLAUNCHER = "island";
		public static final String SP_KEY_LAUNCHER = "launcher";

		/**Debug mode*/
		public static final String HOST_NAME = "host_name";
		/**
		 * The key string is spelled as it stands and must stay that way to read values already
		 * saved under it.
		 */
		public static final String SP_KEY_DEBUG_ENVIROMENT_HOST_NAME = "debug_enviroment";
	}


}
