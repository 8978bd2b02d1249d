package com.moe.www.dao;

/**
 * The room (chat) open on screen: its id ("" when none) and type.
 */
public class MoeRoomDao {
    public static final int ROOM_TYPE_PERSONAL = 1;
    public static final int ROOM_TYPE_GROUP = 2;

    private static volatile String currentRoomID = "";
    private static volatile int currentRoomType;

    public static String getCurrentRoomID() {
        return currentRoomID;
    }

    public static void setCurrentRoomID(String roomID) {
        currentRoomID = roomID;
    }

    public static int getCurrentRoomType() {
        return currentRoomType;
    }

    public static void setCurrentRoomType(int roomType) {
        currentRoomType = roomType;
    }

    /** No room is open any more. */
    public static void clearCurrentRoom() {
        currentRoomID = "";
        currentRoomType = 0;
    }
}
